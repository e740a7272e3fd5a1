package org.quaravia.pfff.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Model representing a heading for a multilingual factsheet.
 */
public class Heading {
    @SerializedName("LanguageId")
    public int languageId;

    /**
     * Looked up by FactsheetLayout.getHeadingByLanguageIdAndSectionId.
     */
    @SerializedName("Sections")
    public List<HeadingSection> sections = new ArrayList<>();
}
