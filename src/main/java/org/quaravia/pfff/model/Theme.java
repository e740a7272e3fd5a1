/*
 * Styles one factsheet section, matched by section id: whether to show its heading, plus hex
 * strings for the background, border, text and heading colors. mapColors runs each string through
 * hexToColor and caches the ints that the getters return; they read 0 until it runs, and a string
 * that cannot be parsed gives NO_COLOR_AVAILABLE.
 */
package org.quaravia.pfff.model;

import com.google.gson.annotations.SerializedName;

/**
 * Model representing a style/theme for the different sections of a factsheet.
 */
public class Theme extends ModelWithColors {
    @SerializedName("SectionId")
    public int sectionId;

    @SerializedName("ShowHeading")
    public boolean showHeading;

    @SerializedName("Background")
    public String background;

    @SerializedName("Border")
    public String border;

    @SerializedName("Text")
    public String text;

    @SerializedName("Heading")
    public String heading;

    protected int backgroundColor;

    protected int borderColor;

    protected int textColor;

    protected int headingColor;

    /**
     * FactsheetLayout.mapColors calls this for every theme in its list.
     */
    @Override
    public void mapColors() {
        this.backgroundColor = hexToColor(this.background);
        this.borderColor = hexToColor(this.border);
        this.textColor = hexToColor(this.text);
        this.headingColor = hexToColor(this.heading);
    }

    public int getBackgroundColor() {
        return this.backgroundColor;
    }

    public int getBorderColor() {
        return this.borderColor;
    }

    public int getTextColor() {
        return this.textColor;
    }

    public int getHeadingColor() {
        return this.headingColor;
    }
}
