/*
 * Drives the app through Host, either offline or connected to a scope, and checks the scope screen
 * and a measurement. The offline test covers one and two views, freeze and resume, and exit. The
 * connected tests wait for frames to arrive. They check that a freeze or an exit takes effect only
 * after a later round trip. The measurement test runs an analysis, checks the stored frame and
 * score, and forces a failed store.
 */
package com.renleza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScopeTest {
	/**
	 * Set by each test so that stop() can close whatever it opened.
	 */
	Host host;

	@After
	public void stop() throws InterruptedException {
		// Null when a test failed before creating its host.
		if (host != null) host.close();
	}

	@Test
	public void offlineShowsTheSampleInOneOrTwoViewsAndFreezes() {
		host = Host.offline();
		host.click("ButtonScope");
		Scope_Activity scope = (Scope_Activity) host.top();
		// One view shows the frame at width 640 and hides the second view.
		assertEquals(640, scope.skin_img[0].getW());
		assertEquals(View.GONE, scope.skin_img[1].getVisibility());

		host.click("btn2Screen");
		assertEquals(View.VISIBLE, scope.skin_img[1].getVisibility());
		// Two views narrow the first to 600; one view widens it back to 853.
		assertEquals(600, scope.skin_img[0].getLayoutParams().width);
		host.click("btn1Screen");
		assertEquals(View.GONE, scope.skin_img[1].getVisibility());
		assertEquals(853, scope.skin_img[0].getLayoutParams().width);

		// A tap freezes the picture, both in the activity and in the service flag; a second tap
		// resumes and leaves the last image shown.
		host.click("SkinImage");
		assertFalse(scope.live);
		assertFalse(MSS_Service.mLive);
		host.click("SkinImage");
		assertTrue(scope.live);
		assertNotNull(scope.skin_img[0].getImage());
		// Offline, exit returns to Main_Activity at once.
		host.click("buttonExit");
		assertEquals(Main_Activity.class, host.top().getClass());
	}

	@Test
	public void connectedShowsLiveFramesAndExitsThroughTheScope() throws Exception {
		host = Host.connected();
		host.click("ButtonScope");
		// await polls the condition until it holds or the time limit runs out.
		assertTrue(host.await(() -> host.top() instanceof Scope_Activity, 5000));
		Scope_Activity scope = (Scope_Activity) host.top();
		assertTrue(host.await(() -> scope.skin_img[0].getImage() != null, 5000));
		assertEquals(640, scope.skin_img[0].getW());

		host.click("SkinImage");
		assertTrue(scope.live);
		// Connected, live still reads true right after the tap and goes false only later.
		assertTrue(host.await(() -> !scope.live, 5000));
		host.click("buttonExit");
		// Exit does not leave at once; the scope stays on top until the switch to Main_Activity
		// arrives.
		assertEquals(scope, host.top());
		assertTrue(host.await(() -> host.top() instanceof Main_Activity, 5000));
	}

	@Test
	public void connectedMeasurementAnalysesTheScopeFrameAndStoresItsAnsweredScore() throws Exception {
		host = Host.connected();
		host.click("ButtonStart");
		assertTrue(host.await(() -> host.top() instanceof SelectCustomer_Activity, 5000));
		host.newCustomer("Ann", "0123", "1985", "3", "7");
		host.pick("listCustomer", 1);
		host.click("buttonNext");
		host.click("radioSelect");
		host.click("checkTexture");
		host.click("checkSebum");
		host.click("buttonNext");
		assertTrue(host.await(() -> host.top() instanceof Measure_Activity, 5000));
		Measure_Activity measure = (Measure_Activity) host.top();
		assertTrue(host.await(() -> measure.skin_img.getImage() != null, 5000));

		host.click("buttonAnalysis");
		// The score stays negative until the analysis is answered.
		assertTrue(host.await(() -> measure.mResult.getValue(0) >= 0, 10000));
		assertEquals(String.valueOf(measure.mResult.getValue(0)), MeasureTest.text(host, "textScore"));
		String images = Environment.getExternalStorageDirectory() + "/skin_image/";
		// The scope sends the bundled texture sample, so the stored texture frame must match it
		// byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/skin_sample/skintexture.jpg")),
				Files.readAllBytes(Paths.get(images + "texture.jpg")));

		host.click("buttonNext");
		// Next moves from Texture to Sebum and Back returns, with the service still bound
		// afterwards.
		assertTrue(host.await(() -> "Sebum".equals(MeasureTest.text(host, "textMeasure")), 5000));
		host.click("buttonBack");
		assertTrue(host.await(() -> "Texture".equals(MeasureTest.text(host, "textMeasure")), 5000));
		assertNotNull(measure.mMSSService);

		// a frame that can't be stored fails the analysis, and a tap still goes back to live
		new File(images + "texture.jpg").delete();
		// A directory in place of the file makes storing the frame fail.
		assertTrue(new File(images + "texture.jpg").mkdir());
		host.click("buttonAnalysis");
		assertTrue(host.await(() -> "Analysis Failed!!".equals(ShadowToast.getTextOfLatestToast()), 10000));
		host.click("SkinImage");
		assertTrue(host.await(() -> measure.live, 5000));
	}
}
