package com.renleza;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Shows the skin image saved by the measurement screen as a 3D surface that turns when dragged.
 * The loading dialog stays up until the renderer has built the mesh and posts message 1.
 */
public class Skin3D_Activity extends Activity {

	TouchSurfaceView mSurfaceView;
	ProgressDialog mProDlg;

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case 1: // mesh built
					// dismiss() throws IllegalArgumentException when the dialog's window is no
					// longer attached, so message 1 arriving after the screen has gone is ignored.
					if(mProDlg != null && mProDlg.isShowing()) {
						try {
							mProDlg.dismiss();
						}
						catch(IllegalArgumentException e) { //handle dialog already dismissed
						}
					}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate builds the window, or the title bar and
		// status bar stay.
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String strImagePath = intent.getStringExtra(Measure_Activity.IMAGE_PATH);
		boolean bKeratinMode = intent.getBooleanExtra(Measure_Activity.KERATIN_MODE, false);

		mSurfaceView = new TouchSurfaceView(this, handler, strImagePath, bKeratinMode);
		setContentView(mSurfaceView);

		mProDlg = new ProgressDialog(this);
		mProDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Back cannot close the spinner, so it stays up until the renderer posts message 1.
		mProDlg.setCancelable(false);
		mProDlg.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The surface view is told of resume and pause so that its drawing follows the screen's
		// lifecycle.
		mSurfaceView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSurfaceView.onPause();
	}
}
