/*
 * Reflection record for a callable local method: its target object, parameter types and return
 * type.
 */
package net.ixlavia.cloudcamera.shared.xmlClient;

import java.lang.reflect.Method;
import java.util.UUID;

class LocalFuncCall {
	Method		method;
	String		name;
	UUID		uuid;
	Object		funcObject;
	boolean		isStatic;
	Class<?>	args[];
	Class<?>	returnVar	= null;
}
