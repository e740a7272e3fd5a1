package org.quaravia.pfff.gson.factories;

import com.google.gson.JsonElement;

import org.quaravia.pfff.model.Factsheets;

public class FactsheetsTypeAdapterFactory extends CustomizedTypeAdapterFactory<Factsheets> {

    public FactsheetsTypeAdapterFactory() {
        super(Factsheets.class);
    }

    /**
     * Stores the raw JSON on the parsed Factsheets.
     * @param destination the Factsheets that have resulted from the parsing
     * @param deserialized the original JSON for this object
     */
    @Override
    protected void afterRead(Factsheets destination, JsonElement deserialized) {
        destination.setRawJSON(deserialized.toString());
    }
}
