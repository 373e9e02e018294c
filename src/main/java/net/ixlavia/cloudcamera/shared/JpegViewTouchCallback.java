/*
 * Callback interface for a single notification that an image was touched.
 */
package net.ixlavia.cloudcamera.shared;

public interface JpegViewTouchCallback {
	public void TouchedImage();
}
