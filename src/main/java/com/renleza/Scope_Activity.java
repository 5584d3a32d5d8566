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
	SkinView skin_img[] = new SkinView[2];

	MyRadioButton mBtnScreen1;
	MyRadioButton mBtnScreen2;

	int mViewIndex = 0;

	boolean live = false;

	int SCOPE1_W, SCOPE1_H, SCOPE1_P;
	int SCOPE2_W, SCOPE2_H, SCOPE2_P;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		super.onCreate(savedInstanceState);

		// Small screens use their own layout and single-view sizes; the two-view sizes are shared.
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
		mSkinImgPath = new String("skin_sample/skintexture.jpg");

		ImageButton btnExit = (ImageButton) findViewById(R.id.buttonExit);
		btnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePage((byte) 1);
			}
		});

		skin_img[0] = (SkinView) findViewById(R.id.SkinImage);
		skin_img[0].setFocus(true);
		skin_img[0].setLiveMode(true);
		skin_img[0].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping the focused view toggles between camera 1 and camera 2. Tapping the
				// other view moves focus to it and always asks for camera 1.
				if (mViewIndex == 0) {
					if (live) {
						setCamera((byte) 2);
					} else {
						setCamera((byte) 1);
					}
				} else {
					mViewIndex = 0;
					skin_img[0].setFocus(true);
					skin_img[1].setFocus(false);
					setCamera((byte) 1);
				}
			}
		});

		skin_img[1] = (SkinView) findViewById(R.id.SkinImage2);
		skin_img[1].setLiveMode(true);
		skin_img[1].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mViewIndex == 1) {
					if (live) {
						setCamera((byte) 2);
					} else {
						setCamera((byte) 1);
					}
				} else {
					mViewIndex = 1;
					skin_img[1].setFocus(true);
					skin_img[0].setFocus(false);
					setCamera((byte) 1);
				}
			}
		});

		// Without a link the first view shows a bundled sample image instead of a live feed.
		if (MSSConnect.CONNECT == false) {
			AssetManager am = getResources().getAssets();
			try {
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

				// Going back to one view hides the second. If it had focus, focus returns to the
				// first and live mode is turned off.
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

				skin_img[1].setVisibility(View.VISIBLE);
				skin_img[0].setLayoutParams(lp);
				skin_img[0].setPadding(p, p, p, p);
			}
		});

		// Live mode starts on both here and in the static flag shared through MSS_Service.
		MSS_Service.mLive = true;
		live = true;
	}

	private boolean pageChanged(byte pageId) {
		boolean retV = false;

		switch (pageId) {
		case 1:
			finish();
			retV = true;
			break;
		}
		return retV;
	}

	private void changePage(byte pageId) {
		if (MSSConnect.CONNECT && mMSSService != null) {
			try {
				mMSSService.sendReqSetPacket((byte) 4, pageId, null, (byte) 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			pageChanged(pageId);
		}
	}

	/**
	 * Sent as a type-3 request when linked; without a link the change is applied at once.
	 */
	private void setCamera(byte camId) {
		if (MSSConnect.CONNECT && mMSSService != null) {
			try {
				mMSSService.sendReqSetPacket((byte) 3, camId, null, (byte) 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			cameraChanged(camId);
		}
	}

	/**
	 * Camera 1 turns live mode on and, offline, reloads the sample stream into the focused view.
	 * Camera 2 turns it off.
	 */
	private void cameraChanged(byte camId) {
		switch (camId) {
		case 1:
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
		case 2:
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
		super.onPause();
		// The handler is detached before unbinding so the service stops posting to this paused
		// screen.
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

			byte[] packet = (byte[]) msg.obj;
			byte status = 0;
			byte pageId = 0;

			// Status and type stay 0 when no packet is attached, so cases 3 and 4 then match no
			// camera or page.
			if (packet != null) {
				status = packetProc.parsingStatus(packet);
				pageId = packetProc.parsingType(packet);
			}

			switch (msg.what) {
			case 3:
				cameraChanged(pageId);
				break;

			case 4:
				pageChanged(pageId);
				break;

			// Cases 8, 17 and default return early, so only camera and page changes reach the
			// acknowledgement below.
			case 8:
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

			case 17:
				// Frame-ready messages refresh only the focused view, and only while live.
				if (live) {
					SkinView view = skin_img[mViewIndex];
					view.updateImage();
				}
				return;

			default:
				return;
			}

			// acknowledge camera and page switch requests
			if (mMSSService != null && ((status == (byte) 0x01) || (status == (byte) 0x02))) {
				mMSSService.sendAckPacket(packet);
			}
		}
	};

	@Override
	public void onDestroy() {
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
		// Back follows the same path as the exit button, so with a link the screen closes only
		// after the reply.
		changePage((byte) 1);
	}
}
