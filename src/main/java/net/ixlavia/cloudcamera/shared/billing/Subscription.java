/*
 * Turns a Purchase into an XML payload. The purchase signature, its original JSON and a mapped
 * state become XML elements. The Purchase itself and the Sku looked up from its SKU id stay in
 * fields that are not serialized. IsBetter ranks two subscriptions so a caller can keep the
 * stronger one.
 */
package net.ixlavia.cloudcamera.shared.billing;

import net.ixlavia.cloudcamera.billingutil.Purchase;
import net.ixlavia.cloudcamera.shared.xmlClient.XmlPayload;

import org.simpleframework.xml.Element;

public class Subscription implements XmlPayload
{
	public enum State
	{
		PURCHASED,
		CANCELLED,
		REFUNDED,
		EXPIRED,
		UNKNOWN
	}

	
	Purchase purchase;
	@Element String signature;
	@Element String bundle;
	@Element State state;
	
	Sku sku;
	
	
	public String GetName()
	{
		// A purchase whose SKU id matched no Sku reports the name "unknown".
		return sku == null ? "unknown" : sku.GetFriendlyName();
	}
	
	public Subscription(Purchase purchase)
	{
		this.purchase = purchase;
		this.signature = purchase.getSignature();
		this.bundle = purchase.getOriginalJson();
		
		// Numeric purchase states 0 to 3 map in order to PURCHASED, CANCELLED, REFUNDED and
		// EXPIRED; any other value, such as 7, becomes UNKNOWN.
		switch(purchase.getPurchaseState())
		{
			case 0:
				this.state = State.PURCHASED;
				break;
				
			case 1:
				this.state = State.CANCELLED;
				break;
				
			case 2:
				this.state = State.REFUNDED;
				break;
				
			case 3:
				this.state = State.EXPIRED;
				break;
				
			default:
				this.state = State.UNKNOWN;
		}
		
		this.sku = Sku.FindSku(purchase.getSku());
	}
	
	/**
	 * Returns true when testSub should win. This EXPIRED against testSub PURCHASED gives true, and
	 * the reverse gives false. Equal footing, including two different inactive states such as
	 * CANCELLED and REFUNDED, falls to the SKU comparison.
	 */
	public boolean IsBetter(Subscription testSub)
	{
		// Active overrides not active
		if(state == State.PURCHASED)
		{
			if(testSub.state != State.PURCHASED)
				return false;
		}
		else
		{
			if(testSub.state == State.PURCHASED)
				return true;
		}
		
		// Both share the same active state; compare by SKU.
		return sku.IsBetter(testSub.sku);
		
	}
	
	public Subscription()
	{
	}
}
