/*
 * Shows an age-selection screen. The checked radio button becomes an index in mAge, and Next
 * copies that index to CustomerInfo.SEL_CUSTOMER_AGE and starts SelectCourse_Activity for a
 * result. Back, Home and the back key all ask for the main page through changePage. When a service
 * connection exists, the request goes to MSS_Service as a page packet, and the screen closes only
 * when a main-page packet comes back through the handler. Otherwise pageChanged runs at once. The
 * service is bound in onResume and unbound in onPause, so the handler gets packets only while the
 * screen is in the foreground.
 */
package com.renleza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioGroup;

public class SelectAge_Activity extends Activity {
	/**
	 * Index of the checked age button, radio10 to 0 up to radio60 to 5; it stays 0 until another
	 * button is checked.
	 */
	int mAge = 0;
	/**
	 * Created only when MSSConnect.CONNECT is true; while it is null, onResume and onPause skip
	 * binding altogether.
	 */
	MSSServiceConnection mMSSConnection;
	/**
	 * Set in onServiceConnected and cleared on disconnect; while it is null, changePage handles
	 * page changes locally.
	 */
	MSS_Service mMSSService;

	/**
	 * Attached to the service in onServiceConnected and detached in onPause, so it runs on the UI
	 * thread only while bound.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case packetCommand.CATEGORY_PAGE:
				byte[] data = (byte[]) msg.obj;
				if (data != null) {
					byte status, type;
					status = packetProc.parsingStatus(data);
					type = packetProc.parsingType(data);
					// pageChanged runs first and may finish() the activity. The ack is sent only
					// for page types this screen handles, and only when the status is a request.
					if (mMSSService != null && pageChanged(type)) {
						if ((status == packetCommand.STATUS_GET_REQ)
								|| (status == packetCommand.STATUS_SET_REQ)) {
							mMSSService.sendAckPacket(data);
						}
					}
				}
				break;
			// A dropped socket only shows a dialog; the screen stays open.
			case packetCommand.SOCKET_ERROR:
				AlertDialog.Builder ad = new AlertDialog.Builder(
						SelectAge_Activity.this);
				ad.setTitle("Confirm");
				ad.setMessage("Disconnect");
				ad.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				ad.show();

				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_age);

		// Make radio group and instance variable
		RadioGroup radio = (RadioGroup) findViewById(R.id.radioAge);

		// select radio button action
		radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup radioGroup, int id) {
						switch (id) {
						case R.id.radio10:
							mAge = 0;
							break;

						case R.id.radio20:
							mAge = 1;
							break;

						case R.id.radio30:
							mAge = 2;
							break;

						case R.id.radio40:
							mAge = 3;
							break;

						case R.id.radio50:
							mAge = 4;
							break;

						case R.id.radio60:
							mAge = 5;
							break;

						default:
							break;

						}
					}
				});

		ImageButton btnNext = (ImageButton) findViewById(R.id.buttonNext);
		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Kept in a static field so the screens started from here can read the age without
				// an intent extra.
				CustomerInfo.SEL_CUSTOMER_AGE = mAge;
				Intent intent = new Intent(SelectAge_Activity.this,
						SelectCourse_Activity.class);
				// onActivityResult looks only at resultCode, so request code 0 is never checked.
				startActivityForResult(intent, 0);
			}
		});

		ImageButton btnBack = (ImageButton) findViewById(R.id.buttonBack);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				changePage(packetCommand.PAGE_MAIN);
			}
		});

		ImageButton btnHome = (ImageButton) findViewById(R.id.buttonHome);
		btnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				changePage(packetCommand.PAGE_MAIN);
			}
		});
		if (MSSConnect.CONNECT)
			mMSSConnection = new MSSServiceConnection();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mMSSConnection != null) {
			bindService(new Intent(this, MSS_Service.class), mMSSConnection,
					Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mMSSConnection != null) {
			if (mMSSService != null) {
				// The handler is detached before unbinding, so packets that arrive while paused do
				// not reach a screen that is going away.
				mMSSService.setHandler(null);
			}
			unbindService(mMSSConnection);
		}
	}

	private void changePage(byte screen) {
		// With a live service the change is only requested here; the screen reacts later, when the
		// service's page packet reaches the handler. A RemoteException is logged and the screen
		// stays.
		if (((MSSConnect.CONNECT) && (mMSSService != null))) {
			try {
				mMSSService.sendReqSetPacket(
						packetCommand.CATEGORY_PAGE, screen,
						null, (byte) 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			pageChanged(screen);
		}
	}

	/**
	 * Returns true only for the main page, after calling finish(). Any other page code is ignored and
	 * returns false.
	 */
	private boolean pageChanged(byte screen) {
		boolean ret = true;
		switch (screen) {

		case packetCommand.PAGE_MAIN:
			finish();
			break;
		default:
			ret = false;
			break;
		}
		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RES_HOME comes from a later screen's Home action. Finishing here passes the unwind further
		// back.
		if (resultCode == Result_Code.RES_HOME)
			finish();
	}

	@Override
	public void onBackPressed() {
		// The back key takes the same route as Back and Home, so the service is told about the
		// page change too.
		changePage(packetCommand.PAGE_MAIN);
	}

	class MSSServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast requires the service to return its local MSS_ServiceBinder from onBind.
			mMSSService = ((MSS_Service.MSS_ServiceBinder) service)
					.getService();
			if (mMSSService != null) {
				mMSSService.setHandler(handler);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mMSSService = null;
		}
	}

}
