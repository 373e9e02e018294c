/*
 * Lets Gson write and read objects of registered classes with a label field naming their class.
 * Registration fills two parallel map pairs, label to class and delegate, and class to label and
 * delegate, for each class and for its array class. create gives Gson an adapter only for raw
 * types already registered, so registration has to come before Gson first asks for that type.
 * write looks the label up by class and puts it in front, while read removes the label from the
 * parsed tree, finds the delegate by label and feeds it the plural field, the single-item field or
 * the whole object.
 */
package net.ixlavia.cloudcamera.shared.xmlClient;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.ixlavia.cloudcamera.shared.CamLogger;

/**
 * Adds a label field to each serialized object so that reading can pick the registered subtype.
 * Iterables carry their elements under itemValueName plus "s", other values that are not objects
 * under itemValueName.
 */
public class GsonTypeAdapterFactory implements TypeAdapterFactory {
    /**
     * Label lookup used by read; subtypeToLabel below is the reverse lookup used by write.
     */
    private final Map<String, Class<?>> labelToSubtype = new LinkedHashMap<String, Class<?>>();
    private final Map<Class<?>, String> subtypeToLabel = new LinkedHashMap<Class<?>, String>();
    final Map<String, TypeAdapter<?>> labelToDelegate
            = new LinkedHashMap<String, TypeAdapter<?>>();
    final Map<Class<?>, TypeAdapter<?>> subtypeToDelegate
            = new LinkedHashMap<Class<?>, TypeAdapter<?>>();
    TypeAdapter<?> arrayListDelegate = null;
    final String typeFieldName;
    final String itemValueName;
    final String arrayElementFieldName;

    public GsonTypeAdapterFactory(String typeFieldName, String itemValueName) {
        this.typeFieldName = typeFieldName;
        this.itemValueName = itemValueName;
        // With itemValueName "value" the plural field is "values".
        this.arrayElementFieldName = itemValueName + "s";
    }

    /**
     * Builds an empty array of the class only to get its array type, e.g. String.class gives
     * String[].class.
     */
    private Class<?> GetArrayClass(Class<?> _class) {
        return Array.newInstance(_class, 0).getClass();
    }

    /**
     * Registers one class under one label. Each map keeps its first entry for a key, so a repeated
     * label or class only logs a warning and is not overwritten. A new class under a used label
     * still gets its own class-to-label entry, so write emits that label while read yields the
     * earlier class.
     */
    private void RegisterClassVariant(Class<?> _class, String label, Gson gson) {
        // Nulls are rejected here, so the maps never hold a null key; read relies on that when a
        // label is missing.
        if (_class == null || label == null) {
            throw new NullPointerException();
        }

        if (subtypeToLabel.containsKey(_class) && labelToSubtype.containsKey(label)) {
            CamLogger.Warn("Already registered class " + _class.getSimpleName());
        }

        if (labelToSubtype.containsKey(label)) {
            CamLogger.Warn("Already registered json label " + label);
        }

        // getDelegateAdapter skips past this factory, so the delegate is Gson's ordinary adapter
        // for the class rather than this labelling one, which avoids endless recursion.
        TypeAdapter<?> delegate = gson.getDelegateAdapter(this, TypeToken.get(_class));

        if (!labelToSubtype.containsKey(label)) {
            labelToSubtype.put(label, _class);
            labelToDelegate.put(label, delegate);
        }

        if (!subtypeToLabel.containsKey(_class)) {
            subtypeToLabel.put(_class, label);
            subtypeToDelegate.put(_class, delegate);
        }
    }

    public void RegisterClass(Class<?> _class, Gson gson) {
        RegisterClass(_class, _class.getSimpleName(), gson);
    }

    /**
     * Registers the class and its array type, e.g. Foo under "Foo" and Foo[] under "Foo[]".
     */
    public void RegisterClass(Class<?> _class, String label, Gson gson) {
        RegisterClassVariant(_class, label, gson);
        RegisterClassVariant(GetArrayClass(_class), label + "[]", gson);
    }

    public Class<?> TypeFromLabel(String label) {
        return labelToSubtype.get(label);
    }

    public String LabelFromType(Class<?> type) {
        return subtypeToLabel.get(type);
    }

    public String GetTypeString(JsonElement json) {
        // remove both reads and deletes the label, so a later read of the whole object does not
        // see it; getAsJsonObject throws if the element is not an object.
        JsonElement labelJsonElement = json.getAsJsonObject().remove(typeFieldName);
        return labelJsonElement == null ? null : labelJsonElement.getAsString();
    }

    public JsonElement GetArrayValueElement(JsonElement json) {
        // The plural field is tried first, then the single-item field; the result is null when
        // neither is present.
        JsonElement e = json.getAsJsonObject().get(arrayElementFieldName);
        if (e == null)
            e = json.getAsJsonObject().get(itemValueName);
        return e;
    }

    @Override
    public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {
        // Types never registered are left to Gson's own adapters.
        if (!subtypeToDelegate.containsKey(type.getRawType())) {
            return null;
        }
        // Gson's ordinary ArrayList adapter, used in write for the elements of iterable values.
        final TypeAdapter<ArrayList> arrayListDelegate = gson.getDelegateAdapter(this, TypeToken.get(ArrayList.class));

        AwareTypeAdaptor<T> adaptor = new AwareTypeAdaptor<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                // Find the concrete type of the value
                Class<?> srcType = type;
                boolean isArray = false;
                // An iterable is labelled by its runtime class, any other value by the adapter's
                // registered raw type, so a subclass instance gets the declared type's label.
                if (value instanceof Iterable) {
                    srcType = value.getClass();
                    isArray = true;
                }

                String label = subtypeToLabel.get(srcType);
                @SuppressWarnings("unchecked") // registration requires that srcType extends T
                TypeAdapter<T> delegate = (TypeAdapter<T>) subtypeToDelegate.get(srcType);
                // Only an iterable whose runtime class was never registered gets here, because the
                // raw type had to be registered for create to return this adapter.
                if (delegate == null) {
                    throw new JsonParseException("cannot serialize " + srcType.getName()
                            + "; did you forget to register a subtype?");
                }

                JsonElement jsonTree = delegate.toJsonTree(value);
                if (!jsonTree.isJsonObject()) {
                    // A non-object tree goes into a new object under the single-item field; an
                    // iterable's elements go under the plural field below instead.
                    JsonObject valueObject = new JsonObject();
                    if (!isArray)
                        valueObject.add(itemValueName, jsonTree);
                    jsonTree = valueObject;
                }

                // An ArrayList's delegate tree is a JSON array, not an object, so it became an
                // empty object above. With itemValueName "value", a list of 1 and 2 then gains
                // {"values":[1,2]}.
                if (isArray)
                    jsonTree.getAsJsonObject().add(arrayElementFieldName, arrayListDelegate.toJsonTree((ArrayList) value));

                // A real field with the label's name would collide with the label, so such objects
                // are refused.
                if (jsonTree.getAsJsonObject().has(typeFieldName)) {
                    throw new JsonParseException("cannot serialize field named "
                            + typeFieldName);
                }

                // Copying into a fresh object puts the label first. With typeFieldName "type", a
                // non-object value 5 of a class labelled "Integer" comes out as
                // {"type":"Integer","value":5}.
                JsonObject clone = new JsonObject();
                clone.add(typeFieldName, new JsonPrimitive(label));

                Set<Entry<String, JsonElement>> entrySet = jsonTree
                        .getAsJsonObject().entrySet();
                for (Entry<String, JsonElement> e : entrySet) {
                    clone.add(e.getKey(), e.getValue());
                }
                TypeAdapters.JSON_ELEMENT.write(out, clone);
            }

            @Override
            public T read(JsonReader in) throws IOException {
                // The whole element is parsed into memory first, so the label may appear anywhere
                // among the members.
                JsonElement jsonElement = TypeAdapters.JSON_ELEMENT.read(in);
                // A JSON null reads as a null value and needs no label.
                if (jsonElement.isJsonNull()) {
                    return null;
                }
                // A missing label gives null; no label can be registered as null, so the lookup
                // below fails and throws.
                String label = GetTypeString(jsonElement);

                @SuppressWarnings("unchecked") // registration requires that subtype extends T
                TypeAdapter<T> delegate = (TypeAdapter<T>) labelToDelegate.get(label);
                if (delegate == null) {
                    throw new JsonParseException("cannot deserialize " + label
                            + "; did you forget to register a subtype (" + type + ")?");
                }

                // When the plural or the single-item field is present, the label's delegate reads
                // that value alone; otherwise it reads the whole object.
                JsonElement valueElement = GetArrayValueElement(jsonElement);
                if (valueElement != null) {
                    return delegate.fromJsonTree(valueElement);
                }
                return delegate.fromJsonTree(jsonElement);
            }
        };
        // This sets the adaptor's own type field. Inside the anonymous class that field shadows
        // the captured TypeToken parameter, so it is the type that write and read use.
        adaptor.type = type.getRawType();
        return adaptor;
    }

    /**
     * Writes byte arrays as Base64 text with no line breaks and decodes such text back; neither
     * method uses the Gson context.
     */
    private static class ByteArrayToBase64TypeAdapter implements JsonSerializer<byte[]>, JsonDeserializer<byte[]> {
        @Override
        public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return Base64.decode(json.getAsString(), Base64.NO_WRAP);
        }

        @Override
        public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(Base64.encodeToString(src, Base64.NO_WRAP));
        }
    }
}
