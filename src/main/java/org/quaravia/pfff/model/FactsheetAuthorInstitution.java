/*
 * Maps an institution's JSON keys Name, town, CountryId and ImageFileName onto fields; countryId
 * is an int, so it reads 0 when the key is absent.
 */
package org.quaravia.pfff.model;

import com.google.gson.annotations.SerializedName;

/**
 * Model representing a Factsheet Author's Institution.
 */
public class FactsheetAuthorInstitution {
    @SerializedName("Name")
    public String name;

    @SerializedName("town")
    public String town;

    @SuppressWarnings("unused")
    @SerializedName("CountryId")
    public int countryId;

    @SerializedName("ImageFileName")
    public String imageFilename;
}
