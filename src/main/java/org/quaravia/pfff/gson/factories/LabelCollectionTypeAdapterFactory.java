/*
 * Registers LabelCollection with Gson through CustomizedTypeAdapterFactory and calls remapLabels
 * on each read instance; unlike the factsheet factories, it stores no raw JSON.
 */
package org.quaravia.pfff.gson.factories;

import com.google.gson.JsonElement;

import org.quaravia.pfff.model.LabelCollection;

public class LabelCollectionTypeAdapterFactory extends CustomizedTypeAdapterFactory<LabelCollection> {

    public LabelCollectionTypeAdapterFactory() {
        super(LabelCollection.class);
    }

    @Override
    protected void afterRead(LabelCollection destination, JsonElement deserialized) {
        destination.remapLabels();
    }
}
