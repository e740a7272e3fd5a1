package org.quaravia.pfff.gson.factories;

import com.google.gson.JsonElement;

import org.quaravia.pfff.model.Factsheet;

/**
 * Adds super-small hook into TypeAdapterFactory so Factsheet will get the rawJSON
 */
public class FactsheetTypeAdapterFactory extends CustomizedTypeAdapterFactory<Factsheet> {

    public FactsheetTypeAdapterFactory() {
        super(Factsheet.class);
    }

    /**
     * The raw JSON is set before postDeserialize, so postDeserialize can already read it.
     */
    @Override
    protected void afterRead(Factsheet destination, JsonElement deserialized) {
        // toString gives compact JSON of the parsed tree, which may differ from the received text
        // in whitespace.
        destination.setRawJSON(deserialized.toString());
        destination.postDeserialize();
    }
}
