package org.quaravia.pfff.model;

import com.google.gson.annotations.SerializedName;

/**
 * The section for a heading.
 */
public class HeadingSection {
    @SerializedName("Value")
    public String value;

    /**
     * Defaults to 0 when the JSON has no "SectionId".
     */
    @SerializedName("SectionId")
    public int sectionId;
}
