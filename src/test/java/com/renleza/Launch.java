package com.renleza;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric (see README): Main_Activity, with the host's part played by
 * Host. Properties: ap (an access point that Wi-Fi has joined and the app has saved), steps (what
 * a user does, comma-separated: an id to click, id=text to type, id:N to pick row N of a list,
 * wait:MS to let time pass, back to press Back, tap:ID to touch a view). Prints each screen and its
 * dialog, and saves the last as target/screen.png, or says that the app closed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		Host host = new Host();
		String ap = System.getProperty("ap", "");
		if (!ap.isEmpty()) host.joinAp(ap);
		host.start(Main_Activity.class);
		// The condition never holds, so this always lets 1.5 s pass for the start-up search.
		host.await(() -> false, 1500);
		show(host, "start");
		for (String step : System.getProperty("steps", "").split(",")) {
			step = step.trim();
			if (step.isEmpty()) continue;
			// Back, tap: and wait: are matched before the generic rules, or tap:ID would be read
			// as a pick. = comes before :, so typed text may contain a colon.
			if (step.equals("back")) {
				host.back();
			} else if (step.startsWith("tap:")) {
				host.tap(step.substring(4));
			} else if (step.startsWith("wait:")) {
				host.await(() -> false, Long.parseLong(step.substring(5)));
			} else if (step.contains("=")) {
				host.type(step.substring(0, step.indexOf('=')), step.substring(step.indexOf('=') + 1));
			} else if (step.contains(":")) {
				host.pick(step.substring(0, step.indexOf(':')), Integer.parseInt(step.substring(step.indexOf(':') + 1)));
			} else {
				host.click(step);
			}
			// Connected steps get 700 ms for the scope's reply; offline steps get 100 ms.
			host.await(() -> false, MSSConnect.CONNECT ? 700 : 100);
			if (host.top() == null) {
				System.out.println("== " + step + " -> the app closed");
				return;
			}
			// The 3D screen is rendered once, the first time it is on top.
			if (host.top() instanceof Skin3D_Activity && host.glCalls.isEmpty()) host.render((Skin3D_Activity) host.top());
			show(host, step);
		}
		host.savePng("target/screen.png");
		System.out.println("saved target/screen.png");
	}

	private static void show(Host host, String step) {
		View root = host.top().getWindow().getDecorView();
		System.out.println("== " + step + " -> " + host.top().getClass().getSimpleName()
				+ (MSSConnect.CONNECT ? " (connected)" : " (offline)"));
		System.out.print(Host.texts(root));
		if (!host.glCalls.isEmpty()) System.out.println("[GL calls] " + host.glCalls);
		String dialog = host.dialogText();
		if (dialog != null) System.out.print("[dialog]\n" + dialog);
	}
}
