package com.renleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {
	Host host;

	@After
	public void stop() throws InterruptedException {
		if (host != null) host.close();
	}

	/**
	 * The result is R.drawable.connect while linked and R.drawable.disconnect after the link is
	 * lost.
	 */
	private static int connectImage(Main_Activity main) {
		return shadowOf(main.mConnectState.getBackground()).getCreatedFromResId();
	}

	@Test
	public void startConnectsToTheSavedApAndPagesChangeThroughTheScope() throws Exception {
		host = Host.connected();
		Main_Activity main = (Main_Activity) host.top();
		assertEquals(R.drawable.connect, connectImage(main));
		assertTrue(MSSConnect.CONNECT);
		// Fifteen seconds of fake time pass with no dialog, so an idle link raises no alarm.
		host.idleFor(15000);
		assertEquals(null, host.dialogText());

		host.click("ButtonStart");
		// The page change waits for the scope's answer, so Main_Activity is still on top right
		// after the click.
		assertEquals(Main_Activity.class, host.top().getClass());
		assertTrue(host.await(() -> host.top() instanceof SelectCustomer_Activity, 5000));
		host.click("buttonHome");
		assertTrue(host.await(() -> host.top() == main, 5000));
		// a timeout that fires after its reply came in changes nothing
		host.service.new TimeOutTask().run();
		assertTrue(MSSConnect.CONNECT);

		host.device.destroyForcibly().waitFor();
		assertTrue(host.await(() -> connectImage(main) == R.drawable.disconnect, 5000));
		assertFalse(MSSConnect.CONNECT);
	}

	@Test
	public void wifiBroadcastsTakeTheReceiversThroughToTheConnect() throws Exception {
		host = new Host();
		host.startDevice();
		// The saved AP already has quotes, as getSSID returns it, and the check below shows the
		// configured network's SSID wraps it in one more pair of quotes.
		host.saveAp("\"MSS_AP\"");
		Main_Activity main = host.start(Main_Activity.class);
		host.idleFor(1000);
		assertFalse(MSSConnect.CONNECT);

		Context app = host.app;
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		host.settle();
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		assertEquals("\"\"MSS_AP\"\"", wm.getConfiguredNetworks().get(0).SSID);

		host.joinAp("MSS_AP");
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED)));
		host.idleFor(500);
		assertTrue(host.await(() -> connectImage(main) == R.drawable.connect, 5000));
		assertTrue(MSSConnect.CONNECT);
	}

	@Test
	public void aRequestWithNoAnswerLosesTheConnection() throws Exception {
		// Both service ports accept the connection but send nothing, so the app's first request
		// goes unanswered.
		try (ServerSocket images = new ServerSocket(MSS_Service.IMAGE_PORT);
				ServerSocket commands = new ServerSocket(MSS_Service.COMMAND_PORT)) {
			host = new Host();
			host.joinAp("MSS_AP");
			Main_Activity main = host.start(Main_Activity.class);
			try (Socket image = images.accept(); Socket command = commands.accept()) {
				assertTrue(host.await(() -> host.dialogText() != null
						&& host.dialogText().contains(main.getString(R.string.disconnected)), 5000));
				assertFalse(MSSConnect.CONNECT);
				assertEquals(R.drawable.disconnect, connectImage(main));
			}
		}
	}

	@Test
	public void systemKeepsTheApConnectsAndResets() throws Exception {
		host = Host.offline();
		host.startDevice();
		host.joinAp("MSS_AP");
		host.click("ButtonSystem");
		host.type("textAP", "\"MSS_AP\"");
		// The System screen is closed with finish rather than Back, and the AP typed into it must
		// still show when the screen opens again.
		host.top().finish();
		host.settle();
		host.click("ButtonSystem");
		assertEquals("\"MSS_AP\"", Host.texts(host.find("textAP")).trim());

		host.click("ButtonConnect");
		String connected = host.top().getString(R.string.connect_msg);
		assertTrue(host.await(() -> connected.equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertTrue(MSSConnect.CONNECT);

		int toasts = ShadowToast.shownToastCount();
		host.click("ButtonWifi");
		// Host records the Wi-Fi settings intent and resumes the System screen at once, which must
		// then show a new toast.
		assertEquals("android.settings.WIFI_SETTINGS", host.systemScreens.get(0).getAction());
		assertTrue(host.await(() -> ShadowToast.shownToastCount() > toasts, 5000));
		assertEquals("\"MSS_AP\"", Host.texts(host.find("textAP")).trim());
		// The link is closed before Reset, so the reset runs with no scope attached.
		host.close();

		TCS_DB db = new TCS_DB();
		db.open(Main_Activity.mDBFilePath);
		CustomerInfo ann = new CustomerInfo(null);
		ann.mName = ann.mBirthday = ann.mPhone = ann.mSex = "1";
		ResultData result = new ResultData(null);
		result.mCustID = (int) db.insertCustomer(ann);
		db.insertResultData(result);
		File image = new File(Environment.getExternalStorageDirectory(), "skin_image/1_texture.jpg");
		assertTrue(image.createNewFile());
		host.click("ButtonReset");
		// The image remains until the reset is confirmed with button1, which shows Reset asks
		// before deleting.
		assertTrue(image.exists());
		host.click("button1");
		assertEquals(0, db.getAllCustomers().getCount());
		assertEquals(0, db.getAllResult().getCount());
		assertFalse(image.exists());
		db.close();
	}
}
