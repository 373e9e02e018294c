/*
 * Simple XML transform matcher that supplies custom transforms for UUID and byte[] and returns
 * null for every other type.
 */
package net.ixlavia.cloudcamera.shared.xmlClient;

import java.util.UUID;

import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

public class MyMatcher implements Matcher {

	@Override
	public Transform match(Class type) throws Exception {
		if (type.equals(UUID.class))
			return new UUIDTransform();
		if (type.equals(byte[].class))
			return new ByteArrayTransform();
		return null;
	}

}
