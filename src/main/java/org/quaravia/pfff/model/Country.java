/*
 * Holds one country read from JSON under the Name and ISO2 keys, plus local state that starts out
 * false, 0 or empty: the updating, enabled and browsable flags, the last-update time, the last
 * hash and a label collection. The raw JSON text sits behind a setter and getter and starts as an
 * empty string, never null.
 */
package org.quaravia.pfff.model;

import com.google.gson.annotations.SerializedName;

/**
 * A model representing a single country.
 */
public class Country {
    @SuppressWarnings("unused")
    public int id;

    @SerializedName("Name")
    public String name;

    @SuppressWarnings("unused")
    @SerializedName("ISO2")
    public String iso2;

    public boolean isUpdating = false;

    @SuppressWarnings("unused")
    public String factsheetImageBaseURL;

    @SuppressWarnings("unused")
    public String institutionImageBaseURL;

    public boolean isEnabled = false;

    public boolean isBrowsable = false;

    public long lastUpdated = 0;

    public String lastMD5Hash = "";

    public LabelCollection labelCollection = new LabelCollection();

    private String rawJSON = "";

    public void setRawJSON(String json)
    {
        this.rawJSON = json;
    }

    public String getRawJSON()
    {
        return this.rawJSON;
    }
}
