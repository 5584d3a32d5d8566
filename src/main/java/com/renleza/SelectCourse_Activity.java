/*
 * Shows a course-selection screen. The user picks either the full course or a subset of seven
 * measurement toggles (MyRadioButton), and Next then asks for a measurement page. That request
 * goes through MSS_Service when it is bound and comes back through the handler; otherwise
 * pageChanged runs directly. Every measurement page takes the same branch: it builds a boolean
 * array of the chosen measurements and starts Measure_Activity with it. Home sends RES_HOME to the
 * caller, and a RES_HOME received from a later screen is passed back the same way. Binding follows
 * the onResume/onPause pattern, with the handler attached only while the service is connected.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class SelectCourse_Activity extends Activity implements View.OnClickListener {
    /**
     * True means every measurement runs whatever the toggles show; in that mode Next is always
     * enabled.
     */
    boolean mFullCourse;
    MSSServiceConnection mMSSConnection;
    MSS_Service mMSSService;

    /**
     * Intent extra key for the boolean[] of chosen measurements, indexed in the order cbtnMeasure
     * is filled.
     */
    public static final String CHECKED_MASUREMENT = "CheckedMasurement";
    /**
     * Index i here also gives page PAGE_TEXTURE + i in the Next handler, so the fill order in
     * onCreate sets both the flag order and the starting page.
     */
    MyRadioButton[] cbtnMeasure = new MyRadioButton[MeasureInfo.measure_count]; // checkbox
    // button
    MyRadioButton btnFull, btnSelect;
    ImageButton mNextBtn;

    /**
     * Receives service packets only between onServiceConnected and onPause.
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
		    if (mMSSService != null && pageChanged(type)) {
			if ((status == packetCommand.STATUS_GET_REQ)
				|| (status == packetCommand.STATUS_SET_REQ)) {
			    mMSSService.sendAckPacket(data);
			}
		    }
		}
		break;
	    case packetCommand.SOCKET_ERROR:
		AlertDialog.Builder ad = new AlertDialog.Builder(
			SelectCourse_Activity.this);
		Resources res = getResources();
		ad.setTitle(res.getString(R.string.confirm));
		ad.setMessage("Disconnect");
		ad.setPositiveButton(res.getString(R.string.ok),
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
	// Both branches are followed by lookups of the same view ids, so each layout has to define
	// them.
	if (Resolution.height <= 600)
	    setContentView(R.layout.select_course_600);
	else
	    setContentView(R.layout.select_course);

	TextView customer = (TextView) findViewById(R.id.customer);
	customer.setText(CustomerInfo.SEL_CUSTOMER_INFO);

	cbtnMeasure[0] = (MyRadioButton) findViewById(R.id.checkTexture);
	cbtnMeasure[1] = (MyRadioButton) findViewById(R.id.checkPigmentation);
	cbtnMeasure[2] = (MyRadioButton) findViewById(R.id.checkSebum);
	cbtnMeasure[3] = (MyRadioButton) findViewById(R.id.checkSkinTone);
	cbtnMeasure[4] = (MyRadioButton) findViewById(R.id.checkKeratin);
	cbtnMeasure[5] = (MyRadioButton) findViewById(R.id.checkPore);
	cbtnMeasure[6] = (MyRadioButton) findViewById(R.id.checkWrinkle);

	// The toggles start disabled because the full course is the default, and this activity's
	// onClick handles their clicks.
	for (int i = 0; i < cbtnMeasure.length; i++) {
	    cbtnMeasure[i].setEnabled(false);
	    cbtnMeasure[i].setOnClickListener(this);
	}

	// 풀코스를 기본으로 한다.
	mFullCourse = true;
	btnFull = (MyRadioButton) findViewById(R.id.radioFull);
	btnFull.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View arg0) {
		// Full mode disables the toggles but keeps their selected states, so switching back to
		// Select restores the earlier choice.
		btnSelect.setSelected(false);
		btnFull.setSelected(true);
		mNextBtn.setEnabled(true);
		mFullCourse = true;

		for (int i = 0; i < cbtnMeasure.length; i++) {
		    cbtnMeasure[i].setEnabled(false);
		}
	    }
	});
	btnFull.setSelected(true);

	btnSelect = (MyRadioButton) findViewById(R.id.radioSelect);
	btnSelect.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View arg0) {
		// Entering Select mode enables Next only if some toggle is already selected; with none
		// selected, Next stays disabled until one is tapped.
		boolean isSelected = false;
		btnFull.setSelected(false);
		btnSelect.setSelected(true);
		mFullCourse = false;
		for (int i = 0; i < cbtnMeasure.length; i++) {
		    cbtnMeasure[i].setEnabled(true);
		    if (cbtnMeasure[i].isSelected())
			isSelected = true;
		}
		mNextBtn.setEnabled(isSelected);
	    }
	});

	mNextBtn = (ImageButton) findViewById(R.id.buttonNext);
	mNextBtn.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View arg0) {
		// Example: in Select mode with only Sebum (index 2) selected, the loop stops at i = 2 and
		// page PAGE_TEXTURE + 2 is requested. The full course always asks for PAGE_TEXTURE.
		int screen = 0;
		if (mFullCourse == true) {
		    screen = 0;
		} else {
		    // first selected measurement; the array length if none is selected
		    int i;
		    for (i = 0; i < cbtnMeasure.length; i++) {
			if (cbtnMeasure[i].isSelected()) {
			    break;
			}
		    }
		    screen = i;
		}
		changePage((byte) (screen + packetCommand.PAGE_TEXTURE));
	    }
	});

	ImageButton btnBack = (ImageButton) findViewById(R.id.buttonBack);
	// Back finishes without calling setResult, unlike the Home path, which sets RES_HOME.
	btnBack.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		finish();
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
	// The handler is cleared before unbinding, so a paused screen gets no packets.
	if (mMSSConnection != null) {
	    if (mMSSService != null) {
		mMSSService.setHandler(null);
	    }
	    unbindService(mMSSConnection);
	}
    }

    private void changePage(byte screen) {
	// With a live service only a request is sent, and the actual page change waits for the
	// service's packet to reach the handler. A RemoteException is logged and nothing changes.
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

    private boolean pageChanged(byte screen) {
	boolean ret = true;
	switch (screen) {
	case packetCommand.PAGE_TEXTURE:
	case packetCommand.PAGE_PIGMENTATION:
	case packetCommand.PAGE_SEBUM:
	case packetCommand.PAGE_SKINCOLOR:
	case packetCommand.PAGE_KERATIN:
	case packetCommand.PAGE_PORES:
	case packetCommand.PAGE_WRINKLE:
	    // All seven measurement pages share this branch; the page byte only selects it, and
	    // Measure_Activity learns the choices from bResult.
	    boolean[] bResult = new boolean[cbtnMeasure.length];
	    if (mFullCourse == true) {
		for (int i = 0; i < cbtnMeasure.length; i++) {
		    bResult[i] = true;
		}
	    } else {
		for (int i = 0; i < cbtnMeasure.length; i++) {
		    bResult[i] = cbtnMeasure[i].isSelected();
		}
	    }
	    Intent intent = new Intent(SelectCourse_Activity.this,
		    Measure_Activity.class);
	    intent.putExtra(CHECKED_MASUREMENT, bResult);

	    // This runs after CHECKED_MASUREMENT is set, so an incoming extra with the same key would
	    // replace bResult.
	    intent.putExtras(this.getIntent());
	    // Request code 0 is ignored; onActivityResult checks only resultCode.
	    startActivityForResult(intent, 0);
	    break;
	case packetCommand.PAGE_MAIN:
	    // RES_HOME tells the caller to close too. Every screen that gets it back finishes in
	    // turn, which unwinds the stack to home.
	    setResult(Result_Code.RES_HOME, this.getIntent());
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
	// Pass RES_HOME on, so the screens before this one close as well.
	if (resultCode == Result_Code.RES_HOME) {
	    setResult(Result_Code.RES_HOME, this.getIntent());
	    finish();
	}
    }

    @Override
    public void onClick(View view) {
	// Handles only the measurement toggles, and the cast requires the view to be a MyRadioButton.
	// After the toggle flips, Next is enabled exactly when at least one toggle is selected.
	MyRadioButton btn = (MyRadioButton) view;
	btn.toggleSelect();

	boolean isSelected = false;
	for (int i = 0; i < cbtnMeasure.length; i++) {
	    if (cbtnMeasure[i].isSelected()) {
		isSelected = true;
		break;
	    }
	}

	mNextBtn.setEnabled(isSelected);
    }

    class MSSServiceConnection implements ServiceConnection {
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
	    // The cast requires MSS_Service to return its local MSS_ServiceBinder from onBind.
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
