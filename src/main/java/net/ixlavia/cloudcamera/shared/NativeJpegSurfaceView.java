/*
 * Holds one JPEG byte array with its rotation, crop mode and background color, and has a native
 * routine decode and draw it onto the view's surface. SetJpeg stores the data and redraws at once.
 * The surface callbacks toggle canDraw, and surfaceRedrawNeeded either draws the JPEG or, when
 * none is set, fills the canvas with the background.
 */
package net.ixlavia.cloudcamera.shared;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class NativeJpegSurfaceView extends SurfaceView implements SurfaceHolder.Callback,SurfaceHolder.Callback2{
    byte[] jpeg=null;
    int rotation=0;
    int backGround=0xFF000000;
    boolean maxCrop=false;
    boolean canDraw=false;
    
    public void SetBackGround(int newBackGround){
    	backGround=newBackGround;
    }
    
    /**
     * Rotation is reduced modulo 360, so 450 becomes 90; Java keeps the sign, so -90 stays -90.
     */
    public void SetJpeg(byte[] newJpeg,int newRotation,boolean newMaxCrop){
    	jpeg=newJpeg;
        maxCrop=newMaxCrop;
        rotation=newRotation%360;
	    surfaceRedrawNeeded(getHolder());
    }
    
    /**
     * Only stores state; the cleared background shows on the next surfaceRedrawNeeded.
     */
    public void ClearJpeg(int newBackGround){
    	jpeg=null;
    	backGround=newBackGround;
    }
    
    public NativeJpegSurfaceView(Context context) {
		super(context);
		Init();
	}
	public NativeJpegSurfaceView(Context context,AttributeSet attrs) {
		super(context,attrs);
		Init();
	}
	public NativeJpegSurfaceView(Context context, AttributeSet attrs,  int defStyle) {
		super(context, attrs, defStyle);
		Init();
	}
	/**
	 * Outside edit mode each instance loads the native library and registers the callback; layout
	 * previews get no callback and never draw.
	 */
	private void Init(){
        if (!isInEditMode()) {
	        CamLogger.Info("Native jpeg view started");
	        System.loadLibrary("native");
        	getHolder().addCallback(this);
        }
	}
	
	/**
	 * Reads a bundled resource into memory in 16 KB chunks and shows it unrotated and not cropped.
	 */
	private void LoadTestData(){
		try {
	        InputStream imageStream=NativeJpegSurfaceView.class.getResourceAsStream("ColorChart.jpg");
	        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	   	    byte[] data=new byte[16384];
	        int nRead;
	        while ((nRead = imageStream.read(data, 0, data.length)) != -1){
	        	buffer.write(data, 0, nRead);
	        }
	        buffer.flush();
	    	SetJpeg(buffer.toByteArray(),0,false);
		} catch (Exception e) {
			CamLogger.Error(e,true);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		getHolder().setFormat(PixelFormat.RGB_565);
	    canDraw=true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	    canDraw=false;		
	}
	
    /**
     * Requires jpeg to be non-null, since jpeg.length is read; surfaceRedrawNeeded checks this
     * before calling.
     */
    void DrawJpegToSurface(Surface surf){
    	DrawJpeg(surf,jpeg,jpeg.length,maxCrop,rotation,backGround);
    }
    
	@Override
	public void surfaceRedrawNeeded(SurfaceHolder holder) {
		if (canDraw){
			if (jpeg!=null){
				Surface surf=holder.getSurface();
				long nowTime=Utility.GetUWTime();
				DrawJpegToSurface(surf);
				// Logs the difference between two Utility.GetUWTime readings taken around the
				// native draw.
				CamLogger.Info("Jpeg drawn took "+(Utility.GetUWTime()-nowTime)+" ms");
			}else{
				CamLogger.Info("Canvas cleared");
				Canvas c=holder.lockCanvas();
		    	c.drawColor(backGround);
				holder.unlockCanvasAndPost(c);				
			}
		}
	}
	
    private native static boolean drawCrossToSurface(Surface surface);
    private native static byte[] decodeScaleJpeg(Surface surface,byte[] jpeg,int jpegLength,int desWidth,int desHeight);
    private native static int DrawJpeg(Surface surface,byte[] jpeg,int jpegLength,boolean maximized,int degrees,int background);
}
