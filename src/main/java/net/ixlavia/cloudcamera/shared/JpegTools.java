package net.ixlavia.cloudcamera.shared;

import android.graphics.Bitmap;

public class JpegTools {
	/* Get jpeg data scale to newWidth x newHeight and crop or expand to maintain Aspect ratio set background on unmaximize.
		jpeg: Original jpeg data
		jpegLength: Original jpeg data length
		maximized: Scale to maximum size to match aspect ratio of original image otherwise fit entire image into newWidth x newHeight
		degrees: Rotation of original image
		background: Background color if not maximized and image is aspect ratio does not match newWidth x newHeight
		newWidth: new jpeg width
		newHeight: new jpeg height
		return: scale and rotated jpeg or null on error*/
	private static native byte[] GetBitmap(byte[] jpeg,int jpegLength,boolean maximized,int degrees,int background,int newWidth,int newHeight,boolean config565);
	
	private static native byte[] decodeScaleJpeg(byte[] jpeg,int desWidth,int desHeight);
	
	public static byte[] GetScaledJpeg(byte[] jpeg,int jpegLength,boolean maximized,int degrees,int background,int newWidth,int newHeight){
		// Java's % keeps the sign: 450 gives 90, but -90 stays -90.
		return GetBitmap(jpeg,jpegLength,maximized,(degrees%360),background,newWidth,newHeight,false);
	}
	
	public static Bitmap GetScaledJpegBitmap(byte[] jpeg,int jpegLength,boolean maximized,int degrees,int background,int newWidth,int newHeight){
		byte[] bits=GetBitmap(jpeg,jpegLength,maximized,(degrees%360),background,newWidth,newHeight,false);
		// bits must hold at least newWidth*newHeight*4 bytes, or copyPixelsFromBuffer throws. A
		// null result also fails here.
		Bitmap bm = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		bm.copyPixelsFromBuffer(java.nio.ByteBuffer.wrap(bits));
		return bm;
	}
	
	public static Bitmap GetScaledJpegBitmap565(byte[] jpeg,int jpegLength,boolean maximized,int degrees,int background,int newWidth,int newHeight){
		byte[] bits=GetBitmap(jpeg,jpegLength,maximized,(degrees%360),background,newWidth,newHeight,true);
		// RGB_565 needs two bytes per pixel, so at least newWidth*newHeight*2.
		Bitmap bm = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.RGB_565);
		bm.copyPixelsFromBuffer(java.nio.ByteBuffer.wrap(bits));
		return bm;
	}
	
	static {
        System.loadLibrary("native");
    }
}
