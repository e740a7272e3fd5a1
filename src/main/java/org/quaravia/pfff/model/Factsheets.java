/*
 * Top-level result of a factsheets response: count, layouts, factsheets, languages, image base
 * URLs and labels read from JSON, with the raw JSON text stored separately. Labels stay as raw
 * maps until getLabelCollection builds an indexed collection from them.
 */
package org.quaravia.pfff.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Model representing a list of factsheets with their layouts, languages and labels.
 */
public class Factsheets
{
    /**
     * Boxed, so it stays null when the key is absent.
     */
    @SerializedName("Count")
    public Integer count;

    @SerializedName("Layouts")
    public List<FactsheetLayout> layouts = new ArrayList<>();

    @SerializedName("Factsheets")
    public List<Factsheet> factsheets = new ArrayList<>();

    @SerializedName("Languages")
    public List<FactsheetLanguage> languages = new ArrayList<>();

    @SerializedName("FactsheetImageBaseUrl")
    public String factsheetImageBaseURL;

    @SerializedName("InstitutionImageBaseUrl")
    public String institutionImageBaseURL;

    @SuppressWarnings("unused")
    public String lastModified;

    @SuppressWarnings("unused")
    public String contentMD5;

    @SuppressWarnings("CanBeFinal")
    @SerializedName("Labels")
    private ArrayList<Map<String, String>> rawLabels = new ArrayList<>();

    private String rawJSON;

    public Factsheets()
    {
    }

    public void setRawJSON(String rawJSON)
    {
        this.rawJSON = rawJSON;
    }

    @SuppressWarnings("unused")
    public String getRawJSON()
    {
        return this.rawJSON;
    }

    /**
     * Builds a new collection on every call and hands it this object's own rawLabels list rather
     * than a copy, then indexes it by language id; the index is fixed when built, so later changes
     * to the list do not show in collections already returned.
     */
    public LabelCollection getLabelCollection()
    {
        final LabelCollection labelCollection = new LabelCollection();
        labelCollection.setRawLabels(this.rawLabels);
        labelCollection.remapLabels();
        return labelCollection;
    }
}
