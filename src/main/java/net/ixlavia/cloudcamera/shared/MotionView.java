/*
 * Shows the 64 by 64 motion grid as a translucent bitmap over an image area and lets the user
 * paint or erase active blocks by touch. onDraw expands the two 512-byte bit masks into pixels and
 * draws them through a matrix that centers, rotates and scales the grid onto the image area.
 * UpdateScaling, SetOrientation and onSizeChanged rebuild that matrix. Touch input maps screen
 * points back through the same margins and rotation to grid cells.
 */
package net.ixlavia.cloudcamera.shared;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

//Standard View canvas
public class MotionView extends View {
    /**
     * Each mask holds 4096 bits, one per cell, with cell (x, y) at bit y*64+x, filled least
     * significant bit first within each byte.
     */
    byte[] detectedBlocks=new byte[512];
    byte[] activeBlocks=new byte[512];
    int imageTop=0;
    int imageLeft=0;
    int imageWidth=0;
    int imageHeight=0;
    boolean hasActiveBlocks=false;
    boolean hasDetectedBlocks=false;
    int disabledBlockColor=Color.argb(255,0,0,0);
    int activeBlockColor=Color.argb(255,0,255,0);
    int detectedBlockColor=Color.argb(255,255,0,0);
    int dividerColor=Color.argb(255,0,0,0);
    boolean drawDetected=false;
    boolean drawActive=false;
    boolean touchActive=false;
    boolean addBlocks=true;
    Paint paint=null;
    private int rotation;    
    private Matrix matrix=CreateRotation(rotation,this);
    Bitmap bm=null;
	int[] pixels=new int[4096];

	public void SetDetectedMotion(byte[] newDetectedBlocks){
    	System.arraycopy(newDetectedBlocks,0,detectedBlocks,0,detectedBlocks.length);
    	hasDetectedBlocks=true;
	    postInvalidate();
    }
    
    public void UpdateScaling(int newImageLeft,int newImageTop,int newImageWidth,int newImageHeight){
    	imageTop=newImageTop;
    	imageLeft=newImageLeft;
    	// Width and height are the view size minus equal margins on both sides; for example a
    	// 720-pixel-wide view with left 40 gives an image width of 640.
    	imageWidth=getWidth()-2*newImageLeft;
    	imageHeight=getHeight()-2*newImageTop;	    	
    	matrix=CreateRotation(rotation,this);
	    postInvalidate();
    }

    public void SetActiveMotion(byte[] newActiveBlocks){
    	System.arraycopy(newActiveBlocks,0,activeBlocks,0,activeBlocks.length);
        hasActiveBlocks=true;
	    postInvalidate();
    }
    
    /**
     * Returns a copy, so callers can keep or change it without affecting the view's mask.
     */
    public byte[] GetActiveMotion(){
		byte[] savedActiveBlocks=new byte[512];
    	System.arraycopy(activeBlocks,0,savedActiveBlocks,0,savedActiveBlocks.length);
		return savedActiveBlocks;
    }
		
    public void SetColors(int newDisabledBlockColor,int newActiveBlockColor,int newActiveDetectedBlockColor,int newDividerColor){
    	disabledBlockColor=newDisabledBlockColor;
    	activeBlockColor=newActiveBlockColor;
    	detectedBlockColor=newActiveDetectedBlockColor;
    	dividerColor=newDividerColor;
	    postInvalidate();
    }
    
    public void Configure(boolean newDrawActive,boolean newDrawDetected){
    	drawDetected=newDrawDetected;
    	drawActive=newDrawActive;
    	postInvalidate();
    }
    
    public void SetTouch(boolean newTouchActive,boolean newAddBlocks){
    	touchActive=newTouchActive;
    	addBlocks=newAddBlocks;
    }
    
    /**
     * Sets every byte to 0xFF or 0, turning all 4096 cells on or off at once.
     */
    public void SetAllBlocks(boolean newAddBlocks){
    	for(int bloc=0;bloc<activeBlocks.length;bloc++)
    		activeBlocks[bloc]=(newAddBlocks?(byte)0xFF:0);
	    postInvalidate();
    }
    
	public MotionView(Context context) {
		super(context);
		disabledBlockColor=Color.argb(255,0,0,0);
		activeBlockColor=Color.argb(255,0,255,0);
	    detectedBlockColor=Color.argb(255,255,0,0);
	    dividerColor=Color.argb(255,0,0,0);
		
        drawDetected=false;
        drawActive=false;
        touchActive=false;        	        
        hasActiveBlocks=false;
        hasDetectedBlocks=false;
		Init();
	}
	public MotionView(Context context,AttributeSet attrs) {
		super(context,attrs);
		disabledBlockColor=Color.argb(255,0,0,0);
		activeBlockColor=Color.argb(255,0,255,0);
	    detectedBlockColor=Color.argb(255,255,0,0);
	    dividerColor=Color.argb(255,0,0,0);
		
        drawDetected=false;
        drawActive=false;
        touchActive=false;
        hasActiveBlocks=false;
        hasDetectedBlocks=false;
		Init();
	}
	public MotionView(Context context, AttributeSet attrs,  int defStyle) {
		super(context, attrs, defStyle);
		disabledBlockColor=Color.argb(255,0,0,0);
		activeBlockColor=Color.argb(255,0,255,0);
	    detectedBlockColor=Color.argb(255,255,0,0);
	    dividerColor=Color.argb(255,0,0,0);
	       
        drawDetected=false;
        drawActive=false;
        touchActive=false;	        
        hasActiveBlocks=false;
        hasDetectedBlocks=false;
		Init();
	}
	private void Init(){
        if (!isInEditMode()) {
        	paint=new Paint();
        	paint.setAlpha(100);
        	bm = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        	matrix.setRotate(rotation, 32, 32);
        }
	}
	
	/**
	 * Sets or clears one cell bit depending on addBlocks and returns true only if the bit actually
	 * changed; for example x=10, y=1 is bit 74, which is byte 9 with mask 4.
	 */
	private boolean SetActiveBlock(int x,int y){
		boolean changedPixel=false;
        int bitNumber=(y*64)+x;
        int bytePtr=bitNumber/8;
        int mask=(1<<(bitNumber%8));
		if (addBlocks==true){
			if ((activeBlocks[bytePtr]&mask)==0)
				changedPixel=true;
			activeBlocks[bytePtr]|=mask;
		}else{
			if ((activeBlocks[bytePtr]&mask)!=0)
				changedPixel=true;
			activeBlocks[bytePtr]&=(mask ^ 0xFF);
		}
		return changedPixel;
	}
	
    private void touchDraw(float X,float Y,boolean doDetailDraw){
    	// Converts the touch point to coordinates relative to the image, then divides by the size
    	// of one cell (image size / 64) to get grid indices; with an image width of 640, X=100
    	// lands in column 10.
    	X=X-imageLeft;
    	Y=Y-imageTop;
    	int xPos;
    	int yPos;
    	switch (rotation) {
    	// For 90 degrees the axes swap and the row index is mirrored, undoing the rotation applied
    	// in CreateRotation; mirrored values can reach 64, which the bounds check below skips.
    	case 90:{
    	   	xPos=(int)((Y)/(imageHeight/64.0F));
    		yPos=(int)((X)/(imageWidth/64.0F));
    		yPos=64-yPos;
    		break;
    	}
    	case 180:{
        	xPos=(int)((X)/(imageWidth/64.0F));
    		yPos=(int)((Y)/(imageHeight/64.0F));
    		xPos=64-xPos;
    		yPos=64-yPos;
    		break;
    	}
    	case 270:{
        	xPos=(int)((Y)/(imageHeight/64.0F));
    		yPos=(int)((X)/(imageWidth/64.0F));
    		xPos=64-xPos; 
    		break;
    	}
    	default:{
        	xPos=(int)((X)/(imageWidth/64.0F));
    		yPos=(int)((Y)/(imageHeight/64.0F));    	
    		break;
    		}
    	}
    	boolean redraw=false;
    	// Paints a 5 by 5 brush centered on the cell, skipping cells outside the grid, and
    	// invalidates only if some bit changed.
    	for (int x=xPos-2;x<=xPos+2;x++)
    		for (int y=yPos-2;y<=yPos+2;y++){
    			if (x>=0 && x<64 && y>=0 && y<64){
    				if (SetActiveBlock(x, y))
    					redraw=true;
    			}
    		}
    	if (redraw){
    		 postInvalidate();
    	}
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        super.onTouchEvent(event);
        // While touch editing is off, events are still consumed but the mask is left alone.
        if (!touchActive)
        	return true;
        int action=event.getAction();
        switch (action) {
      	case MotionEvent.ACTION_DOWN:{
      		touchDraw(event.getX(),event.getY(),true);
        	break;
      	}
      	case MotionEvent.ACTION_MOVE:{
      		touchDraw(event.getX(),event.getY(),false);
          	break;
      	}
      	case MotionEvent.ACTION_UP:{
      		touchDraw(event.getX(),event.getY(),true);
        	break;        	   
      	}
        }
        return true;
    }
    
    public void SetOrientation(int newRotation){
    	if (rotation!=newRotation){
    		rotation=newRotation;
        	matrix=CreateRotation(rotation,this);
        	postInvalidate();
    	}
    }
    
    @Override
    protected void onSizeChanged (int w,int h,int oldw,int oldh){
    	super.onSizeChanged(w, h, oldw, oldh);
       	matrix=CreateRotation(rotation,this);
    }

    Matrix CreateRotation(int rotation,View v){
		int ivHeight=v.getHeight();
		int ivWidth=v.getWidth();	 
    	Matrix transform=new Matrix();
        // Moves the 64x64 bitmap to the view center and rotates it about that center. It then
        // scales it to fill the image area inside the margins, or the whole view when no image
        // width is known yet.
        transform.postTranslate((ivWidth - 64) / 2, (ivHeight - 64) / 2);
    	transform.postRotate(rotation, ivWidth/2,ivHeight/2);//Rotate bitmap around center
    	if (imageWidth>0){
        	transform.postScale((ivWidth-imageLeft*2)/64.0F,(ivHeight-imageTop*2)/64.0F,ivWidth/2,ivHeight/2);
    	}else
    		transform.postScale(ivWidth/64.0F,ivHeight/64.0F,ivWidth/2,ivHeight/2);
    	return transform;
    }
    
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas){
    	super.onDraw(canvas);
    	try{
	    	// Draws nothing until both masks have been received; a detected cell takes priority
	    	// over an active one, which takes priority over the disabled color.
	    	if (hasDetectedBlocks && hasActiveBlocks){
	    		int bytePtr=0;
	    		int ptr=0;
	    		for (int y=0;y<64;y++){
	    			int xMask=1;
	    			for (int x=0;x<64;x++){
	    				if ((detectedBlocks[bytePtr]&255&xMask)!=0)
		    					pixels[ptr]=detectedBlockColor;
	    				else if ((activeBlocks[bytePtr]&255&xMask)!=0)
	    						pixels[ptr]=activeBlockColor;
	    					 else 
	    				    	pixels[ptr]=disabledBlockColor;
	    				// xMask walks bits 1 to 128 across a byte and then moves to the next byte,
	    				// so each row of 64 cells uses exactly 8 bytes.
	    				if (xMask<128)
	    					xMask<<=1;
	    				else{
	    					bytePtr++;
	    					xMask=1;
	    				}
	    				ptr++;
	    			}
	    		}
	    		// A new bitmap is built from the pixel array on each draw, then drawn with the
	    		// paint set to alpha 100 for a translucent overlay.
	    		bm = Bitmap.createBitmap(pixels,64, 64, Bitmap.Config.ARGB_8888);

	    		canvas.drawBitmap(bm,matrix,paint);
	    	}
    	}catch (Exception e){
    		CamLogger.Error(e, true);
    	}
    }
}
