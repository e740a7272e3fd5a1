/*
 * Describes how a factsheet is drawn: title colors, background, footer, headings per language and
 * themes per section, all read from JSON. mapColors has to be called after deserialization and
 * before any color getter, because the cached ints stay 0 until it runs. Lookups walk the lists in
 * order and return the first match or null.
 */
package org.quaravia.pfff.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Model for a factsheet layout. Includes the title colors, background, footer, headings and
 * section themes.
 */
public class FactsheetLayout extends ModelWithColors {
    @SerializedName("Id")
    public int id;

    @SerializedName("TitleColours")
    public TitleColors titleColors;

    @SerializedName("Background")
    public String background;

    @SerializedName("Footer")
    public Footer footer;

    @SerializedName("Headings")
    public List<Heading> headings = new ArrayList<>();

    @SerializedName("Themes")
    public List<Theme> themes = new ArrayList<>();

    @SerializedName("DefaultLanguageId")
    public int defaultLanguageId;

    @SerializedName("HasFancySection")
    public boolean hasFancySection;

    protected int backgroundColor;

    /**
     * Returns the first theme whose section id matches, or null when no theme does.
     */
    public Theme getThemeBySectionId(int sectionId)
    {
        for (Theme theme : themes) {
            if (theme.sectionId == sectionId) {
                return theme;
            }
        }
        return null;
    }

    /**
     * Only headings in the given language are searched, and the first matching section wins; if
     * either the language or the section is missing, the result is null.
     */
    public HeadingSection getHeadingByLanguageIdAndSectionId(int languageId, int sectionId)
    {
        for (Heading heading : headings) {
            if (heading.languageId == languageId) {
                for (HeadingSection section : heading.sections) {
                    if (section.sectionId == sectionId) {
                        return section;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Prebuild Color caches, and store them.
     */
    @Override
    public void mapColors() {
        // Passes the call on to the title colors, the footer and each theme, so a single call
        // fills every cached color in the layout.
        this.titleColors.mapColors();
        this.backgroundColor = hexToColor(this.background);
        this.footer.mapColors();
        for (Theme theme : themes) {
            theme.mapColors();
        }
    }

    public int getBackgroundColor() {
        return this.backgroundColor;
    }

}
