/*
 * Holds one factsheet section, with its id, text value and SMS string read from JSON; Factsheet
 * sorts sections by id and finds images by it.
 */
package org.quaravia.pfff.model;

import com.google.gson.annotations.SerializedName;

/**
 * Model representing a single factsheet's section.
 */
public class Section {
    @SuppressWarnings("unused, WeakerAccess")
    @SerializedName("Id")
    public int id;

    @SuppressWarnings("unused, WeakerAccess")
    @SerializedName("Value")
    public String value;

    @SuppressWarnings("unused, WeakerAccess")
    @SerializedName("SMS")
    public String SMS;
}
