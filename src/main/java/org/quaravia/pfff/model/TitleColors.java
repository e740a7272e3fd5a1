/*
 * Color settings for a factsheet's title area: title, subtitle, country text, country box and
 * background, each read as a hex string. mapColors runs all five through hexToColor and caches the
 * ints that the getters return; before it runs they read 0, and a string that cannot be parsed
 * gives NO_COLOR_AVAILABLE (-1).
 */
package org.quaravia.pfff.model;

import com.google.gson.annotations.SerializedName;

/**
 * Model representing various color settings for the title of a Factsheet.
 */
public class TitleColors extends ModelWithColors {
    @SerializedName("Title")
    public String title;

    @SerializedName("Subtitle")
    public String subtitle;

    @SerializedName("CountryText")
    public String countryText;

    @SerializedName("CountryBox")
    public String countryBox;

    @SerializedName("Background")
    public String background;

    protected int titleColor;

    protected int subtitleColor;

    protected int countryTextColor;

    protected int countryBoxColor;

    protected int backgroundColor;

    /**
     * Runs when FactsheetLayout.mapColors is called, as the first of that method's steps.
     */
    @Override
    public void mapColors() {
        this.titleColor = hexToColor(this.title);
        this.subtitleColor = hexToColor(this.subtitle);
        this.countryTextColor = hexToColor(countryText);
        this.countryBoxColor = hexToColor(this.countryBox);
        this.backgroundColor = hexToColor(this.background);
    }

    public int getTitleColor() {
        return this.titleColor;
    }

    public int getSubtitleColor() {
        return this.subtitleColor;
    }

    public int getCountryTextColor() {
        return this.countryTextColor;
    }

    public int getCountryBoxColor() {
        return this.countryBoxColor;
    }

    public int getBackgroundColor() {
        return this.backgroundColor;
    }
}
