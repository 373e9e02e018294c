/*
 * Holds a return type as a string label for Gson; it converts to and from a Class through the
 * given GsonTypeAdapterFactory's label mapping.
 */
package net.ixlavia.cloudcamera.shared.xmlClient;

import com.google.gson.annotations.Expose;

class ReturnVal {
    @Expose
    public String clazz;

    public Class<?> GetReturnType(GsonTypeAdapterFactory typeadaptor)
    {
        return typeadaptor.TypeFromLabel(clazz);
    }

    public ReturnVal(Class<?> returnClass, GsonTypeAdapterFactory typeadaptor)
    {
        clazz = typeadaptor.LabelFromType(returnClass);
    }

    public ReturnVal()
    {
    }
}
