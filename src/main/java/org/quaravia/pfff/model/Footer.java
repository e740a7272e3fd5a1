/*
 * Footer with background and text colors as hex strings. mapColors turns both into cached ints
 * through hexToColor, which puts a # in front when it is missing and returns NO_COLOR_AVAILABLE
 * for text it cannot parse.
 */
package org.quaravia.pfff.model;

import com.google.gson.annotations.SerializedName;

/**
 * Model for a factsheet footer.
 */
public class Footer extends ModelWithColors {
    @SerializedName("Background")
    public String background;

    @SerializedName("Text")
    public String text;

    protected int backgroundColor;

    protected int textColor;

    @Override
    public void mapColors() {
        backgroundColor = hexToColor(background);
        textColor = hexToColor(text);
    }

    public int getBackgroundColor() {
        return this.backgroundColor;
    }

    public int getTextColor() {
        return this.textColor;
    }
}
