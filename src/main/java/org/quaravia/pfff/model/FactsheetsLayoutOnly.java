/*
 * Reads only the Layouts array of a factsheets response; getLayoutById returns the first layout
 * with a matching id, or null when none matches.
 */
package org.quaravia.pfff.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Use this to deserialize layout info only.
 */
public class FactsheetsLayoutOnly {
    private String rawJSON;

    @SerializedName("Layouts")
    public List<FactsheetLayout> layouts = new ArrayList<>();

    public FactsheetLayout getLayoutById(int id)
    {
        for (FactsheetLayout layout : layouts) {
            if (layout.id == id) {
                return layout;
            }
        }
        return null;
    }
}
