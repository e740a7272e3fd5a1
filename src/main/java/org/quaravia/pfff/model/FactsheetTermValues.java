package org.quaravia.pfff.model;

import com.google.gson.annotations.SerializedName;

/**
 * Model representing a single Factsheet's indexing term's values.
 */
public class FactsheetTermValues {
    @SerializedName("TermType")
    public String termType;

    @SerializedName("Value")
    public String value;

    @SerializedName("Language")
    public String language;
}
