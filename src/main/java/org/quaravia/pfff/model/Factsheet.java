/*
 * Holds one factsheet read by Gson from the keys named in its annotations, with the raw JSON text
 * kept beside it. getJSON parses that text into an org.json object and keeps the result for later
 * calls. postDeserialize has to run after deserialization: it sorts sections by ascending id,
 * sorts images by section and then by order, and turns a null image list into an empty one.
 * getImagesForSection keeps the list's order, so once postDeserialize has run each section's
 * images come out in ascending order.
 */
package org.quaravia.pfff.model;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model for a single factsheet.
 */
public class Factsheet {
    @SuppressWarnings("unused,WeakerAccess")
    public int id;

    @SuppressWarnings("WeakerAccess")
    @SerializedName("LanguageId")
    public Integer languageId = 0;

    @SerializedName("Title")
    public String title;

    @SerializedName("Sections")
    public List<Section> sections = new ArrayList<>();

    @SerializedName("Images")
    private List<FactsheetImage> factsheetImageList = new ArrayList<>();

    @SerializedName("Authors")
    public List<FactsheetAuthor> factsheetAuthorList = new ArrayList<>();

    @SuppressWarnings("unused,WeakerAccess")
    public String lastUpdated;

    @SerializedName("PAN")
    public String PAN;

    public Country country;

    @SuppressWarnings("WeakerAccess")
    @SerializedName("Published")
    public String published;

    @SuppressWarnings("unused,WeakerAccess")
    @SerializedName("Background")
    public String background;

    @SerializedName("Management")
    public String management;

    @SerializedName("Problem")
    public String problem;

    @SerializedName("Layout")
    public int layoutId;

    @SuppressWarnings("unused,WeakerAccess")
    @SerializedName("IndexingTerms")
    public List<FactsheetIndexingTerm> factsheetIndexingTermList = new ArrayList<>();

    private String rawJSON;

    /**
     * Filled by the first getJSON call and returned as-is after that, so a later setRawJSON does
     * not change what getJSON returns.
     */
    private JSONObject parsedJSON;

    public Factsheet()
    {
    }

    public void setRawJSON(String rawJSON)
    {
        this.rawJSON = rawJSON;
    }

    public String getRawJSON()
    {
        return this.rawJSON;
    }

    public JSONObject getJSON()
    {
        if (this.parsedJSON != null) {
            return this.parsedJSON;
        }

        try {
            // When the raw text is null or malformed, an empty JSONObject is stored, so later
            // calls return that same empty object and never parse again.
            this.parsedJSON = rawJSON != null ? new JSONObject(rawJSON) : new JSONObject();
        } catch (JSONException e) {
            this.parsedJSON = new JSONObject();
        }

        return this.parsedJSON;
    }

    /**
     * Can be null until postDeserialize runs, when the Images key held null.
     */
    @Nullable
    public List<FactsheetImage> getAllImages()
    {
        return this.factsheetImageList;
    }

    public List<FactsheetImage> getImagesForSection(Section section)
    {
        return getImagesForSection(section.id);
    }

    public List<FactsheetImage> getImagesForSection(int sectionId)
    {
        ArrayList<FactsheetImage> images = new ArrayList<>();
        if (this.factsheetImageList != null) {
            for (FactsheetImage i : this.factsheetImageList) {
                // Images without a section id never match any section, and a null image list gives
                // an empty result.
                if (i.sectionId != null && i.sectionId == sectionId) {
                    images.add(i);
                }
            }
        }

        return images;
    }

    /**
     * Sorts the sections by id and the images by section id, then by order.
     */
    public void postDeserialize()
    {
        // Collections.sort is stable, so sections with equal ids keep their order from the JSON.
        Collections.sort(this.sections, new Comparator<Section>() {
            @Override
            public int compare(Section lhs, Section rhs) {
                if (lhs.id < rhs.id) {
                    return -1;
                } else if (lhs.id > rhs.id) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        // A null "Images" leaves no list; it becomes an empty one.
        if (this.factsheetImageList == null) {
            this.factsheetImageList = new ArrayList<>();
        }

        Collections.sort(this.factsheetImageList, new Comparator<FactsheetImage>() {
            @Override
            public int compare(FactsheetImage lhs, FactsheetImage rhs) {
                // A missing section id counts as -1, so those images sort ahead of every section
                // numbered 0 or higher; section ids null, 2, 1 end up as null, 1, 2.
                Integer leftSectionId = null == lhs.sectionId ? -1 : lhs.sectionId;
                Integer rightSectionId = null == rhs.sectionId ? -1 : rhs.sectionId;

                if (!leftSectionId.equals(rightSectionId)) {
                    return leftSectionId >= rightSectionId ? 1 : -1;
                }

                // Within one section, images go by ascending order, and equal orders return 0 so
                // they keep their relative position.
                return lhs.order >= rhs.order ? (lhs.order > rhs.order ? 1 : 0) : -1;
            }
        });
    }
}
