/*
 * Holds one label map per language and an index from language id to map. remapLabels builds the
 * index and has to run after setRawLabels, because the index is empty until then; the index is
 * transient, so Gson neither reads nor writes it.
 */
package org.quaravia.pfff.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper class to contain Label specific transformation handling.
 */
public class LabelCollection {
    @SuppressWarnings("CanBeFinal")
    @SerializedName("Labels")
    private ArrayList<Map<String, String>> rawLabels;

    private transient Map<Integer, Map<String, String>> labels = new HashMap<>();

    public LabelCollection()
    {
        this.rawLabels = new ArrayList<>();
        this.labels = new HashMap<>();
    }

    @SuppressWarnings("unchecked")
    public void remapLabels()
    {
        this.labels.clear();
        for (Map<String, String> item : this.rawLabels) {
            // Each map's LanguageId string is parsed as an integer key, and a later map with the
            // same id replaces an earlier one; ids "1", "2", "1" leave two keys, with key 1
            // holding the third map.
            this.labels.put(Integer.valueOf(item.get("LanguageId")), item);
        }
    }

    public void setRawLabels(ArrayList<Map<String, String>> rawLabels) {
        this.rawLabels = rawLabels;
    }

    public Map<Integer, Map<String, String>> getLabels() {
        return this.labels;
    }
}
