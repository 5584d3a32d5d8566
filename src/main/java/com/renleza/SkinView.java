/*
 * Shows one of two bitmaps: the skin preview (bmp_skin), or the result image (bmp_res) once one
 * exists. The chosen bitmap is stretched to the padded area under a pan/zoom matrix. If the chosen
 * bitmap is missing, a black box is drawn, with "No Image" unless live mode is on, and a red frame
 * is added while focus is set. Images come from bitmaps, files, streams or the shared MSS_Service
 * buffer, and each setter recycles the old bitmap first. With touch enabled, one finger pans, two
 * fingers pinch-zoom about their midpoint, and a tap toggles between the images when bmp_res
 * exists. matrixTurning clamps the matrix after every touch event.
 */
package com.renleza;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;

/**
 * 
 * image view for skin image
 *
 */
public class SkinView extends View implements View.OnTouchListener  {
	
	/**
	 * How many pixels a finger must move after going down before the touch counts as a drag rather
	 * than a tap.
	 */
	final int CLICK_DIST=5;

	/**
	 * Mode becomes DOWN on the first finger, DRAG once it moves past CLICK_DIST, ZOOM when a
	 * second finger lands over 10px away, and NONE when a finger lifts.
	 */
	private static final int NONE = 0;		//mode for image transform control
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private static final int DOWN = 3;
	
	private Matrix matrix = null;		//image show matrix
	/**
	 * savedMatrix holds the matrix at gesture start, and each move rebuilds from it; savedMatrix2
	 * holds the last clamped matrix, which matrixTurning restores when the zoom goes too far.
	 */
	private Matrix savedMatrix = new Matrix();
	private Matrix savedMatrix2 = new Matrix();

	private int mode = NONE;

	private PointF start = new PointF();	//point for transform
	private PointF mid = new PointF();

	private float oldDist = 1f;
	/**
	 * Scale is kept between min_ratio (1) and min_ratio+max_ratio (3); in ACTION_MOVE, max_ratio
	 * is also compared with the finger spacing in pixels.
	 */
	private float min_ratio = 1f, max_ratio = 2f;
	
	boolean zoom = false;		//show in zoom mode

	Bitmap		bmp_skin = null;	//preview image from camera
	Bitmap		bmp_res = null;		//keratical mode

	boolean		skin = true;	//show preview
	
	boolean 	focus = false;	//click focus
	
	Matrix		upDownMat;		//jpeg up to down
	
	boolean		live_mode = false;	//live preview mode
	
	public SkinView(Context context, AttributeSet attrs) {
		super(context, attrs);

		matrix = new Matrix();
		matrix.reset();
		
		upDownMat = new Matrix();
		upDownMat.reset();
		upDownMat.postScale(1, -1);
	}
	
	public void setLiveMode(boolean mode) {
		live_mode = mode;
	}
	
	public void setFocus(boolean bfocus){
		focus = bfocus;
		postInvalidate();
	}
	
	public void toggleSkinView(){
		// Toggles only when a result image exists, so skin stays true without one.
		if (bmp_res != null){
			skin = !skin;
			postInvalidate();
		}
	}
	
	public void setTouchAction(boolean b) {
		if (b)
			this.setOnTouchListener(this);
		else
			this.setOnTouchListener(null);
	}
	
	/**
	 * update image using global buffer
	 */
	public void updateImage(){
		// mDecoding is raised while the shared image_data buffer is decoded and cleared
		// afterwards.
		MSS_Service.mDecoding = true;
		
		if ( bmp_skin!=null ){
			bmp_skin.recycle();
			bmp_skin = null;
		}

		// Decodes image_size bytes; on undecodable data decodeByteArray returns null, so onDraw
		// shows the placeholder.
		bmp_skin = BitmapFactory.decodeByteArray(MSS_Service.image_data, 0, MSS_Service.image_size);
		
		MSS_Service.mDecoding = false;
		
		postInvalidate();
	}
	
	public void setImage(Bitmap bmp) {
		if ( bmp_skin!=null ){
			bmp_skin.recycle();
			bmp_skin = null;
		}
		
		if ( bmp!=null ) {
			bmp_skin = Bitmap.createBitmap(bmp);
			postInvalidate();
		}		
	}
	
	public void setResImage(Bitmap bmp) {
		if ( bmp_res!=null ){
			bmp_res.recycle();
			bmp_res = null;
		}

		if ( bmp!=null ) {
			bmp_res = Bitmap.createBitmap(bmp);
			postInvalidate();
		}
	}
	
	//keratical mode
	public void setResImageFile(String filename) {
		if (bmp_res != null) {
			bmp_res.recycle();
			bmp_res = null;
		}

		if (filename != null) {
			// decodeFile returns null for a missing or undecodable file, which also leaves the
			// placeholder.
			bmp_res = BitmapFactory.decodeFile(filename);
		}

		postInvalidate();
	}

	public void setImageFile(String filename) {
		if (bmp_skin != null) {
			bmp_skin.recycle();
			bmp_skin = null;
		}

		if (filename != null) {
			bmp_skin = BitmapFactory.decodeFile(filename);
		}

		postInvalidate();
	}
	
	public void setImageFile(InputStream fis){
		if (bmp_skin != null) {
			bmp_skin.recycle();
			bmp_skin = null;
		}

		if (fis != null) {
			bmp_skin = BitmapFactory.decodeStream(fis);
		}

		postInvalidate();
	}
	
	public Bitmap getImage() {
		return bmp_skin;
	}
	
	public Bitmap getResImage() {
		return bmp_res;
	}
	
	public int getW() {
		// Returns 0 when no preview image is loaded.
		return bmp_skin == null ? 0 : bmp_skin.getWidth();
	}

	public int getH() {
		return bmp_skin == null ? 0 : bmp_skin.getHeight();
	}
	
	/**
	 * Returns ARGB pixels with row stride w, so pixel (x,y) is at index y*w+x; returns null
	 * without an image.
	 */
	public int[] getImageData(){
		if ( bmp_skin==null ){
			return null;
		}
		
		int [] pixels;
		int w = bmp_skin.getWidth();
		int h = bmp_skin.getHeight();

		pixels = new int[w*h];

		bmp_skin.getPixels(pixels, 0, w, 0, 0, w, h);
		
		return pixels;
	}

	/**
	 * draw image from preview or keratical mode
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// setMatrix replaces the whole canvas matrix, so the canvas's own translation is read here
		// and added back along with the padding.
		Matrix sm = canvas.getMatrix();
		float scale_value[] = new float[9];
		sm.getValues(scale_value);
		
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int w = getWidth() - x - getPaddingRight();
		int h = getHeight() - y - getPaddingBottom();
		
		// The destination starts at 0,0 because padding is carried in the matrix translation; the
		// bitmap is stretched to w by h whatever its aspect.
		Rect dst = new Rect(0,0,w,h);

		canvas.save();
		if (null != matrix) {
			Matrix m = new Matrix(matrix);
			m.postTranslate(x+scale_value[Matrix.MTRANS_X], y+scale_value[Matrix.MTRANS_Y]);
			canvas.setMatrix(m);
		}
		
		if ((skin == true) && (bmp_skin != null)) {
			Rect src = new Rect(0,0,bmp_skin.getWidth(), bmp_skin.getHeight());
			canvas.drawBitmap(bmp_skin, src, dst, null);
		} else if ((skin == false) && (bmp_res != null)) {
			Rect src = new Rect(0,0,bmp_res.getWidth(), bmp_res.getHeight());
			canvas.drawBitmap(bmp_res, src, dst, null);
		} else {
			Paint p = new Paint();
			p.setColor(Color.BLACK);
			canvas.drawRect(dst, p);
			if (!live_mode) {
				p.setColor(Color.WHITE);
				p.setTextAlign(Paint.Align.CENTER);
				p.setTextSize(20);
				canvas.drawText("No Image", dst.centerX(), dst.centerY(), p);
			}
		}

		if (focus) {
			Paint p = new Paint();
			p.setColor(Color.RED);
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(2);

			canvas.drawRect(dst, p);
		}

		// Undoes setMatrix before super.onDraw.
		canvas.restore();
		super.onDraw(canvas);
	}

	/**
	 * Frees only the preview bitmap.
	 */
	public void release() {
		if ( bmp_skin!=null ){
			bmp_skin.recycle();
			bmp_skin = null;
		}
	}
	
	//**********************touch method for capture image********************//
	public boolean onTouch(View v, MotionEvent event) {
        float curX=0,curY=0;
        float ratio=1;
        curX = event.getX();
		curY = event.getY();

        // ACTION_MASK strips the pointer index, so a down or up of any extra finger matches the
        // POINTER cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            savedMatrix.set(matrix);
            start.set(curX, curY);
            mode = DOWN;
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
        	  // A second finger closer than 10px leaves the mode unchanged.
        	  oldDist = spacing(event);
              if (oldDist > 10f) {
                  savedMatrix.set(matrix);
                  midPoint(mid, event);
                  mode = ZOOM;
              }
            break;
        case MotionEvent.ACTION_MOVE:
    		if ((mode == DOWN) || (mode == DRAG)) {
    			// Starting at (100,100), a move to (103,104) gives a distance of 5, which is not
    			// past CLICK_DIST; a move to (104,104) gives 5.66 and starts a drag.
    			PointF diff = new PointF(curX - start.x, curY - start.y);
    			double dist = Math.sqrt(diff.x*diff.x+diff.y*diff.y);
    			if (dist > CLICK_DIST) {
    				// The offset is measured from the gesture start and applied to savedMatrix, so
    				// moves do not pile up.
    				matrix.set(savedMatrix);
		            matrix.postTranslate(diff.x,diff.y);
		            mode = DRAG;
    			}
    		} else if (mode == ZOOM) {
                float newDist = spacing(event);

                if (newDist > max_ratio) {
                    matrix.set(savedMatrix);
                    // Fingers that started 200px apart and are now 300px apart give a ratio of 1.5
                    // against savedMatrix, scaled about the midpoint.
                    ratio = newDist / oldDist;
                    matrix.postScale(ratio, ratio, mid.x, mid.y);
                }
    		}

            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
        	// Still in DOWN means neither a drag nor a zoom happened, so this was a tap. Any
        	// finger lifting resets the mode to NONE, so the remaining finger cannot pan until a
        	// new ACTION_DOWN.
        	if (mode == DOWN) {
        		if ( bmp_res != null ) {
        			skin = !skin;
        		}
        		postInvalidate();
        	}
        	mode = NONE;
            break;
        }
        // The matrix is clamped after every event, including a finger going down.
        matrixTurning(matrix,  v);
		postInvalidate();

        return true;   
    }
    
    // transform matrix on display
    private void matrixTurning(Matrix matrixIn, View view) {
		float[] value = new float[9];
        float[] savedValue = new float[9];
        matrixIn.getValues(value);
        savedMatrix2.getValues(savedValue);
        // Both are zero, so the image edges clamp against the view's left and top.
        int tX = 0,tY = 0;
		
		int x = view.getWidth();
		int y = view.getHeight();
		// Uses the view size, since onDraw stretches the bitmap to the view. With a view 400 wide
		// at scale 2 (800 wide), x translation is kept between -400 and 0.
		int scaleWidth = (int) (x*value[Matrix.MSCALE_X]);
		int scaleHeight = (int) (y*value[Matrix.MSCALE_Y]);
            // Condition for x-axis movement
            if(value[Matrix.MTRANS_X]<(x-scaleWidth))
                value[Matrix.MTRANS_X] = x-scaleWidth + tX;
            // Condition for y-axis movement
            if(value[Matrix.MTRANS_Y]<(y+tY-scaleHeight))
                value[Matrix.MTRANS_Y]=y-scaleHeight +tY ;
            // Condition for x-axis movement for zooming out
            if(value[Matrix.MTRANS_X]>tX)
                value[Matrix.MTRANS_X] = tX;
            // Condition for y-axis movement for zooming out
            if(value[Matrix.MTRANS_Y]>tY)
                value[Matrix.MTRANS_Y] = tY;
        
        //limiting zooming in, restore previous matrix
            if(value[Matrix.MSCALE_X] > (min_ratio+max_ratio) || value[Matrix.MSCALE_Y] > (min_ratio+max_ratio)){
            	// Past scale 3, both scale and translation revert to the last accepted matrix.
            	value[Matrix.MSCALE_X] = savedValue[Matrix.MSCALE_X]; value[Matrix.MSCALE_Y] = savedValue[Matrix.MSCALE_Y];
            	value[Matrix.MTRANS_X] = savedValue[Matrix.MTRANS_X]; value[Matrix.MTRANS_Y] = savedValue[Matrix.MTRANS_Y];
            }
            
        //limiting zooming out to original size
             if(value[Matrix.MSCALE_X] < min_ratio ||value[Matrix.MSCALE_Y] < min_ratio){
            	// Below scale 1, the image resets to its original fit with no offset.
            	value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = min_ratio; 
            	value[Matrix.MTRANS_X] = tX; value[Matrix.MTRANS_Y] = tY;
            }
            
            matrixIn.setValues(value);
            // Keeps the accepted state so a later over-zoom can revert to it.
            savedMatrix2.set(matrixIn);
	}

    //distance between two finger
    private float  spacing(MotionEvent event) {
        // Only pointers 0 and 1 count; any further fingers are ignored.
        float x = event.getX(0) - event.getX(1);
       float y = event.getY(0) - event.getY(1);

        return (float) Math.sqrt(x * x + y * y);
    }

    // find mid point for two finger
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

}
