package net.ixlavia.cloudcamera.shared.xmlClient;

// Server callback class
class CallbackClass {
    /**
     * Pairs a class with a name; both stay null until assigned.
     */
    Class<?> clazz;
    String name;
}
