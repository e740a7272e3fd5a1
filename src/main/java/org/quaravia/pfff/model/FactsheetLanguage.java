package org.quaravia.pfff.model;

import com.google.gson.annotations.SerializedName;

/**
 * Represents a factsheet language, eg: English = 1.
 */
public class FactsheetLanguage {
    /**
     * Languages are matched against Heading.languageId and Factsheet.languageId.
     */
    @SerializedName("Id")
    public int id;

    @SerializedName("Name")
    public String name;
}
