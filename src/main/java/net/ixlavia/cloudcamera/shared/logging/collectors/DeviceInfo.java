/*
 * Supplies device build details (product, model, Android release, brand and SDK level) as static
 * tags, recorded at construction. It adds no volatile tags.
 */
package net.ixlavia.cloudcamera.shared.logging.collectors;

import android.os.Build;

import com.google.gson.JsonObject;

import net.ixlavia.cloudcamera.shared.logging.TagCollector;

public class DeviceInfo extends TagCollector
{
	@Override
	public void InsertStaticTags(JsonObject tags)
	{
		tags.addProperty("Product Name", Build.PRODUCT);
		tags.addProperty("Phone Model", Build.MODEL);
		tags.addProperty("Phone Android Version", Build.VERSION.RELEASE);
		tags.addProperty("Phone Branding", Build.BRAND);
		// The SDK level is stored as a string, like the other values.
		tags.addProperty("Android SDK", Integer.toString(Build.VERSION.SDK_INT));
	}
	
	@Override
	public void InsertVolatileTags(JsonObject tags)
	{
		
	}
}
