/*
 * Wraps an image decoded into native memory, kept as an int address plus width and height, and
 * passes that address to a native call for each operation. FromJpeg decodes the image and builds
 * the wrapper; the crop-scale, pixel-read and draw calls read the buffer; FreeBuffer releases it
 * and zeroes the address.
 */
package net.ixlavia.cloudcamera.shared;

import android.view.Surface;

public class JpegBuffer {
	public int bufferAddress=0;
	public int width;
	public int height;
	/**
	 * Expects the native result layout {address, width, height}; a null array throws
	 * NullPointerException, which FromJpeg avoids by checking first.
	 */
	public static JpegBuffer FromResult(int[] d){
		JpegBuffer jb=new JpegBuffer();
		jb.bufferAddress=d[0];
		jb.width=d[1];
		jb.height=d[2];
		return jb;
	}
    private static native int[] DecodeJpegToBuffer(byte[] jpeg,int jpegLength,int rotation,int density);
    private static native int FreeJpegBuffer(int buffer);
    private static native int DrawJpegToSurface(Surface surface,int bufferAddress,int width,int height,int xPos,int yPos,int backGround);
    private static native int[] GetPixels(int buffer,int count);
	private static native int[] CropThenScaleBuffer(int width,int xPos,int scaledWidth,int yPos,int scaledHeight,float scale,int buffer);
	private native static int DrawJpegCroppedScaledToSurface(Surface surface,int width,int srcXpos,int croppedWidth,int srcYpos,int croppedHeight,float scale,int left,int top,int backGround,int bufferAddress);
    /**
     * Returns null when jpeg is null or the decoder returns null, so callers must check the result
     * before using the buffer.
     */
    public static JpegBuffer FromJpeg(byte[] jpeg,int rotation){
       	JpegBuffer jb=null;
    	if (jpeg!=null){
    		int[] result=DecodeJpegToBuffer(jpeg,jpeg.length,rotation,8);
    		if (result!=null)
    			jb=JpegBuffer.FromResult(result);
    	}
    	return jb;
    }
    
    /**
     * Zeroing the address makes a second call a no-op instead of freeing the same native memory
     * twice.
     */
    public void FreeBuffer(){
    	if (bufferAddress!=0)
    		FreeJpegBuffer(bufferAddress);
    	bufferAddress=0;
    }
    public JpegBuffer GetCropThenScale(int srcXpos,int croppedWidth,int srcYpos,int croppedHeight,float scale){
    	int[] result=CropThenScaleBuffer(width,srcXpos,croppedWidth,srcYpos,croppedHeight,scale,bufferAddress);
    	return JpegBuffer.FromResult(result);
    }
    public int[] GetPixels(){
    	return GetPixels(bufferAddress,width*height);
    }
	public void DrawToSurface(Surface surf,int xPos,int yPos,int backGround){
		DrawJpegToSurface(surf,bufferAddress,width, height, xPos, yPos, backGround);
	}
	public void DrawCroppedScaledToSurface(Surface surf,int srcXpos,int croppedWidth,int srcYpos,int croppedHeight,float scale,int left,int top,int backGround){
		DrawJpegCroppedScaledToSurface(surf,width, srcXpos, croppedWidth, srcYpos, croppedHeight, scale, left, top, backGround, bufferAddress);
	}
}
