/*
 * Holds an author's first name and surname, which start as empty strings, plus an optional
 * institution.
 */
package org.quaravia.pfff.model;

import com.google.gson.annotations.SerializedName;

/**
 * Model representing a single factsheet's author.
 */
public class FactsheetAuthor {
    @SerializedName("FirstName")
    public String firstName = "";

    @SerializedName("Surname")
    public String surname = "";

    @SerializedName("Institution")
    public FactsheetAuthorInstitution institution;
}
