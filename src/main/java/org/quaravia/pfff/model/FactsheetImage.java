/*
 * Holds one factsheet image's file name, credit and caption, plus a section id and order that can
 * be null; Factsheet sorts and filters images by these two.
 */
package org.quaravia.pfff.model;

import com.google.gson.annotations.SerializedName;

/**
 * An image associated with a factsheet.
 */
public class FactsheetImage {
    @SerializedName("FileName")
    public String filename;

    @SerializedName("Credit")
    public String credit;

    @SerializedName("Caption")
    public String caption;

    @SerializedName("SectionId")
    public Integer sectionId;

    @SerializedName("Order")
    public Integer order;
}
