/*
 * Shows skin images in one or two SkinViews and switches the focused view between live and frozen.
 * Without the service link, a sample image from assets is loaded into the views. With the link,
 * the screen binds MSS_Service and sends camera and page requests as packets. The changes are
 * applied when matching messages reach handler, which also refreshes the focused view on
 * UPDATE_IMAGE and acknowledges request packets. mViewIndex, live and the static MSS_Service.mLive
 * make up the shared state: live and mLive are set together, and mViewIndex picks the view that
 * taps and image updates act on.
 */
package com.renleza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;

public class Scope_Activity extends Activity {

	InputStream mTestImageIS;

	MSS_Service mMSSService;
	MSSServiceConnection mMSSConnection;

	String mSkinImgPath;
	/**
	 * Index 1 is shown only in the two-screen layout.
	 */
	SkinView skin_img[] = new SkinView[2];

	MyRadioButton mBtnScreen1;
	MyRadioButton mBtnScreen2;

	/**
	 * Index of the focused view, the one that camera changes and UPDATE_IMAGE refresh.
	 */
	int mViewIndex = 0;

	boolean live = false;

	/**
	 * Width, height and padding of view 0 in the one-screen (1) and two-screen (2) layouts. Only
	 * the one-screen set depends on the screen height.
	 */
	int SCOPE1_W, SCOPE1_H, SCOPE1_P;
	int SCOPE2_W, SCOPE2_H, SCOPE2_P;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		super.onCreate(savedInstanceState);

		if (Resolution.height <= 600) {
			setContentView(R.layout.scope_600);
			SCOPE1_W = (getResources().getInteger(R.integer.scope1_w_600));
			SCOPE1_H = (getResources().getInteger(R.integer.scope1_h_600));
			SCOPE1_P = (getResources().getInteger(R.integer.scope1_p_600));
		} else {
			setContentView(R.layout.scope);
			SCOPE1_W = (getResources().getInteger(R.integer.scope1_w));
			SCOPE1_H = (getResources().getInteger(R.integer.scope1_h));
			SCOPE1_P = (getResources().getInteger(R.integer.scope1_p));
		}

		SCOPE2_W = (getResources().getInteger(R.integer.scope2_w));
		SCOPE2_H = (getResources().getInteger(R.integer.scope2_h));
		SCOPE2_P = (getResources().getInteger(R.integer.scope2_p));
		// Asset path used only when the link is off.
		mSkinImgPath = "skin_sample/skintexture.jpg";

		ImageButton btnExit = (ImageButton) findViewById(R.id.buttonExit);
		btnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePage(packetCommand.PAGE_MAIN);
			}
		});

		skin_img[0] = (SkinView) findViewById(R.id.SkinImage);
		// View 0 starts focused, matching mViewIndex = 0.
		skin_img[0].setFocus(true);
		skin_img[0].setLiveMode(true);
		skin_img[0].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping the focused view toggles between live and freeze. Tapping the
				// other view moves focus to it and always asks for live.
				if (mViewIndex == 0) {
					if (live) {
						setCamera(packetCommand.CAMERA_FREEZE);
					} else {
						setCamera(packetCommand.CAMERA_LIVE);
					}
				} else {
					mViewIndex = 0;
					skin_img[0].setFocus(true);
					skin_img[1].setFocus(false);
					setCamera(packetCommand.CAMERA_LIVE);
				}
			}
		});

		skin_img[1] = (SkinView) findViewById(R.id.SkinImage2);
		skin_img[1].setLiveMode(true);
		skin_img[1].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mViewIndex == 1) {
					if (live) {
						setCamera(packetCommand.CAMERA_FREEZE);
					} else {
						setCamera(packetCommand.CAMERA_LIVE);
					}
				} else {
					mViewIndex = 1;
					skin_img[1].setFocus(true);
					skin_img[0].setFocus(false);
					setCamera(packetCommand.CAMERA_LIVE);
				}
			}
		});

		if (MSSConnect.CONNECT == false) {
			AssetManager am = getResources().getAssets();
			try {
				// The stream is kept in a field so cameraChanged can reuse it, and onDestroy
				// closes it.
				mTestImageIS = am.open(mSkinImgPath);
				skin_img[0].setImageFile(mTestImageIS);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			mMSSConnection = new MSSServiceConnection();
		}

		mBtnScreen1 = (MyRadioButton) findViewById(R.id.btn1Screen);
		mBtnScreen1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBtnScreen1.setSelected(true);
				mBtnScreen2.setSelected(false);

				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) skin_img[0].getLayoutParams();
				lp.width = SCOPE1_W;
				lp.height = SCOPE1_H;
				int p = SCOPE1_P;

				// If view 1 had focus, focus returns to view 0 and live is switched off directly,
				// without a camera request.
				skin_img[1].setVisibility(View.GONE);
				if (mViewIndex == 1) {
					mViewIndex = 0;
					MSS_Service.mLive = false;
					live = false;
				}
				skin_img[0].setFocus(true);
				skin_img[0].setLayoutParams(lp);
				skin_img[0].setPadding(p, p, p, p);
			}
		});
		mBtnScreen1.setSelected(true);

		mBtnScreen2 = (MyRadioButton) findViewById(R.id.btn2Screen);
		mBtnScreen2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBtnScreen1.setSelected(false);
				mBtnScreen2.setSelected(true);

				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) skin_img[0].getLayoutParams();
				lp.width = SCOPE2_W;
				lp.height = SCOPE2_H;
				int p = SCOPE2_P;

				// Focus is not changed here, so view 0 keeps focus until view 1 is tapped.
				skin_img[1].setVisibility(View.VISIBLE);
				skin_img[0].setLayoutParams(lp);
				skin_img[0].setPadding(p, p, p, p);
			}
		});

		// Live mode is on from the start, so the first tap on the focused view requests a freeze.
		MSS_Service.mLive = true;
		live = true;
	}

	/**
	 * Only PAGE_MAIN is handled: the screen finishes with no result set. Other ids return false.
	 */
	private boolean pageChanged(byte pageId) {
		boolean retV = false;

		switch (pageId) {
		case packetCommand.PAGE_MAIN:
			finish();
			retV = true;
			break;
		}
		return retV;
	}

	/**
	 * When linked, finishing waits for the page message to come back through handler. Otherwise
	 * the change is applied at once.
	 */
	private void changePage(byte pageId) {
		if (MSSConnect.CONNECT && mMSSService != null) {
			try {
				mMSSService.sendReqSetPacket(packetCommand.CATEGORY_PAGE, pageId, null, (byte) 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			pageChanged(pageId);
		}
	}

	/**
	 * Sent as a CATEGORY_CAMERA request when linked; without a link the change is applied at once.
	 */
	private void setCamera(byte camId) {
		if (MSSConnect.CONNECT && mMSSService != null) {
			try {
				mMSSService.sendReqSetPacket(packetCommand.CATEGORY_CAMERA, camId, null, (byte) 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			cameraChanged(camId);
		}
	}

	/**
	 * CAMERA_LIVE turns live mode on and, offline, reloads the sample stream into the focused view.
	 * CAMERA_FREEZE turns it off.
	 */
	private void cameraChanged(byte camId) {
		switch (camId) {
		case packetCommand.CAMERA_LIVE:
			MSS_Service.mLive = true;
			live = true;
			if (MSSConnect.CONNECT == false) {
				if (mTestImageIS != null) {
					// The same InputStream is passed again each time, so it is rewound first.
					try {
						mTestImageIS.reset();
					} catch (IOException e) {
						e.printStackTrace();
					}
					skin_img[mViewIndex].setImageFile(mTestImageIS);
				}
			}
			break;
		case packetCommand.CAMERA_FREEZE:
			MSS_Service.mLive = false;
			live = false;
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mMSSConnection != null) {
			bindService(new Intent(this, MSS_Service.class), mMSSConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onPause() {
		// The handler is detached before unbinding and attached again in onServiceConnected after
		// onResume binds.
		super.onPause();
		if (mMSSConnection != null) {
			if (mMSSService != null) {
				mMSSService.setHandler(null);
			}
			unbindService(mMSSConnection);
		}
	}

	class MSSServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			MSS_Service.MSS_ServiceBinder binder = (MSS_Service.MSS_ServiceBinder) service;
			mMSSService = binder.getService();
			if (mMSSService != null) {
				mMSSService.setHandler(handler);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mMSSService = null;
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// The packet is read before the switch because both the camera and page cases, and the
			// acknowledgement, use it.
			byte[] packet = (byte[]) msg.obj;
			byte status = 0;
			byte pageId = 0;

			// Status and type stay 0 when no packet is attached, so camera and page cases then match no
			// camera or page.
			if (packet != null) {
				status = packetProc.parsingStatus(packet);
				pageId = packetProc.parsingType(packet);
			}

			switch (msg.what) {
			case packetCommand.CATEGORY_CAMERA:
				// For camera packets the parsed type field carries the camera id.
				cameraChanged(pageId);
				break;

			case packetCommand.CATEGORY_PAGE:
				pageChanged(pageId);
				break;

			// SOCKET_ERROR, UPDATE_IMAGE and default return early, so only camera and page changes reach the
			// acknowledgement below.
			case packetCommand.SOCKET_ERROR:
				AlertDialog.Builder ad = new AlertDialog.Builder(Scope_Activity.this);
				Resources res = getResources();
				ad.setTitle("");
				ad.setMessage(res.getString(R.string.disconnected));
				ad.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				ad.show();
				return;

			case packetCommand.UPDATE_IMAGE:
				// While frozen the update is ignored, so the focused view keeps its current image.
				if (live) {
					SkinView view = skin_img[mViewIndex];
					view.updateImage();
				}
				return;

			default:
				return;
			}

			// acknowledge camera and page switch requests
			if (mMSSService != null && ((status == packetCommand.STATUS_GET_REQ) || (status == packetCommand.STATUS_SET_REQ))) {
				mMSSService.sendAckPacket(packet);
			}
		}
	};

	@Override
	public void onDestroy() {
		// Both views are released even if only one was ever shown.
		skin_img[0].release();
		skin_img[1].release();
		if (mTestImageIS != null) {
			try {
				mTestImageIS.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The back key goes through the same path as the exit button, so when linked it also waits
		// for the page message.
		changePage(packetCommand.PAGE_MAIN);
	}
}
