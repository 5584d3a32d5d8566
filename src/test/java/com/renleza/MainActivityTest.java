/*
 * Tests the main screen as it starts offline and opens its screens, and how the waits for an AP
 * end. Fake time on the main looper moves the connect dialogs on.
 */
package com.renleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsOfflineReportsNoApAndOpensEachScreen() {
		Host host = new Host();
		Main_Activity main = host.start(Main_Activity.class);
		// Besides the version label, the database file must already exist and hold data as soon as
		// the screen starts.
		assertEquals("ver.1.2.5", ((TextView) main.findViewById(R.id.textVersion)).getText().toString());
		assertTrue(new File(Main_Activity.mDBFilePath).length() > 0);
		assertTrue(host.dialogText().contains(main.getString(R.string.search_msg)));

		host.idleFor(1000);
		// With no AP saved, one second of fake time replaces the search dialog with the
		// connect-failure dialog.
		assertTrue(host.dialogText().contains(main.getString(R.string.connect_fail_msg)));
		host.click("button1");

		String[] buttons = {"ButtonStart", "ButtonScope", "ButtonSystem"};
		Class<?>[] screens = {SelectCustomer_Activity.class, Scope_Activity.class, System_Activity.class};
		for (int i = 0; i < buttons.length; i++) {
			host.click(buttons[i]);
			Activity screen = host.top();
			assertEquals(screens[i], screen.getClass());
			// Each screen is closed with finish, and settle pops it off the stack so Main_Activity
			// is back on top.
			screen.finish();
			host.settle();
			assertEquals(main, host.top());
		}
		host.click("ButtonExit");
		assertTrue(main.isFinishing());
	}

	@Test
	public void aWaitForTheApEndsWhenCancelledOrLeft() {
		// cancelled before the service is bound
		Robolectric.buildActivity(Main_Activity.class).create().get().mProDlg.cancel();
		System_Activity system = Robolectric.buildActivity(System_Activity.class).create().get();
		system.findViewById(R.id.ButtonConnect).performClick();
		system.mProDlg.cancel();
		ShadowLooper.idleMainLooper();

		// left while the saved AP and the one typed on System are still awaited
		Host host = new Host();
		host.saveAp("\"MSS_AP\"");
		host.start(Main_Activity.class);
		host.click("ButtonSystem");
		host.click("ButtonConnect");
		Dialog waiting = ShadowAlertDialog.getLatestAlertDialog();
		host.back();
		host.click("ButtonExit");
		// After Exit no receiver is left registered, and fifteen more seconds of fake time bring
		// up no newer alert than the one already waiting.
		assertTrue(shadowOf(host.app).getRegisteredReceivers().isEmpty());
		host.idleFor(15000);
		assertSame(waiting, ShadowAlertDialog.getLatestAlertDialog());
	}
}
