/*
 * Gson adapter for values declared as Object: writing uses Gson's stock object adapter, while
 * reading recognizes JSON objects that carry a type label and rebuilds them through the adapter
 * registered for that label in the custom factory. Setup must run first, because both directions
 * use the static fields it fills and those start null.
 */
package net.ixlavia.cloudcamera.shared.xmlClient;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.Streams;
import com.google.gson.internal.bind.ObjectTypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class CustomObjectSerializer extends TypeAdapter<Object> {
    static ObjectTypeAdapter defaultSerializer = null;
    static GsonTypeAdapterFactory customSerializer = null;

    static void Setup(Gson gson, GsonTypeAdapterFactory custom) {
        defaultSerializer = (ObjectTypeAdapter) ObjectTypeAdapter.FACTORY.create(gson, TypeToken.get(Object.class));
        customSerializer = custom;
    }

    @Override
    public void write(JsonWriter out, Object value) throws IOException {
        defaultSerializer.write(out, value);
    }

    @Override
    public Object read(JsonReader in) throws IOException {
        // A labeled object with a registered delegate is read from its array-value element when
        // that is a JSON array, otherwise from the whole object. The byte[] and Byte[] labels
        // instead decode that element's string as Base64, but they still need a registered
        // delegate to pass the lookup. Unknown labels throw JsonParseException.
        if (in.peek() != JsonToken.NULL) {
            final JsonElement jsonElement = Streams.parse(in);
            if (jsonElement.isJsonObject()) {
                final String label = customSerializer.GetTypeString(jsonElement);
                if (label != null) {
                    final TypeAdapter<?> delegate = customSerializer.labelToDelegate.get(label);
                    if (delegate == null) {
                        throw new JsonParseException("cannot deserialize json object subtype named " + label + "; did you forget to register a subtype?");
                    }
                    final JsonElement arrayValues = customSerializer.GetArrayValueElement(jsonElement);
                    if (label.equals(byte[].class.getSimpleName()) || label.equals(Byte[].class.getSimpleName())) {
                        return Base64.decode(arrayValues.getAsString(), Base64.DEFAULT);
                    }
                    if ((arrayValues != null) && arrayValues.isJsonArray()) {
                        return delegate.fromJsonTree(arrayValues.getAsJsonArray());
                    } else {
                        return delegate.fromJsonTree(jsonElement);
                    }
                }
            }
            // The element is already consumed, so the default adapter reads it from the tree.
            return defaultSerializer.fromJsonTree(jsonElement);
        }
        // A JSON null goes to the default adapter, which consumes it and returns null.
        return defaultSerializer.read(in);
    }
}
