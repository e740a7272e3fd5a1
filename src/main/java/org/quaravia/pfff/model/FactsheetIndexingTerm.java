package org.quaravia.pfff.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Model representing a single factsheet's indexing term.
 */
public class FactsheetIndexingTerm {
    @SerializedName("TermCategory")
    public String termCategory;

    /**
     * The list is null when "Values" is absent, because it has no default.
     */
    @SerializedName("Values")
    public List<FactsheetTermValues> termValuesList;
}
