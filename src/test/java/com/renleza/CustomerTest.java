/*
 * Robolectric tests drive the customer screens through Host. Each test starts the app offline,
 * opens the customer list and adds customers through the New form. It then checks three things:
 * the list rows, the selection copied into CustomerInfo's static fields, and the rows read back
 * through a second TCS_DB opened on Main_Activity.mDBFilePath. Results are inserted straight into
 * that database, with mCustID 1 or 2, because the tests expect the first customer added in each
 * test to get ID 1 and the second ID 2. The later tests follow the selection on through the course
 * and measure screens and check the intent extras passed between them.
 */
package com.renleza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class CustomerTest {

	/**
	 * Position 0 of the list is the header, so the first customer sits at position 1, which is the
	 * position every pick and getItemAtPosition call uses.
	 */
	private static int rows(Host host) {
		return ((ListView) host.find("listCustomer")).getAdapter().getCount() - 1; // less the header
	}

	/**
	 * Host.offline leaves Main_Activity on top with its connect-failure dialog closed, and
	 * ButtonStart then opens the customer list that every helper and assertion here works on.
	 */
	private static Host customers() {
		Host host = Host.offline();
		host.click("ButtonStart");
		return host;
	}

	@Test
	public void newCustomerIsListedAndFoundByNameOrPhone() {
		Host host = customers();
		host.newCustomer("Ann Lee", "0123", "1985", "3", "7");
		host.newCustomer("Bob Kim", "0456", "1970", "12", "31");
		assertEquals(SelectCustomer_Activity.class, host.top().getClass());
		// Host.texts gives each row's phone, name and sex one per line; no sex radio is clicked in
		// newCustomer, so the form's default must save F.
		assertTrue(Host.texts(host.find("listCustomer")).contains("0123\nAnn Lee\nF\n"));
		assertEquals(2, rows(host));

		// phone search is the mode shown at first; a search drops the selection
		host.pick("listCustomer", 2);
		// The phone box is the one shown at first, and "012" matches only Ann's "0123", not
		// "0456", so one row remains.
		host.type("editPhone", "012");
		host.click("buttonSearch");
		assertEquals(1, rows(host));
		assertEquals("Ann Lee", ((CustomerInfo) ((ListView) host.find("listCustomer")).getItemAtPosition(1)).mName);
		// Edit and Next both need a selected row, so they show whether the pick made before the
		// search survived it.
		assertFalse(host.find("buttonEdit").isEnabled());
		assertFalse(host.find("buttonNext").isEnabled());

		// The name search matches "Kim" at the end of "Bob Kim", so name matching is not limited
		// to the start of the name.
		host.click("radioName");
		host.type("editName", "Kim");
		host.click("buttonSearch");
		assertEquals("Bob Kim", ((CustomerInfo) ((ListView) host.find("listCustomer")).getItemAtPosition(1)).mName);
		assertEquals(1, rows(host));
	}

	@Test
	public void formChecksSaveNothingAndEditKeepsTheRecord() {
		Host host = customers();
		host.click("buttonNew");
		// Each case holds name, phone, year, month and day, followed by text the error dialog must
		// contain. The year 99999999999 is larger than 2147483647, so it gets the same birthday
		// error as an empty month rather than the year range message.
		String[][] cases = {
				{"", "0123", "1985", "3", "7", host.top().getString(R.string.name_error)},
				{"Ann", "", "1985", "3", "7", host.top().getString(R.string.phone_error)},
				{"Ann", "0123", "1985", "", "7", host.top().getString(R.string.birthday_error)},
				{"Ann", "0123", "99999999999", "3", "7", host.top().getString(R.string.birthday_error)},
				{"Ann", "0123", "1849", "3", "7", "1850 < year < 2999"},
				{"Ann", "0123", "1985", "13", "7", "1 <= month <= 12"},
				{"Ann", "0123", "1985", "3", "32", "1 <= day <= 31"},
		};
		for (String[] c : cases) {
			String[] ids = {"editName", "editPhone", "editYear", "editMonth", "editDay"};
			// All five boxes are retyped for every case, so a value left from the case before
			// cannot hide or cause an error.
			for (int i = 0; i < ids.length; i++) host.type(ids[i], c[i]);
			host.click("buttonSave");
			assertEquals(CustomerInfo_Activity.class, host.top().getClass());
			// The dialog text is passed as the assertion message, so a failing case shows what the
			// dialog said.
			assertTrue(host.dialogText(), host.dialogText().contains(c[5]));
			// button1 has no app id and is found as android's id, the positive button of the
			// alert; clicking it closes the dialog before the next case.
			host.click("button1");
		}
		host.click("buttonCancel");
		// Zero rows after Cancel shows that none of the seven refused saves stored a customer.
		assertEquals(0, rows(host));

		host.newCustomer("Ann", "0123", "1985", "3", "7");
		host.pick("listCustomer", 1);
		host.click("buttonEdit");
		// trim drops the newline that Host.texts appends after each text.
		assertEquals("Ann", Host.texts(host.find("editName")).trim());
		assertEquals("3", Host.texts(host.find("editMonth")).trim());
		host.click("radioMale");
		host.type("editName", "Ann Park");
		host.click("buttonSave");
		// Still one row after saving shows the edit updated Ann's record instead of adding a new
		// one.
		assertEquals(1, rows(host));
		assertTrue(Host.texts(host.find("listCustomer")).contains("0123\nAnn Park\nM\n"));
	}

	@Test
	public void deleteAsksFirstAndRemovesTheCustomerWithItsResults() throws Exception {
		Host host = customers();
		host.newCustomer("Ann", "0123", "1985", "3", "7");
		host.newCustomer("Bob", "0456", "1970", "1", "1");
		TCS_DB db = new TCS_DB();
		db.open(Main_Activity.mDBFilePath);
		ResultData result = new ResultData(null);
		result.mCustID = 1;
		long resultId = db.insertResultData(result);
		result.mCustID = 2;
		long otherId = db.insertResultData(result);
		// The image goes in skin_image under the folder two levels above the database file, named
		// after Ann's result ID, so the test can check that the delete removes it.
		File image = new File(new File(Main_Activity.mDBFilePath).getParentFile().getParent(),
				"skin_image/" + resultId + "_texture.jpg");
		assertTrue(image.createNewFile());

		host.pick("listCustomer", 1);
		host.click("buttonDelete");
		assertTrue(host.dialogText().contains("Delete the customer Ann?"));
		// button2 declines, and both rows must remain.
		host.click("button2");
		assertEquals(2, rows(host));

		// Delete is clicked again with no new pick, so Ann stays selected after the declined
		// dialog.
		host.click("buttonDelete");
		host.click("button1");
		assertEquals(1, rows(host));
		assertEquals("Bob", ((CustomerInfo) ((ListView) host.find("listCustomer")).getItemAtPosition(1)).mName);
		// Only Ann's result and image go; Bob's result, with its own ID, is still found.
		assertEquals(0, db.searchResultById(resultId).getCount());
		assertEquals(1, db.searchResultById(otherId).getCount());
		assertFalse(image.exists());
		assertFalse(host.find("buttonDelete").isEnabled());
		// Bob, deleted while no one is selected, goes with his results
		db.deleteCustomer(2);
		// Calling TCS_DB.deleteCustomer directly also removes that customer's results.
		assertEquals(0, db.searchResultById(otherId).getCount());
		db.close();
	}

	@Test
	public void selectingSetsTheCustomerAndNextPassesTheNewestResult() {
		Host host = customers();
		host.newCustomer("Ann", "0123", "1985", "3", "7");
		TCS_DB db = new TCS_DB();
		db.open(Main_Activity.mDBFilePath);
		ResultData result = new ResultData(null);
		result.mCustID = 1;
		result.mTexture = 10;
		db.insertResultData(result);
		result.mTexture = 20;
		result.mSebum = 30;
		db.insertResultData(result);
		db.close();

		host.pick("listCustomer", 1);
		assertEquals(1, CustomerInfo.SEL_CUSTOMER_ID);
		int age = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 1985;
		// The age band uses only the birth year. For example, at age 40, 40 / 10 - 1 = 3, and min
		// caps the band at 5.
		assertEquals(Math.min(5, age / 10 - 1), CustomerInfo.SEL_CUSTOMER_AGE);
		assertTrue(CustomerInfo.SEL_CUSTOMER_FEMALE);
		assertEquals("0123/Ann", CustomerInfo.SEL_CUSTOMER_INFO);

		host.click("buttonNext");
		assertEquals(SelectCourse_Activity.class, host.top().getClass());
		Intent intent = host.top().getIntent();
		// The second, newer result is passed on: texture 20 at index 0 and sebum 30 at index 2.
		// The other five entries are -1, as those values were never set on the ResultData.
		assertArrayEquals(new int[] {20, -1, 30, -1, -1, -1, -1}, intent.getIntArrayExtra("PrevData"));
		assertTrue(intent.getStringExtra("PrevDataDate").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void insertNeedsNameBirthdayPhoneAndSex() {
		Host.offline();
		TCS_DB db = new TCS_DB();
		db.open(Main_Activity.mDBFilePath);
		String[] fields = {"mName", "mBirthday", "mPhone", "mSex"};
		for (String missing : fields) {
			CustomerInfo c = new CustomerInfo(null);
			for (String f : fields) {
				// ReflectionHelpers fills every field but one with "1", so each pass leaves out
				// exactly one required field.
				if (!f.equals(missing)) org.robolectric.util.ReflectionHelpers.setField(c, f, "1");
			}
			// The missing field's name is the assertion message, so a failure names the field that
			// was not checked.
			assertEquals(missing, -1, db.insertCustomer(c));
		}
		Cursor all = db.getAllCustomers();
		// No row is stored by any of the four refused inserts.
		assertEquals(0, all.getCount());
		all.close();
		db.close();
	}

	@Test
	public void courseStartsTheFullOrTheChosenMeasurements() {
		Host host = customers();
		host.newCustomer("Ann", "0123", "1985", "3", "7");
		host.pick("listCustomer", 1);
		host.click("buttonNext");
		// The first Next opens SelectCourse_Activity, and the second, with the default course,
		// starts Measure_Activity with all seven measurements checked.
		host.click("buttonNext");
		assertEquals(Measure_Activity.class, host.top().getClass());
		assertArrayEquals(new boolean[] {true, true, true, true, true, true, true},
				host.top().getIntent().getBooleanArrayExtra("CheckedMasurement"));
		host.click("buttonBack");

		host.click("radioSelect");
		// Next stays disabled until at least one measurement is checked.
		assertFalse(host.find("buttonNext").isEnabled());
		host.click("checkPigmentation");
		host.click("checkWrinkle");
		host.click("buttonNext");
		// Pigmentation is flag 1 and wrinkle flag 6, and the screen opens on pigmentation, the
		// lower of the two.
		assertArrayEquals(new boolean[] {false, true, false, false, false, false, true},
				host.top().getIntent().getBooleanArrayExtra("CheckedMasurement"));
		assertEquals(host.top().getString(R.string.pigmentation), Host.texts(host.find("textMeasure")).trim());
		host.click("buttonHome");
		assertEquals(Main_Activity.class, host.top().getClass());
	}

	@Test
	public void ageScreenGoesOnToTheCourse() {
		Host host = Host.offline();
		// The band is reset to 0 first, so the 3 asserted below can only come from the radio40
		// click.
		CustomerInfo.SEL_CUSTOMER_AGE = 0;
		host.start(SelectAge_Activity.class);
		host.click("radio40");
		host.click("buttonNext");
		assertEquals(SelectCourse_Activity.class, host.top().getClass());
		assertEquals(3, CustomerInfo.SEL_CUSTOMER_AGE);
	}

	@Test
	@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
	public void smallScreensLoadTheirOwnLayouts() {
		Host host = customers();
		// At mdpi one dp is one pixel, so the 600dp-high landscape screen gives a height of 600,
		// and the following steps check that each screen's layout for that size inflates.
		assertEquals(600, Resolution.height);
		host.newCustomer("Ann", "0123", "1985", "3", "7");
		host.pick("listCustomer", 1);
		host.click("buttonNext");
		host.click("buttonNext");
		assertEquals(Measure_Activity.class, host.top().getClass());
	}
}
