package org.quaravia.pfff.model;

import android.graphics.Color;

public abstract class ModelWithColors {
    /**
     * -1 is the same int as opaque white (0xFFFFFFFF), so this value cannot be told apart from
     * "#FFFFFF".
     */
    public static final int NO_COLOR_AVAILABLE = -1;

    /**
     * Converts a hex color to a @ColorInt. Note that if the color cannot be parsed properly,
     * NO_COLOR_AVAILABLE (-1) will be returned.
     * @param hexColor A color represented as a hexadecimal string, eg: #FFFFFF
     * @return @ColorInt or NO_COLOR_AVAILABLE
     */
    protected int hexToColor(String hexColor) {
        // A null string throws NullPointerException here.
        if (hexColor.length() == 0) {
            return NO_COLOR_AVAILABLE;
        }

        // Adds the leading '#' if it is missing, so "FF0000" parses the same as "#FF0000".
        if (hexColor.charAt(0) != '#') {
            hexColor = "#" + hexColor;
        }

        try {
            return Color.parseColor(hexColor);
        } catch (IllegalArgumentException e) {
            return NO_COLOR_AVAILABLE;
        }
    }

    /**
     * Pre-build Color caches, and store them.
     */
    public abstract void mapColors();
}
