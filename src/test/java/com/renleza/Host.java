package com.renleza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Plays Android's part for the app under Robolectric, for the launcher and the tests: it binds
 * MSS_Service as Android would, keeps the activity stack (starting what the app starts, handing
 * results back to the caller), stands in for Wi-Fi, and plays the GL thread of the 3D view with
 * a GL10 that only counts its calls.
 */
class Host {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The service is built here, and its binder is handed to the app's bindService, so the app and
	 * the tests share this instance.
	 */
	final MSS_Service service = Robolectric.setupService(MSS_Service.class);
	final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	/**
	 * Request codes of screens started for a result, kept until they finish so that the result can
	 * go back to the caller.
	 */
	final Map<Activity, Integer> requestCodes = new HashMap<>();
	/** GL calls made by render(), by method name, and the arguments of the last call of each. */
	final Map<String, Integer> glCalls = new TreeMap<>();
	final Map<String, Object[]> glArgs = new HashMap<>();
	Process device;
	final List<Intent> systemScreens = new ArrayList<>();

	Host() {
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MSS_Service.class), service.onBind(null));
	}

	/** The scope's stand-in, stubs/MssDevice.java, run with java on this machine until close(). */
	void startDevice() throws Exception {
		device = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djava.library.path=target/native", "-cp", "target/classes", "stubs/MssDevice.java")
				.redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(device.getInputStream())).readLine();
		if (line == null || !line.startsWith("MSS stand-in listening")) throw new AssertionError("device: " + line);
	}

	/** Main_Activity joined to the AP of the scope's stand-in and connected to it at start. */
	static Host connected() throws Exception {
		Host host = new Host();
		host.startDevice();
		host.joinAp("MSS_AP");
		Main_Activity main = host.start(Main_Activity.class);
		if (!host.await(() -> shadowOf(main.mConnectState.getBackground()).getCreatedFromResId() == R.drawable.connect, 5000)) {
			host.close();
			throw new AssertionError("not connected");
		}
		return host;
	}

	/** Closes the app's link to the scope, so that its threads end with the test, and stops the scope. */
	void close() throws InterruptedException {
		// The handler is cleared before the link closes, so nothing the closing link sends reaches
		// a screen.
		service.setHandler(null);
		service.close();
		if (device != null) device.destroyForcibly().waitFor();
	}

	/** Wi-Fi on and joined to ssid, saved as the AP in the form getSSID gives, as System_Activity saves it. */
	void joinAp(String ssid) {
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(wm).setConnectionInfo(info);
		wm.setWifiEnabled(true);
		// getSSID gives the name in double quotes, so the AP is saved with them.
		saveAp(info.getSSID());
	}

	void saveAp(String ap) {
		app.getSharedPreferences(Main_Activity.PREF_NAME, Context.MODE_PRIVATE).edit().putString("AP", ap).commit();
	}

	/** Main_Activity started with no saved AP, its connect-failure dialog closed. */
	static Host offline() {
		Host host = new Host();
		host.start(Main_Activity.class);
		// One second of looper time lets the AP search give up and show the connect-failure dialog
		// that button1 closes.
		host.idleFor(1000);
		host.click("button1");
		return host;
	}

	/** Adds a customer through New on the customer list, which must be on top. */
	void newCustomer(String name, String phone, String year, String month, String day) {
		click("buttonNew");
		type("editName", name);
		type("editPhone", phone);
		type("editYear", year);
		type("editMonth", month);
		type("editDay", day);
		click("buttonSave");
	}

	<T extends Activity> T start(Class<T> cls) {
		// setup() takes the screen through create, start and resume.
		stack.push(Robolectric.buildActivity(cls).setup());
		settle();
		return cls.cast(top());
	}

	Activity top() {
		return stack.isEmpty() ? null : stack.peek().get();
	}

	/** Runs the main looper until the app rests: started screens come up, finished ones go. */
	void settle() {
		// Each pass runs the looper, then brings up one started screen or removes one finishing
		// screen, until neither is left.
		while (!stack.isEmpty()) {
			ShadowLooper.idleMainLooper();
			Activity top = top();
			IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
			if (next != null) {
				ComponentName component = next.intent.getComponent();
				// An intent with no component is an implicit one, which no app screen handles.
				if (component == null) { // a system screen such as the Wi-Fi settings: the user comes back at once
					systemScreens.add(next.intent);
					// Paused and resumed at once, as a user coming straight back would cause.
					stack.peek().pause().resume();
					continue;
				}
				stack.peek().pause();
				Class<? extends Activity> cls;
				try {
					cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
				ActivityController<? extends Activity> started = Robolectric.buildActivity(cls, next.intent).setup();
				requestCodes.put(started.get(), next.requestCode);
				stack.push(started);
			} else if (top.isFinishing()) {
				ActivityController<? extends Activity> done = stack.pop();
				done.pause();
				Integer requestCode = requestCodes.remove(top);
				if (!stack.isEmpty()) {
					// Codes of -1 are plain starts, which get no result; results are handed over
					// before the caller resumes, as Android does.
					if (requestCode != null && requestCode >= 0) {
						// onActivityResult is protected, so it is called through reflection.
						ReflectionHelpers.callInstanceMethod(Activity.class, top(), "onActivityResult",
								ClassParameter.from(int.class, requestCode),
								ClassParameter.from(int.class, shadowOf(top).getResultCode()),
								ClassParameter.from(Intent.class, shadowOf(top).getResultIntent()));
					}
					stack.peek().resume();
				}
				// The finished screen stops and is destroyed only after the screen below has
				// resumed.
				done.stop().destroy();
			} else {
				return;
			}
		}
	}

	/** Lets real time pass for the app's threads and fake time for its handlers, until done holds. */
	boolean await(BooleanSupplier done, long millis) {
		// Real time bounds the wait. Each round moves the looper's fake clock 50 ms and sleeps 50
		// ms of real time for the app's own threads.
		long end = System.currentTimeMillis() + millis;
		while (true) {
			settle();
			if (done.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	void idleFor(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
		settle();
	}

	/** The view named id (an id of the app or of android) in the open dialog, else on the top screen. */
	View find(String id) {
		// The app's id is preferred; android ids such as button1 are used when the app has none by
		// that name.
		int res = app.getResources().getIdentifier(id, "id", app.getPackageName());
		int sys = app.getResources().getIdentifier(id, "id", "android");
		Dialog dialog = dialog(top());
		// The dialog is searched first, so its views win over views of the same id behind it.
		for (View root : new View[] {dialog == null ? null : dialog.getWindow().getDecorView(), top().getWindow().getDecorView()}) {
			View v = root == null ? null : root.findViewById(res != 0 ? res : sys);
			if (v != null) return v;
		}
		throw new AssertionError("no view " + id + " on " + top().getClass().getSimpleName());
	}

	/** Clicks the view, after the scope's answer to the last request. */
	void click(String id) {
		awaitReply();
		View v = find(id);
		// A disabled view fails the test instead of ignoring the click.
		if (!v.isEnabled()) throw new AssertionError(id + " is disabled");
		v.performClick();
		settle();
	}

	/** Connected, waits for the scope's answer to the last request, as MSS_Service drops a request while one is open. */
	void awaitReply() {
		// Waits up to 3 s while the service's timer is set or its write thread runs; offline there
		// is nothing to wait for.
		if (MSSConnect.CONNECT) await(() -> service.mTimer == null && !service.threadWrite.isAlive(), 3000);
	}

	/** Back pressed on the top screen, as Android does. */
	void back() {
		awaitReply();
		top().onBackPressed();
		settle();
	}

	/** A finger put down and lifted at the middle of the view. */
	void tap(String id) {
		View v = find(id);
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			// Coordinates are relative to the view; both events share one timestamp.
			v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, v.getWidth() / 2f, v.getHeight() / 2f, 0));
		}
		settle();
	}

	void type(String id, String text) {
		((TextView) find(id)).setText(text);
	}

	void pick(String id, int position) {
		AdapterView<?> list = (AdapterView<?>) find(id);
		// performItemClick needs a row view, so one is built from the adapter. Positions count the
		// header.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		settle();
	}

	/** The dialog that screen shows, if any. */
	static Dialog dialog(Activity screen) {
		// Only the latest dialog is checked. Its context is unwrapped because dialogs often hold a
		// wrapper around the screen.
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing()) return null;
		Context c = d.getContext();
		while (c instanceof ContextWrapper && c != screen) c = ((ContextWrapper) c).getBaseContext();
		return c == screen ? d : null;
	}

	String dialogText() {
		Dialog d = dialog(top());
		return d == null ? null : texts(d.getWindow().getDecorView());
	}

	/** The texts that a view and its children show, one a line. */
	static String texts(View v) {
		StringBuilder out = new StringBuilder();
		collect(v, out);
		return out.toString();
	}

	private static void collect(View v, StringBuilder out) {
		// Views that are GONE or INVISIBLE are skipped with their children, and so are empty
		// texts.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
		}
	}

	/** Plays the GL thread of the 3D screen: builds the mesh and draws a frame with a GL10 that counts its calls. */
	void render(Skin3D_Activity activity) {
		// The renderer sits in a private field of the surface view.
		SkinRenderer renderer = ReflectionHelpers.getField(activity.mSurfaceView, "mRenderer");
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
				(proxy, method, args) -> {
					glCalls.merge(method.getName(), 1, Integer::sum);
					glArgs.put(method.getName(), args);
					return null;
				});
		renderer.onSurfaceCreated(gl, null);
		// The view may not be laid out yet, so the height is kept at 1 or more.
		renderer.onSurfaceChanged(gl, activity.mSurfaceView.getWidth(), Math.max(1, activity.mSurfaceView.getHeight()));
		renderer.onDrawFrame(gl);
		settle();
	}

	/** Saves the top screen, with its open dialog drawn over the middle, as a PNG. */
	void savePng(String path) throws Exception {
		View root = top().getWindow().getDecorView();
		// createBitmap throws on a width or height of 0, so both are kept at 1 or more.
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		root.draw(canvas);
		Dialog d = dialog(top());
		if (d != null) {
			View dv = d.getWindow().getDecorView();
			// The dialog's window is drawn centred over the screen.
			canvas.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
			dv.draw(canvas);
		}
		try (FileOutputStream out = new FileOutputStream(path)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
