/*
 * XML payload holding a single status element: INVALID, EXPIRED, OK or FAILED.
 */
package net.ixlavia.cloudcamera.shared.billing;

import net.ixlavia.cloudcamera.shared.xmlClient.XmlPayload;

import org.simpleframework.xml.Element;

public class SubscriptionResponse implements XmlPayload
{
	public enum Status
	{
		INVALID,
		EXPIRED,
		OK,
		FAILED
	}

	@Element public Status status;
}
