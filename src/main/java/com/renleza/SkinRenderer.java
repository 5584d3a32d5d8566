/*
 * Renders the Skin mesh in a GLSurfaceView. onSurfaceCreated builds the mesh from a 640x480 image
 * at half scale and then sends message 1 to the handler, so setHandler must be called before the
 * surface is created. Each frame rotates the model by fixed base angles plus mAngleX and mAngleZ,
 * and onSurfaceChanged sets an orthographic projection that keeps the aspect ratio.
 */
package com.renleza;

import android.opengl.GLSurfaceView;
import android.os.Handler;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class SkinRenderer implements GLSurfaceView.Renderer {
	public float mAngleX;
	public float mAngleY;
	public float mAngleZ;

	public Skin mSkin;
	
	Handler mHandler = null;

	public SkinRenderer(String strSkinImage, boolean bKeratinMode) {
		mSkin = new Skin(strSkinImage, bKeratinMode);
	}

	public void setHandler(Handler handler) {
		mHandler = handler; 
	}

	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		//camera on the +z axis
		gl.glRotatef(-35 + mAngleX, 1.0f, 0.0f, 0.0f);
		gl.glRotatef(0, 0.0f, 1.0f, 0.0f);
		gl.glRotatef(-39 + mAngleZ, 0.0f, 0.0f, 1.0f);

		//normal 3D 
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

		mSkin.draw(gl);
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);

		float ratio = (float) width / height;
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();

		final int size = 360;
		// For 720x1280, ratio is 0.5625, so x spans ±360, y spans ±640 and depth spans ±720.
		gl.glOrthof(-size, size, -size / ratio, size / ratio, -size*2, size*2);	
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		mSkin.setData(gl, 640,480,2);

		gl.glDisable(GL10.GL_DITHER);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		gl.glClearColor(0,0,0,0.8f);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glEnable(GL10.GL_DEPTH_TEST);

		mHandler.sendEmptyMessage(1);
	}

}
