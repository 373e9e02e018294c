/*
 * Holds reflection data for one method: the Method, its return and argument classes, a name, an
 * object, an id and a static flag.
 */
package net.ixlavia.cloudcamera.shared.xmlClient;

import java.lang.reflect.Method;
import java.util.UUID;

class JsonLocalFuncCall {
    Method method;
    Class<?> returnVar = null;
    Class<?>[] args;
    String name;
    Object funcObject;
    UUID uuid;
    boolean isStatic;
}
