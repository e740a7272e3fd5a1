package org.quaravia.pfff.gson.factories;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Adapts exactly class C: reads the JSON tree, lets the next adapter build C from it, then hands
 * both to afterRead. Writing goes through the next adapter unchanged.
 */
public abstract class CustomizedTypeAdapterFactory<C> implements TypeAdapterFactory {
    private final Class<C> customizedClass;

    public CustomizedTypeAdapterFactory(Class<C> customizedClass) {
        this.customizedClass = customizedClass;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        if (type.getRawType() != customizedClass) {
            return null;
        }

        final TypeAdapter<C> delegate = gson.getDelegateAdapter(this, (TypeToken<C>) type);
        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);

        return (TypeAdapter<T>) new TypeAdapter<C>() {
            @Override
            public void write(JsonWriter out, C value) throws IOException {
                delegate.write(out, value);
            }

            @Override
            public C read(JsonReader in) throws IOException {
                JsonElement tree = elementAdapter.read(in);
                C result = delegate.fromJsonTree(tree);
                afterRead(result, tree);
                return result;
            }
        };
    }

    /**
     * Called with each object read and the JSON it was read from.
     */
    protected abstract void afterRead(C destination, JsonElement deserialized);
}
