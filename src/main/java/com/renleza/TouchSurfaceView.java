/*
 * Shows a SkinRenderer in a translucent GL view and turns one-finger drags into rotation. Vertical
 * motion changes mAngleX and horizontal motion changes mAngleZ, by one unit per three pixels. Each
 * move asks for one redraw, because the view renders only on demand.
 */
package com.renleza;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.MotionEvent;

class TouchSurfaceView extends GLSurfaceView {

	private SkinRenderer mRenderer;
	private float mPreviousX;
	private float mPreviousY;

	public TouchSurfaceView(Context context, Handler handler, String strSkinImage, boolean bKeratinMode) {
		super(context);
		
		mRenderer = new SkinRenderer(strSkinImage, bKeratinMode);
		
		// 8 bits for each of RGBA plus a 16-bit depth buffer; the alpha bits match the TRANSLUCENT
		// surface format.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		setRenderer(mRenderer);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		
		mRenderer.setHandler(handler);
	}
	
	@Override 
	public boolean onTouchEvent(MotionEvent e)	 { 
 
		float x = e.getX();	
		float y = e.getY(); 
				
		switch (e.getAction()) { 
		
			case MotionEvent.ACTION_DOWN:
				mPreviousX = x;
				mPreviousY = y;
				break;
				
			case MotionEvent.ACTION_MOVE:
				
				// Example: a drag 30 px downward gives dy = -30, so mAngleX grows by 10.
				float dx = mPreviousX - x;
				float dy = mPreviousY - y;
				
				mRenderer.mAngleX -= dy/3;
				mRenderer.mAngleZ -= dx/3;
				
				requestRender();
				
				break;
				
			default:
				break;
		} 
		
		// The position is updated on every event, so each move uses the distance since the
		// previous event.
		mPreviousX = x; 
		mPreviousY = y;
		
		return true; 
	} 
	
}
