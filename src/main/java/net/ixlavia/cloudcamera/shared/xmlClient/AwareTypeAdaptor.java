package net.ixlavia.cloudcamera.shared.xmlClient;

import com.google.gson.TypeAdapter;

/**
 * Gson adapter that can be told which class it is currently reading into.
 */
public abstract class AwareTypeAdaptor<T> extends TypeAdapter<T> {
    // Context of the type being deserialized
    public Class<?> type = null;
}
