/*
 * A source of an image that produces a Bitmap from a given Context.
 */
package net.ixlavia.cloudcamera.shared.smartimage;

import android.content.Context;
import android.graphics.Bitmap;

public interface SmartImage
{
    public Bitmap getBitmap(Context context);   
}
