/*
 * Tests run the measure flow offline, from a selected customer through analysis, storing the
 * result and the result and data screens. Helpers select Ann and wait for each analysis score.
 * Other tests call the scoring, grading and graph methods directly with worked values. Results and
 * images are checked in the database and in skin_image on external storage.
 */
package com.renleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MeasureTest {

	static String images() {
		return Environment.getExternalStorageDirectory() + "/skin_image/";
	}

	/** The customer list with Ann selected. */
	static Host customerAnn() {
		Host host = Host.offline();
		host.click("ButtonStart");
		host.newCustomer("Ann", "0123", "1985", "3", "7");
		host.pick("listCustomer", 1);
		return host;
	}

	static String text(Host host, String id) {
		return ((TextView) host.find(id)).getText().toString().trim();
	}

	/** Analysis of the shown measurement, waiting for its score. */
	static int analyse(Host host) {
		host.click("buttonAnalysis");
		// The score appears only after the analysis has finished, so the test keeps waiting, for
		// up to ten seconds, until textScore is no longer empty.
		assertTrue(host.await(() -> !text(host, "textScore").isEmpty(), 10000));
		return Integer.parseInt(text(host, "textScore"));
	}

	@Test
	public void fullCourseScoresEachMeasurementAndStoresTheResult() {
		Host host = customerAnn();
		host.click("buttonNext");
		host.click("buttonNext");

		// Next before any analysis shows a toast and stays on the first measurement.
		host.click("buttonNext");
		assertEquals("Analyse Texture first.", ShadowToast.getTextOfLatestToast());
		assertEquals("Texture", text(host, "textMeasure"));

		int[] scores = new int[7];
		for (int mode = 0; mode < 7; mode++) {
			scores[mode] = analyse(host);
			assertTrue(scores[mode] >= 0 && scores[mode] <= 99);
			assertTrue(text(host, "textGrade").matches("[ABC]"));
			assertTrue(new File(images() + MeasureInfo.name[mode] + ".jpg").length() > 0);
			// The _res.bmp file must be exactly 1078 + 640 * 480 = 308278 bytes for every mode
			// except 3, and not that size for mode 3.
			assertEquals(mode != 3, new File(images() + MeasureInfo.name[mode] + "_res.bmp").length() == 1078 + 640 * 480);
			host.click("buttonNext");
		}
		assertEquals(Result_Activity.class, host.top().getClass());

		TCS_DB db = new TCS_DB();
		db.open(Main_Activity.mDBFilePath);
		Cursor cur = db.searchResultByCustId(1);
		assertTrue(cur.moveToFirst());
		ResultData result = new ResultData(cur);
		cur.close();
		for (int mode = 0; mode < 7; mode++) {
			assertEquals(scores[mode], result.getValue(mode));
			// When the result is saved, each image is renamed with the result ID as its prefix,
			// and the unprefixed copies are gone.
			assertTrue(new File(images() + result.mId + "_" + MeasureInfo.name[mode] + ".jpg").exists());
			assertFalse(new File(images() + MeasureInfo.name[mode] + ".jpg").exists());
		}
		cur = db.searchCustomerById(1);
		cur.moveToFirst();
		// Saving also sets the customer's last-visit time to the result's measure date.
		assertEquals(result.mMeasureDate, new CustomerInfo(cur).mLastVisitedTime);
		cur.close();
		db.close();
		assertEquals("Result", text(host, "title"));
		assertEquals(TCS_DB.formDate(result.mMeasureDate), ((MyRadioButton) host.find("buttonData1")).tv.getText().toString());
	}

	@Test
	public void resultOpensTheDataViewAndTogglesASeries() {
		Host host = customerAnn();
		host.click("buttonNext");
		host.click("radioSelect");
		host.click("checkPore");
		host.click("buttonNext");
		int score = analyse(host);
		host.click("buttonNext");
		Result_Activity result = (Result_Activity) host.top();
		assertTrue(result.mGraph.mShow[0]);
		host.click("buttonData1");
		assertFalse(result.mGraph.mShow[0]);
		// Only pores was measured, so its score lands at index 5 of series 0, and clicking
		// buttonData1 hides that series.
		assertEquals(score, result.mGraph.mValue[0][5]);

		host.click("buttonPores");
		assertEquals(DataView_Activity.class, host.top().getClass());
		assertEquals("Result - Pores", text(host, "title"));
		assertEquals(String.valueOf(score), text(host, "textScore1"));
		assertTrue(text(host, "textGrade1").matches("[ABC]"));
		assertNotNull(((SkinView) host.find("SkinImage1")).getImage());
		assertNotNull(((SkinView) host.find("SkinImage1")).getResImage());
		host.tap("SkinImage1");
		// A tap on the image clears the view's skin flag.
		assertFalse(((SkinView) host.find("SkinImage1")).skin);
		host.click("checkFullScreen");
		assertEquals(0, host.find("layoutFull").getVisibility());
		host.back();
		// Visibility 0 is VISIBLE and 8 is GONE, so Back closes the full-screen layout instead of
		// leaving the screen.
		assertEquals(8, host.find("layoutFull").getVisibility());
		host.click("buttonExit");
		host.click("buttonHome");
		assertEquals(Main_Activity.class, host.top().getClass());
	}

	@Test
	public void viewDataWithoutResultsWarns() {
		Host host = customerAnn();
		host.click("buttonViewData");
		assertEquals(SelectCustomer_Activity.class, host.top().getClass());
		// With no results the customer list stays on top and shows the no_data dialog.
		assertTrue(host.dialogText().contains(host.top().getString(R.string.no_data)));
	}

	@Test
	public void onlyTheNewestFourResultsAreKept() {
		Host host = customerAnn();
		TCS_DB db = new TCS_DB();
		db.open(Main_Activity.mDBFilePath);
		ResultData old = new ResultData(null);
		old.mCustID = 1;
		for (int i = 0; i < 4; i++) db.insertResultData(old);
		host.click("buttonNext");
		host.click("radioSelect");
		host.click("checkSkinTone");
		host.click("buttonNext");
		analyse(host);
		host.click("buttonNext");
		Cursor cur = db.searchResultByCustId(1);
		assertEquals(4, cur.getCount());
		cur.moveToFirst();
		// After four older results plus the new one, the count stays at 4 and the first row is ID
		// 2, so the oldest, ID 1, was dropped.
		assertEquals(2, new ResultData(cur).mId);
		cur.close();
		db.close();
	}

	@Test
	public void scoresAndGradesFollowTheirBands() {
		Host.offline();
		Intent intent = new Intent().putExtra("CheckedMasurement", new boolean[] {true, false, false, false, false, false, false});
		Measure_Activity m = Robolectric.buildActivity(Measure_Activity.class, intent).setup().get();
		int[][] four = {{100, 0}, {200, 0}, {1800, 33}, {10550, 82}, {17000, 99}, {20000, 99}};
		// Values at or below 200 score 0, and values at or above 17000 score 99. 1800 scores 33,
		// and 10550, the midpoint of 4100 to 17000, scores 82.
		for (int[] c : four) assertEquals(c[1], m.normalizeValue_4(c[0], 200, 1800, 4100, 17000));
		int[][] two = {{1, 0}, {300, 50}, {500, 74}, {700, 99}, {900, 99}};
		for (int[] c : two) {
			// normalizeValue is reached by reflection: 1 gives 0, 300 gives 50, 500 gives 74, and
			// 700 or more gives 99.
			assertEquals(c[1], (int) ReflectionHelpers.callInstanceMethod(m, "normalizeValue",
					ClassParameter.from(double.class, (double) c[0])));
		}
		// mode, value, grade at age band 0: texture hi 66 lo 33, sebum 56/21, keratin 67/34
		int[][] grades = {{0, 70, 0}, {0, 50, 1}, {0, 20, 2}, {2, 10, 1}, {2, 30, 0}, {2, 60, 2},
				{4, 20, 2}, {4, 50, 0}, {4, 80, 1}};
		// Texture grades 0 above its high bound and 2 below its low bound. Sebum grades 0 between
		// its bounds and 2 above. Keratin grades 0 between its bounds and 1 above.
		for (int[] c : grades) assertEquals(c[2], Measure_Activity.getGrade(c[1], c[0], 0));
	}

	@Test
	@Config(qualifiers = "+xhdpi")
	public void resultGraphRemapsSebumAndKeratin() {
		Host.offline();
		// -1 means no customer is selected, so the result screen loads no results.
		CustomerInfo.SEL_CUSTOMER_ID = -1;
		Result_Activity r = Robolectric.buildActivity(Result_Activity.class).setup().get();
		int[][] bac = {{10, 54}, {40, 84}, {80, 24}, {100, 0}, {-1, 0}};
		// Sebum scores are remapped through a peak: 40 gives 84, 10 gives 54, and 80 gives 24.
		// Both 100 and -1 give 0.
		for (int[] c : bac) assertEquals(c[1], r.convertBAC2CBA(2, c[0], 0));
		int[][] cab = {{10, 10}, {50, 84}, {80, 47}, {100, 0}};
		// Keratin: 10 stays 10, 50 gives 84, 80 gives 47, and 100 gives 0.
		for (int[] c : cab) assertEquals(c[1], r.convertCAB2CBA(4, c[0], 0));
		// an axis straight up from the center: half the score is half the way up
		assertEquals(new Point(100, 200), r.mGraph.getPos(new Point(100, 300), new Point(100, 100), 100, 50));
		// an 18sp data button label at 2 pixels a sp
		assertEquals(36f, r.mDataBtn[0].tv.getTextSize(), 0.01f);
		// with no customer there are no results, and a measure button opens an empty data view
		r.findViewById(R.id.buttonTexture).performClick();
		Intent data = Shadows.shadowOf(r).getNextStartedActivity();
		assertEquals(0, data.getIntExtra(Result_Activity.RESULT_COUNT, -1));
	}
}
