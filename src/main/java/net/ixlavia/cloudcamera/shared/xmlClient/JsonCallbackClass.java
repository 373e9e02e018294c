/*
 * Pairs a name with a class object; it holds data only.
 */
package net.ixlavia.cloudcamera.shared.xmlClient;

class JsonCallbackClass {
    String name;
    Class<?> clazz;
}
