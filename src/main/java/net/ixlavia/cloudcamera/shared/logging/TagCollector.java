/*
 * Base for sources of JSON tags attached to logs. A subclass writes fixed tags once, during
 * construction, into an object shared by all collectors. GetTags returns a fresh object holding a
 * copy of those shared entries followed by the subclass's volatile tags.
 */
package net.ixlavia.cloudcamera.shared.logging;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public abstract class TagCollector
{
	static JsonObject staticTags = new JsonObject();
	
	public TagCollector()
	{
		// This runs the subclass override before the subclass's own field initializers, so the
		// override cannot rely on those fields. Every instance adds to the same static object, and
		// a later collector's key replaces an earlier one.
		InsertStaticTags(staticTags);
	}
	
	public String name;
	protected abstract void InsertStaticTags(JsonObject tags);
	protected abstract void InsertVolatileTags(JsonObject tags);
	
	public void InsertTags(JsonObject tags)
	{
		
	}
	public JsonObject GetTags()
	{
		JsonObject tags = new JsonObject();
		
		for(Map.Entry<String, JsonElement> entry : staticTags.entrySet())
		{
			tags.add(entry.getKey(), entry.getValue());
		}
		
		// Volatile tags are added after the copy, so one with the same key replaces the static
		// value only in the returned object.
		InsertVolatileTags(tags);
		
		return tags;
	}
}
