/*
 * Draws the motion-detection grid onto a SurfaceView through a native routine, using 512-byte bit
 * masks for active and detected blocks laid out as 64 by 64 cells. Each setter copies data or
 * colors into fields and then asks for a redraw at once. The surface callbacks toggle canDraw, and
 * a redraw happens only once the surface exists and SetMotion has supplied data.
 */
package net.ixlavia.cloudcamera.shared;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class MotionSurfaceView extends SurfaceView implements SurfaceHolder.Callback,SurfaceHolder.Callback2{
   	private native static void DrawMotion(Surface surface,int disabledBlockColor,int activeBlockColor,int activeDetectedBlockColor,int dividerColor,byte[] activeBlocks,byte[] detectedBlocks,int wBlocks,int hBlocks);
    byte[] detectedBlocks=new byte[512];
    byte[] activeBlocks=new byte[512];
    int disabledBlockColor;
    int activeBlockColor;
    int activeDetectedBlockColor;
    int dividerColor;
    boolean drawDetected;
    boolean drawActive;
    boolean canDraw;
    boolean hasData;

    /**
     * Both source arrays must hold at least 512 bytes or System.arraycopy throws; copying means
     * later changes by the caller do not reach the next draw.
     */
    public void SetMotion(byte[] newDetectedBlocks,byte[] newActiveBlocks){
    	System.arraycopy(newDetectedBlocks,0,detectedBlocks,0,detectedBlocks.length);
    	System.arraycopy(newActiveBlocks,0,activeBlocks,0,activeBlocks.length);
    	CamLogger.Info("Motion blocks updated");
    	hasData=true;
    	surfaceRedrawNeeded(getHolder());
    }

	/**
	 * Packs alpha, blue, green and red into one int with red in the low byte; for example
	 * PackColor(0,255,0,238) gives 238<<24 plus 255<<8, which is 0xEE00FF00.
	 */
	private int PackColor(int r,int g,int b,int a){
		return (a<<24) + (b<<16) + (g<<8) + r;
    }
    
    public void SetColors(int newDisabledBlockColor,int newActiveBlockColor,int newActiveDetectedBlockColor,int newDividerColor){
    	disabledBlockColor=newDisabledBlockColor;
    	activeBlockColor=newActiveBlockColor;
    	activeDetectedBlockColor=newActiveDetectedBlockColor;
    	dividerColor=newDividerColor;
	    surfaceRedrawNeeded(getHolder());
    }
    
    public void Configure(boolean newDrawActive,boolean newDrawDetected){
    	drawDetected=newDrawDetected;
    	drawActive=newDrawActive;
    	surfaceRedrawNeeded(getHolder());
    }
    
    public void SetTouch(boolean newTouchActive){
    	
    }
    
	public MotionSurfaceView(Context context) {
		super(context);
		// Every constructor sets the same default packed colors and clears the flags before Init
		// registers the surface callback.
		disabledBlockColor=PackColor(0,0,0,0);
		activeBlockColor=PackColor(0,255,0,238);
	    activeDetectedBlockColor=PackColor(255,136,136,136);
	    dividerColor=PackColor(0,0,0,136);
		
        drawDetected=false;
        drawActive=false;
	    canDraw=false;
        hasData=false;
		Init();
	}
	
	public MotionSurfaceView(Context context,AttributeSet attrs) {
		super(context,attrs);
		disabledBlockColor=PackColor(0,0,0,0);
		activeBlockColor=PackColor(0,255,0,238);
	    activeDetectedBlockColor=PackColor(255,136,136,136);
	    dividerColor=PackColor(0,0,0,136);
		
        drawDetected=false;
        drawActive=false;
    	canDraw=false;
        hasData=false;
		Init();
	}

	public MotionSurfaceView(Context context, AttributeSet attrs,  int defStyle) {
		super(context, attrs, defStyle);
		disabledBlockColor=PackColor(0,0,0,0);
		activeBlockColor=PackColor(0,255,0,238);
	    activeDetectedBlockColor=PackColor(255,136,136,136);
	    dividerColor=PackColor(0,0,0,136);
	       
        drawDetected=false;
        drawActive=false;
    	canDraw=false;
        hasData=false;
		Init();
	}
	
	/**
	 * In edit mode the callback is not registered, so a layout preview gets no surface events and
	 * no native drawing.
	 */
	private void Init(){
        if (!isInEditMode()) {
        	getHolder().addCallback(this);
        }
	}
	
	@Override
	public void surfaceRedrawNeeded(SurfaceHolder holder) {
		// Nothing is drawn until the surface is created and motion data has arrived; the 64 by 64
		// grid matches the 512-byte masks, which hold 4096 bits.
		if (canDraw && hasData){
			Surface surf=holder.getSurface();
			DrawMotion(surf,disabledBlockColor,activeBlockColor,activeDetectedBlockColor,dividerColor,activeBlocks,detectedBlocks,64,64);
		}
	}
	
	static{
		System.loadLibrary("motion");
		System.loadLibrary("native");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
        // Requests a 32-bit RGBA surface before drawing is allowed.
        getHolder().setFormat(PixelFormat.RGBA_8888);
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
}
