/*
 * Shows up to four stored measurement results for the selected customer as dated toggle buttons
 * and graph series, and opens DataView_Activity with one measurement's values across those
 * results. In onCreate it opens TCS_DB, walks the customer's rows backward from the last, and
 * fills mResult, the buttons and mGraph, remapping modes 2 and 4 through an age-based band table.
 * The home button, and in view-data mode the back key, leave the screen. When the service link is
 * on and bound, leaving is only requested by packet, and the screen finishes once a CATEGORY_PAGE
 * message for the main page reaches handler. mTCSDB is opened in onCreate and onResume and closed
 * in onPause.
 */
package com.renleza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Intent extra keys under which the measure buttons pass a result count and parallel arrays of
 * dates, values and ids to DataView_Activity.
 */
public class Result_Activity extends Activity implements View.OnClickListener {

	public static final String RESULT_COUNT = "ResultCount";
	public static final String RESULT_DATE = "ResultDate";
	public static final String RESULT_DATA = "ResultData";
	public static final String RESULT_ID = "ResultID";

	TCS_DB mTCSDB = new TCS_DB();

	ResultData[] mResult;

	MyRadioButton[] mDataBtn;
	Button[] mMeasureBtn;
	ImageButton mHomeBtn;
	Graph mGraph;

	MSS_Service mMSSService;
	MSSServiceConnection mMSSConnection;

	boolean mViewDataMode;

	/**
	 * Rebuilds 0..99 from three bands set by the age table, with lo=[1] and hi=[0]: values above
	 * hi go to the bottom, values below lo go in the middle, and lo..hi goes to the top. With
	 * lo=30 and hi=60, 70 gives 10, 10 gives 50 and 45 gives 85. A value outside 0..99 gives 0.
	 */
	int convertBAC2CBA(int mode, int value, int age) {
		int lo = Age_Value.age_value[mode][age][1];
		int hi = Age_Value.age_value[mode][age][0];
		int retV = 0;

		if ((value >= 0) && (value < lo)) {
			retV = 100 - hi + value;
		} else if ((value >= lo) && (value <= hi)) {
			retV = 100 - (hi - lo) + (value - lo);
		} else if ((value > hi) && (value <= 99)) {
			retV = value - hi;
		}
		return retV;
	}

	/**
	 * Values below lo are kept. lo..hi is reversed so that lo becomes 100, and values above hi
	 * continue upward from lo. With lo=30 and hi=60, 10 gives 10, 45 gives 85 and 70 gives 40. A
	 * value outside 0..99 gives 0.
	 */
	int convertCAB2CBA(int mode, int value, int age) {
		int lo = Age_Value.age_value[mode][age][1];
		int hi = Age_Value.age_value[mode][age][0];
		int retV = 0;

		if ((value >= 0) && (value < lo)) {
			retV = value;
		} else if ((value >= lo) && (value <= hi)) {
			retV = 100 - (value - lo);
		} else if ((value > hi) && (value <= 99)) {
			retV = lo + (value - hi);
		}
		return retV;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		super.onCreate(savedInstanceState);
		if (Resolution.height <= 600) {
			setContentView(R.layout.result_600);
		} else {
			setContentView(R.layout.result);
		}

		TextView title;
		TextView customer = (TextView) findViewById(R.id.customer);
		customer.setText(CustomerInfo.SEL_CUSTOMER_INFO);

		// The query below runs before onResume, so the database must already be open here.
		mTCSDB.open(Main_Activity.mDBFilePath);

		// Seven buttons are assigned below, so measure_count must be at least 7. A button's index
		// is the mode passed to getValue, setValue and DataView_Activity.
		mMeasureBtn = new Button[MeasureInfo.measure_count];

		mMeasureBtn[0] = (Button) findViewById(R.id.buttonTexture);
		mMeasureBtn[1] = (Button) findViewById(R.id.buttonPigmentation);
		mMeasureBtn[2] = (Button) findViewById(R.id.buttonSebum);
		mMeasureBtn[3] = (Button) findViewById(R.id.buttonSkinTone);
		mMeasureBtn[4] = (Button) findViewById(R.id.buttonKeratin);
		mMeasureBtn[5] = (Button) findViewById(R.id.buttonPores);
		mMeasureBtn[6] = (Button) findViewById(R.id.buttonWrinkle);

		for (int i = 0; i < mMeasureBtn.length; i++) {
			mMeasureBtn[i].setOnClickListener(this);
		}
		mGraph = (Graph) findViewById(R.id.graph);
		// Series 0 starts visible, matching mDataBtn[0] being selected at the end of onCreate.
		mGraph.showData(true, 0);
		mDataBtn = new MyRadioButton[4];
		mDataBtn[0] = (MyRadioButton) findViewById(R.id.buttonData1);
		mDataBtn[1] = (MyRadioButton) findViewById(R.id.buttonData2);
		mDataBtn[2] = (MyRadioButton) findViewById(R.id.buttonData3);
		mDataBtn[3] = (MyRadioButton) findViewById(R.id.buttonData4);
		// A negative customer id skips loading, so mResult stays empty.
		mResult = new ResultData[4];
		if (CustomerInfo.SEL_CUSTOMER_ID >= 0) {
			// Rows are read from the last one backward, so slot 0 holds the cursor's last row.
			Cursor cur = mTCSDB.searchResultByCustId(CustomerInfo.SEL_CUSTOMER_ID);
			if (cur.moveToLast()) {
				for (int i = 0; i < 4; i++) {
					mResult[i] = new ResultData(cur);
					String strDate = TCS_DB.formDate(mResult[i].mMeasureDate);
					mDataBtn[i].setText(strDate);
					mDataBtn[i].setVisibility(View.VISIBLE);
					mDataBtn[i].setOnClickListener(this);

					int value;
					for (int mode = 0; mode < mMeasureBtn.length; mode++) {
						value = mResult[i].getValue(mode);
						// Negative values skip the conversion and reach the graph unchanged.
						if (value >= 0) {
							if (mode == 2) {
								value = convertBAC2CBA(mode, value, CustomerInfo.SEL_CUSTOMER_AGE);
							} else if (mode == 4) {
								value = convertCAB2CBA(mode, value, CustomerInfo.SEL_CUSTOMER_AGE);
							}
						}
						mGraph.setValue(i, mode, value);
					}
					// With fewer than four rows, the remaining slots stay null and their buttons
					// get no date or listener.
					if (cur.moveToPrevious() == false) {
						break;
					}
				}
			} else {
				// No stored results for this customer closes the screen with NO_DATA.
				setResult(SelectCustomer_Activity.NO_DATA);
				finish();
			}
			cur.close();
		}

		title = (TextView) findViewById(R.id.title);
		Intent intent = getIntent();
		// The caller picks the mode through this extra, and a missing extra means result mode.
		mViewDataMode = intent.getBooleanExtra(SelectCustomer_Activity.VIEW_DATA_MODE, false);

		mHomeBtn = (ImageButton) findViewById(R.id.buttonHome);
		mHomeBtn.setOnClickListener(this);

		if (mViewDataMode == true) {
			title.setText(getResources().getString(R.string.data_history));
			mHomeBtn.setImageResource(R.xml.exit_selector);
		} else {
			title.setText(getResources().getString(R.string.result));

			// The service is bound only in result mode with the link on. In view-data mode
			// mMSSService stays null, so changePage always finishes locally.
			if (MSSConnect.CONNECT == true) {
				mMSSConnection = new MSSServiceConnection();
			}
		}
		
		mDataBtn[0].setSelected(true);
	}

	@Override
	public void onClick(View v) {
		if (v == mHomeBtn) {
			changePage(packetCommand.PAGE_MAIN);
		} else {
			// A data button toggles whether its series is shown in the graph.
			for (int i = 0; i < mDataBtn.length; i++) {
				if (mDataBtn[i] == v) {
					mDataBtn[i].toggleSelect();
					mGraph.showData(mDataBtn[i].isSelected(), i);
					return;
				}
			}
			for (int i = 0; i < mMeasureBtn.length; i++) {
				if (mMeasureBtn[i] == v) {
					Intent intent = new Intent(this, DataView_Activity.class);
					intent.putExtra(Extra_Name.MODE, i);
					// Slots with no result keep -1 values, -1 ids and null dates.
					int val[] = {-1, -1, -1, -1};
					int id[] = {-1, -1, -1, -1};
					String date[] = new String[4];

					int cnt;
					// Copying stops at the first null slot, so cnt is the number of loaded
					// results. The values copied are the stored ones, without the mode 2 and 4
					// remapping used for the graph.
					for (cnt = 0; cnt < 4; cnt++) {
						if (mResult[cnt] == null) break;
						val[cnt] = mResult[cnt].getValue(i);
						id[cnt] = mResult[cnt].mId;
						date[cnt] = mResult[cnt].mMeasureDate;
					}
					intent.putExtra(RESULT_COUNT, cnt);
					intent.putExtra(RESULT_DATE, date);					
					intent.putExtra(RESULT_DATA, val);
					intent.putExtra(RESULT_ID, id);
					startActivity(intent);
					break;
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mTCSDB.open(Main_Activity.mDBFilePath);

		if (mMSSConnection != null) {
			bindService(new Intent(this, MSS_Service.class), mMSSConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mTCSDB.close();
		if (mMSSConnection != null) {
			if (mMSSService != null) {
				mMSSService.setHandler(null);
			}
			unbindService(mMSSConnection);
		}
	}

	private void changePage(byte pageId) {
		// When linked, only a page request is sent. The screen switches only if a CATEGORY_PAGE
		// message later reaches handler and is passed to pageChanged.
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
	 * Only the main page is handled, and true is returned only when the screen finished.
	 */
	private boolean pageChanged(byte pageId) {
		boolean retV = false;

		switch (pageId) {
		case packetCommand.PAGE_MAIN:
			if (mViewDataMode == false) {
				// Only in result mode does the caller get RES_HOME together with the intent this
				// screen was started with.
				setResult(Result_Code.RES_HOME, getIntent());
			}
			finish();
			retV = true;
			break;
		}
		return retV;
	}

	@Override
	public void onBackPressed() {
		// In result mode the back key is swallowed, so the screen can only be left through the
		// home button or a page message.
		if (mViewDataMode == true) {
			super.onBackPressed();
		}
	}

	class MSSServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to MSS_Service's local binder, so this works only for a service
			// bound in the same process.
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

	/**
	 * Receives page-change and socket-error messages from the service once setHandler has
	 * registered it. onPause unregisters it.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			byte status;
			byte[] packet;

			switch (msg.what) {
			case packetCommand.CATEGORY_PAGE:
				status = 0;
				packet = (byte[]) msg.obj;
				if (packet != null) {
					status = packetProc.parsingStatus(packet);
					byte pageID = packetProc.parsingType(packet);
					if (mMSSService != null) {
						// The acknowledgement is sent only when the page was handled and the
						// status byte is a request.
						if (pageChanged(pageID) == true) {
							// acknowledge the handled page switch
							if ((status == packetCommand.STATUS_GET_REQ) || (status == packetCommand.STATUS_SET_REQ)) {
								mMSSService.sendAckPacket(packet);
							}
						}
					}
				}
				break;

			case packetCommand.SOCKET_ERROR:
				AlertDialog.Builder ad = new AlertDialog.Builder(Result_Activity.this);
				Resources res = getResources();
				ad.setTitle(res.getString(R.string.confirm));
				ad.setMessage("Disconnect");
				ad.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				ad.show();
				break;
			}
		}
	};
}
