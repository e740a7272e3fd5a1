package org.quaravia.pfff.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A representation of the list of countries.
 */
public class Countries {
    /**
     * Gson maps the top-level "Countries" array onto this list.
     */
    @SerializedName("Countries")
    public List<Country> countries;
}
