/*
 * Walks customer Ann through to the keratin measurement and opens the 3D view. It checks what the
 * intent carries and that the progress dialog stays up until one render. It reads the mesh from
 * the recorded GL calls and arguments, then drags on the surface to turn the mesh.
 */
package com.renleza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Skin3DTest {

	/** Height (z) of the mesh's upper vertex at grid point x, y of the 320 x 240 grid. */
	private static float height(FloatBuffer vertices, int x, int y) {
		// The buffer starts with 6 axis vertices of 3 floats (18 floats), and each grid point adds
		// two vertices (6 floats); +2 picks z. For point 160, 120 the index is 18 + 38560 * 6 + 2
		// = 231380.
		return vertices.get(18 + (y * 320 + x) * 6 + 2);
	}

	@Test
	public void threeDButtonShowsTheFrameAsATurnableMesh() {
		Host host = MeasureTest.customerAnn();
		host.click("buttonNext");
		host.click("radioSelect");
		host.click("checkKeratin");
		host.click("buttonNext");
		host.click("button3D");

		Skin3D_Activity view = (Skin3D_Activity) host.top();
		// The 3D view gets the stored frame's path, and that file must be non-empty.
		assertTrue(new File(view.getIntent().getStringExtra(Measure_Activity.IMAGE_PATH)).length() > 0);
		assertTrue(view.getIntent().getBooleanExtra(Measure_Activity.KERATIN_MODE, false));
		// The dialog shows until the first render has loaded the skin.
		assertTrue(view.mProDlg.isShowing());

		host.render(view);
		// mRenderer is private, so it is read through reflection.
		SkinRenderer renderer = ReflectionHelpers.getField(view.mSurfaceView, "mRenderer");
		assertTrue(renderer.mSkin.mLoad);
		assertFalse(view.mProDlg.isShowing());
		// A single render sets each pointer once.
		assertEquals(1, (int) host.glCalls.get("glVertexPointer"));
		assertEquals(1, (int) host.glCalls.get("glColorPointer"));
		// Three draws are for the axes and one strip is drawn for each of the 240 rows.
		assertEquals(3 + 240, (int) host.glCalls.get("glDrawArrays"));
		// the last row's strip: after the 6 axis vertices, 2 vertices a grid point
		assertArrayEquals(new Object[] {GL10.GL_TRIANGLE_STRIP, 6 + 239 * 640, 640},
				host.glArgs.get("glDrawArrays"));
		// keratin.jpg: a bright circle in the middle of darker skin
		FloatBuffer vertices = (FloatBuffer) host.glArgs.get("glVertexPointer")[3];
		assertTrue(height(vertices, 160, 120) > height(vertices, 10, 10) + 20);

		long t = SystemClock.uptimeMillis();
		// A drag of 30 across and 60 down turns mAngleX by 20 and mAngleZ by 10.
		view.mSurfaceView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		view.mSurfaceView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 130, 160, 0));
		assertEquals(20f, renderer.mAngleX, 0.001f);
		assertEquals(10f, renderer.mAngleZ, 0.001f);
	}
}
