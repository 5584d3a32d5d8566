/*
 * Runs one skin-measurement session for the selected customer. It steps through the measurements
 * checked on the course screen, shows a live or sample image for each, analyses it on a worker
 * thread into a 0–99 score and letter grade, and finally saves the session result to the database
 * and opens the result screen. When a device is connected and MSS_Service is bound, page and
 * camera commands go to the service and take effect only when the echoed packet reaches the
 * handler; otherwise pageChanged and cameraChanged are called directly and images come from
 * bundled assets. Several paths share the fields mMeasureIndex, inc, value, grade and live.
 * completeAnalysis sends CATEGORY_RESULT back through the handler in both modes, so the value is
 * always stored by the same code. Analysis maps are written as grayscale BMP files by the small
 * header classes near the end.
 */
package com.renleza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Measure_Activity extends Activity
{
	/**
	 * Extra keys under which the 3D button passes the saved image path and whether the current
	 * mode is keratin.
	 */
	public static final String IMAGE_PATH = "ImagePath";
	public static final String KERATIN_MODE = "KeratinMode";
	
	/**
	 * Its background shows the connect or disconnect drawable, set in onResume and again on
	 * SOCKET_ERROR.
	 */
	TextView mConnectState;

	
	SkinView skin_img;
	
	/**
	 * Indexed by measurement mode; only the entry for the current mode is shown selected.
	 */
	TextView[] mViewMeasure;
	TextView mTextMeasure;
	TextView mTextScore;
	TextView mTextGrade;
	Toast toast;
	Toast mToast;
	
	/**
	 * Written by analysis on the worker thread and read on the UI thread by completeAnalysis and
	 * the CATEGORY_RESULT handler. grade holds a letter code ('A' plus getGrade), not the 0 to 2
	 * number.
	 */
	int grade;
	int value;
	ProgressBar mScorePrg;
	
	ImageView mViewPosition;
	
	TCS_DB mTCSDB = new TCS_DB();
	/**
	 * Collects one value per mode for the session. A negative getValue marks a mode not yet
	 * analysed, which blocks Next and shows blanks.
	 */
	ResultData mResult = new ResultData(null);
	
	MSS_Service mMSSService;
	MSSServiceConnection mMSSConnection;
	

	
	/**
	 * Local mirror of MSS_Service.mLive. The two are set together everywhere in this class, and
	 * the handler redraws live frames only while this is true.
	 */
	boolean live = false;
	Resources res;
	
	/**
	 * Local message codes posted by the analysis thread to the same handler that receives packet
	 * categories.
	 */
	public final int MSG_ANALYSIS_SUCCEDE=0x20;
	public final int MSG_CONNECT_FAILED = MSG_ANALYSIS_SUCCEDE+1;
	public final int MSG_ANALYSIS_FAILED = MSG_CONNECT_FAILED+1;
	ProgressDialog mProDlg;
	
	/**
	 * Spinner shown while analysis runs. It cannot be cancelled, so it stays up until the worker
	 * thread's success or failure message dismisses it.
	 */
	public void showProgressDialog()
	{
		mProDlg = new ProgressDialog(this);
    	
    	mProDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    
    	mProDlg.setCancelable(false);
    	String text = getResources().getString(R.string.analyzing);
    
    	mProDlg.setMessage(text);
    	mProDlg.show();
	}
	/**
	 * Asset paths of sample images used instead of the camera when no device is connected, indexed
	 * by mode.
	 */
	String[] mSkinImagePath;
	
	Button mAnaBtn;
	ImageButton mNextBtn;
	
	/**
	 * Modes checked on the course screen, in ascending order, packed into the first mMeasureCnt
	 * slots; mMeasureIndex points at the current one.
	 */
	int mMeasureArray[];
	int mMeasureCnt;
	int mMeasureIndex = -1;
	/**
	 * Step that the next measurement page change applies to mMeasureIndex: 0 for the first page,
	 * -1 after Back and 1 after Next. It keeps its last value until a button changes it, so a page
	 * change echoed later by the device steps the same way.
	 */
	int inc = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// The theme is set before super.onCreate and setContentView so that it applies to the
		// inflated views.
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		
		super.onCreate(savedInstanceState);
		
		mPosImg = new int[3];
		
		// Screens up to 600 pixels high use the compact layout and matching drawables. mPosImg
		// holds the cheek, eye and nose pictures in slots 0, 1 and 2 for the customer's sex.
		if(Resolution.height <= 600)
		{
			setContentView(R.layout.measure_600);

			if(CustomerInfo.SEL_CUSTOMER_FEMALE == true)
			{
				mPosImg[0]= R.drawable.view_cheek_600;
				mPosImg[1]= R.drawable.view_eye_600;
				mPosImg[2]= R.drawable.view_nose_600;
			}
			else
			{
				
				mPosImg[0]= R.drawable.view_cheek_male_600;
				mPosImg[1]= R.drawable.view_eye_male_600;
				mPosImg[2]= R.drawable.view_nose_male_600;
			}
		}
		else
		{
			setContentView(R.layout.measure);
			if(CustomerInfo.SEL_CUSTOMER_FEMALE == true)
			{
				mPosImg[0]= R.drawable.view_cheek;
				mPosImg[1]= R.drawable.view_eye;
				mPosImg[2]= R.drawable.view_nose;
			}
			else
			{
				mPosImg[0]= R.drawable.view_cheek_male;
				mPosImg[1]= R.drawable.view_eye_male;
				mPosImg[2]= R.drawable.view_nose_male;
			}
		}

		res = getResources();
		

		mToast = Toast.makeText(this, "msg", Toast.LENGTH_SHORT);
		mToast.setGravity(Gravity.CENTER | Gravity.CENTER, 0, 0);
		
		
		mConnectState = (TextView)findViewById(R.id.viewConnectState);
		
		// The service connection exists only if a device was connected at creation; onResume and
		// onPause bind and unbind only when it is non-null.
		if(MSSConnect.CONNECT == true)
		{
			mMSSConnection = new MSSServiceConnection();
		}
		
		TextView v = (TextView)findViewById(R.id.customer);
		v.setText(CustomerInfo.SEL_CUSTOMER_INFO);
		
		Intent intent = getIntent();
		// Date of the previous visit, shown only when the caller passed one.
		String strDate = intent.getStringExtra(SelectCustomer_Activity.PREV_DATE);
		
		String strPre = res.getString(R.string.previous);
		
		if(strDate != null)
		{
			v = (TextView)findViewById(R.id.textPrevDate);
			v.setText(strPre + " ("+strDate+")");
		}
		
		
		// Previous session scores indexed by mode. The array may be null, and a negative entry
		// means that mode has no previous score.
		prev_values = intent.getIntArrayExtra(SelectCustomer_Activity.PREV_DATA);
		
		String path = "skin_sample/";
		// Sample paths for modes 0 to 6; the seven writes below need measure_count to be at least
		// 7.
		mSkinImagePath = new String[MeasureInfo.measure_count];
		mSkinImagePath[0] = path + "skintexture"+".jpg";
		mSkinImagePath[1] = path + "pigmentation"+".jpg";
		mSkinImagePath[2] = path + "sebum"+".jpg";
		mSkinImagePath[3] = path + "skincolor"+".jpg";
		mSkinImagePath[4] = path + "keratin"+".jpg";
		mSkinImagePath[5] = path + "pores"+".jpg";
		mSkinImagePath[6] = path + "wrinkle"+".jpg";

		mTCSDB.open(Main_Activity.mDBFilePath);
		
		// The result record is tied to the selected customer before any value is stored in it.
		mResult.mCustID = CustomerInfo.SEL_CUSTOMER_ID;
		
		// One flag per mode, with the index equal to the mode. The seven mViewMeasure writes below
		// need at least seven entries.
		boolean[] check = intent.getBooleanArrayExtra(SelectCourse_Activity.CHECKED_MASUREMENT);
		
		mViewMeasure = new TextView[check.length];
		mViewMeasure[0] = (TextView)findViewById(R.id.viewTexture);
		mViewMeasure[1] = (TextView)findViewById(R.id.viewPigmentation); 
		mViewMeasure[2] = (TextView)findViewById(R.id.viewSebum);
		mViewMeasure[3] = (TextView)findViewById(R.id.viewSkinTone);
		mViewMeasure[4] = (TextView)findViewById(R.id.viewKeratin); 
		mViewMeasure[5] = (TextView)findViewById(R.id.viewPores);
		mViewMeasure[6] = (TextView)findViewById(R.id.viewWrinkle);
		
		mTextMeasure = (TextView)findViewById(R.id.textMeasure);
		
		mViewPosition = (ImageView)findViewById(R.id.viewPosition);
		
		mTextScore = (TextView)findViewById(R.id.textScore);
		mTextGrade = (TextView)findViewById(R.id.textGrade);
		
		mScorePrg = (ProgressBar)findViewById(R.id.prgScore);
		
		mAnaBtn = (Button) findViewById(R.id.buttonAnalysis);
		mAnaBtn.setOnClickListener(new Button.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				
				// Analysis needs a current image; without one the click does nothing.
				if (skin_img.getImageData() != null)
				{
					// capture and analyze
					setCamera(packetCommand.CAMERA_ANALYSIS);
				}
			}
	    });
		
		toast = Toast.makeText(this, "text", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER | Gravity.CENTER, 0, 0);
		
		
		
		ImageButton btnBack = (ImageButton) findViewById(R.id.buttonBack);
		btnBack.setOnClickListener(new Button.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				// On the first measurement, Back leaves the screen through the customer page
				// instead of stepping backwards.
				if(mMeasureIndex<=0)
				{
					changePage(packetCommand.PAGE_CUSTOMER);
				}
				else
				{
					inc = -1;
					// measurement pages start at PAGE_TEXTURE
					changePage((byte) (mMeasureArray[mMeasureIndex+inc]+packetCommand.PAGE_TEXTURE));
				}
				
			}
	    });
		
		mNextBtn = (ImageButton) findViewById(R.id.buttonNext);
		mNextBtn.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {

				// Next is allowed only once the current mode has a stored value. A negative value
				// shows a toast naming the measurement instead.
				int mode = mMeasureArray[mMeasureIndex];
				int value = mResult.getValue(mode);
				
				if(value >= 0)
				{
					inc = 1;
					// Past the last checked measurement, the result page saves the result and
					// opens the result screen.
					if(mMeasureIndex+inc >= mMeasureCnt)
					{
						// result page
						changePage(packetCommand.PAGE_RESULT);
					}
					else
					{
						changePage((byte) (mMeasureArray[mMeasureIndex+inc]+packetCommand.PAGE_TEXTURE));
					}
				}
				else
				{
					String[] masure = res.getStringArray(R.array.masurement);
					
					String msg = res.getString(R.string.nor_analysis_msg);
					// The template's ## placeholder is replaced with the measurement's name from
					// the masurement string array.
					msg = msg.replace("##", masure[mode]);
					
					mToast.setText(msg);
					mToast.show();
				}
			}
	    });
		
		ImageButton btnHome = (ImageButton) findViewById(R.id.buttonHome);
		btnHome.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {

				changePage(packetCommand.PAGE_MAIN);
			}
	    });
		
		skin_img = (SkinView) findViewById(R.id.SkinImage);
		// The image starts live, matching the live flags set just below.
		skin_img.setLiveMode(true);
		
		skin_img.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Tapping the image toggles between frozen and live replay.
				if(live )
				{
					// freeze
					setCamera(packetCommand.CAMERA_FREEZE);
				}
				else
				{
					// replay
					setCamera(packetCommand.CAMERA_LIVE);
				}
        	}
		});
			
    	MSS_Service.mLive = true;
    	live = true;

    	mMeasureArray = new int[check.length];
    	mMeasureCnt = 0;
    	mMeasureIndex = 0;
    	
    	// Collects the checked modes in order. Example: flags true, false, true, false, false,
    	// false, true give mMeasureArray 0, 2, 6 and mMeasureCnt 3.
    	for(int i=0;i<check.length;i++)
    	{
    		if(check[i]==true)
    		{
    			mMeasureArray[mMeasureCnt++] = i;
    		}
    	}
    	
    	Button btn = (Button)findViewById(R.id.button3D);
    	btn.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Freezes the camera and detaches the service handler, so this screen stops taking
				// device messages. It then saves the current image as temp.jpg in the private
				// image_temp directory and opens the 3D view with that path; mode 4 (keratin) sets
				// the keratin flag.
				if(skin_img.getImageData() != null)
				{
					setCamera(packetCommand.CAMERA_FREEZE);
					
					if(mMSSService != null)
					{
						mMSSService.setHandler(null);
					}
				        
					File dir = getDir("image_temp", Activity.MODE_PRIVATE);
					
					String path = dir.getAbsolutePath()+"/temp.jpg";
					
					saveSkinImage(path);
					
					int mode = mMeasureArray[mMeasureIndex];
					
					boolean bKeratinMode = false;
					
					if(mode==4)
					{
						bKeratinMode = true;
					}
					Intent intent = new Intent(Measure_Activity.this, Skin3D_Activity.class);
					intent.putExtra(IMAGE_PATH, path);
					intent.putExtra(KERATIN_MODE, bKeratinMode);
					
			        startActivity(intent);
				}
			}
		});
    	
    	// Shows the first checked measurement locally, with inc still 0. Page numbers are the mode
    	// plus PAGE_TEXTURE.
    	pageChanged((byte) (packetCommand.PAGE_TEXTURE+mMeasureArray[mMeasureIndex]));
	}
	
	/**
	 * Position drawables for cheek, eye and nose, chosen in onCreate by screen height and customer
	 * sex.
	 */
	int mPosImg[];
	
	/**
	 * Applies a page change, either directly or once the service confirms it. The main, customer
	 * and result pages leave this screen and return before the index step. PAGE_TEXTURE to
	 * PAGE_WRINKLE are measurement pages: they
	 * move mMeasureIndex by inc and refresh the screen for the new mode. Any other type returns
	 * false and changes nothing.
	 */
	private boolean pageChanged(byte type)
	{
		int resid;
		
		// Measurement pages pick the face-region picture: pores use the nose, wrinkle uses the
		// eye, and the other five use the cheek.
		switch(type)
		{
		case packetCommand.PAGE_PORES:
			// nose
			resid = mPosImg[2]; 
			break;
			
		case packetCommand.PAGE_WRINKLE:
			// eye
			resid = mPosImg[1]; 
			break;
			
		case packetCommand.PAGE_TEXTURE:
		case packetCommand.PAGE_PIGMENTATION:
		case packetCommand.PAGE_SEBUM:
		case packetCommand.PAGE_SKINCOLOR:
		case packetCommand.PAGE_KERATIN:
			// cheek
			resid = mPosImg[0]; 
			break;
		case packetCommand.PAGE_MAIN:
			// RES_HOME tells the caller to return home too. onActivityResult passes it on the
			// same way.
			setResult(Result_Code.RES_HOME, getIntent());
			finish();
			return true;
		case packetCommand.PAGE_CUSTOMER:
			finish();
			return true;
			
		// insertResultData returns the new row id. For each checked mode, the capture and analysis
		// map that analysis saved under the bare mode name are renamed with the id in front; for
		// id 12, name.jpg becomes 12_name.jpg. renameTo's result is not checked.
		case packetCommand.PAGE_RESULT:
        	// Save the result to the DB.
			mResult.mId = (int)mTCSDB.insertResultData(mResult);
			// rename the image files to carry the result id
			{
				String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/skin_image/";
				for(int i=0;i<mMeasureCnt;i++)
				{
					int mode = mMeasureArray[i];
					String strImageFile = String.format("%s%s.jpg", path, MeasureInfo.name[mode]);
					String strNewImageFile = String.format("%s%d_%s.jpg", path, mResult.mId, MeasureInfo.name[mode]);
							
					File file = new File(strImageFile); 
					File fileNew = new File(strNewImageFile);
					file.renameTo(fileNew);
					
					strImageFile = String.format("%s%s_res.bmp", path, MeasureInfo.name[mode]);
					strNewImageFile = String.format("%s%d_%s_res.bmp", path, mResult.mId, MeasureInfo.name[mode]);	
					File file2 = new File(strImageFile); 
					File fileNew2 = new File(strNewImageFile);
					file2.renameTo(fileNew2);
				}
			}
			{
				// Sets the customer's last visit to this result's measure date. If the customer
				// then has more than 4 results, the row the cursor returns first is deleted, so at
				// most one row is removed per save.
				CustomerInfo customer = new CustomerInfo(null);
				customer.mId = mResult.mCustID;
				customer.mLastVisitedTime = mResult.mMeasureDate;
				mTCSDB.updateCustomer(customer);
				
				
				Cursor cur = mTCSDB.searchResultByCustId(CustomerInfo.SEL_CUSTOMER_ID);
				Log.d("Data", String.valueOf(cur.getCount()));
				
				if(cur.getCount() > 4)
				{
					cur.moveToFirst();
					ResultData result = new ResultData(cur);
					
					mTCSDB.deleteResultData(result.mId);
				}
				cur.close();
				
			}
			// The result screen receives this screen's extras and is started for a result, so
			// onActivityResult can pass RES_HOME on.
			Intent intent = new Intent(this, Result_Activity.class);
			intent.putExtras(getIntent());
	        startActivityForResult(intent, 0);
			return true;
		default:
			return false;
		}

		
		// Example: with mMeasureArray 0, 2, 6, index 1 and inc -1, the index goes to 0 and the
		// mode is 0.
		mMeasureIndex+= inc;
		int mode = mMeasureArray[mMeasureIndex];
		
		if(mode >= 0)
		{
			String strValue = "";
	        String strGrade = "";
	        int value = 0;
	        // The top bar shows the previous score for this mode and its grade letter. Without
	        // one, it shows empty text and a zero bar.
	        if(prev_values!=null)
	        {
	        	if(prev_values[mode] >=0)
	        	{
		        	value = prev_values[mode];
		        	
	        		strValue = String.valueOf(prev_values[mode]);
		        	// getGrade returns 0, 1 or 2, so adding 'A' gives A, B or C; grade 1 prints B.
		        	strGrade = String.format("%c", (getGrade( prev_values[mode], mode, CustomerInfo.SEL_CUSTOMER_AGE))+'A');
		        	
	        	}
	        }
	        ProgressBar prgTitle = (ProgressBar)findViewById(R.id.prgScore2);
	        prgTitle.setProgress(value);
			
			((TextView)findViewById(R.id.textScore2)).setText(strValue);
			((TextView)findViewById(R.id.textGrade2)).setText(strGrade);
			
			
			
			mAnaBtn.setEnabled(true);
			
	        // The current score comes from mResult. A negative value means the mode is not
	        // analysed yet, shown as blanks and a zero bar.
	        value = mResult.getValue(mode);
	        
	        if(value < 0)
	        {
	        	strValue=" ";
		        strGrade=" ";
		        value=0;
	        }
	        else
	        {
		        strValue = String.valueOf(value);
		        strGrade = String.format("%c", (getGrade( value, mode, CustomerInfo.SEL_CUSTOMER_AGE))+'A');
	        }

			mTextScore.setText(strValue);
			mTextGrade.setText(strGrade);
			
			
			mScorePrg.setProgress(value);
			
			mViewPosition.setBackgroundResource(resid);
			mViewMeasure[mode].setSelected(true);
			
			for(int i=0; i<mViewMeasure.length;i++)
			{
				if(mode == i)
				{
					mViewMeasure[i].setSelected(true);
				}
				else
				{
					mViewMeasure[i].setSelected(false);
				}
			}
			
			String[] masure = res.getStringArray(R.array.masurement);
	        mTextMeasure.setText(masure[mode] );
	        
    		// Every measurement page starts live again.
    		MSS_Service.mLive = true;
    		live = true;

	        // Without a device, the sample asset for this mode replaces the camera image.
	        if(MSSConnect.CONNECT == false)
	        {
		        AssetManager am = getResources().getAssets();
	            try 
	            {
	            	InputStream is = am.open(mSkinImagePath[mode]);
	            	skin_img.setImageFile(is);
	    	        
	            	is.close();
	            	
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
		}
		
		return true;
	}
	
	/**
	 * When connected, the request goes to the device and the page changes only when the echoed
	 * message (CATEGORY_PAGE) reaches the handler. Otherwise it changes immediately.
	 */
	private void changePage(byte type)
	{
		// Until the service is bound, even a connected session changes pages locally.
		if(MSSConnect.CONNECT == true && mMSSService != null)
		{
			try {
				mMSSService.sendReqSetPacket(packetCommand.CATEGORY_PAGE,  type, null, (byte) 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
    	else
    	{
    		pageChanged(type);
    	}
	}
	
	/**
	 * Shows the score from the last analysis and sends it to the device as two bytes: the value,
	 * then the grade letter. The device addresses modes from RESULT_TEXTURE. Without a device,
	 * CATEGORY_RESULT is posted locally so the same handler path stores the result.
	 */
	private void completeAnalysis()
	{
		// value and grade were set by analysis before MSG_ANALYSIS_SUCCEDE arrived. grade is
		// already a letter code, so %c prints it directly.
		mTextScore.setText(String.valueOf(value));

        String str = String.format("%c", grade);
		mTextGrade.setText(str);
		
		mScorePrg.setProgress(value);
		
		int mode = mMeasureArray[mMeasureIndex];
		
		if(MSSConnect.CONNECT == true && mMSSService != null)
		{
			try {
				byte[] body = new byte[2];
				// value fits in one byte because both normalisers return 0 to 99. The handler is
				// reattached first, because CAMERA_ANALYSIS removed it, so the echoed result
				// reaches this screen.
				body[0] = (byte) value;
				body[1] = (byte) grade;
				mMSSService.setHandler(handler);
				mMSSService.sendReqSetPacket(packetCommand.CATEGORY_RESULT,  (byte) (mode+packetCommand.RESULT_TEXTURE), body, (byte) 2);
				
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
    	else
    	{
    		handler.sendEmptyMessage(packetCommand.CATEGORY_RESULT);
    	}
	}
    
	/**
	 * Camera types are live replay, freeze and capture-and-analyse. When connected they take
	 * effect through the echoed message (CATEGORY_CAMERA).
	 */
	private void setCamera(byte type)
	{
		if(MSSConnect.CONNECT == true && mMSSService != null)
		{
			try {
				mMSSService.sendReqSetPacket(packetCommand.CATEGORY_CAMERA,  type, null, (byte) 0);
				
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
    	else
    	{
    		cameraChanged(type);
    	}
	}
	
	private void cameraChanged(byte type)
	{
		switch(type)
		{
		// Live replay re-enables the analysis button and, without a device, reloads the sample
		// image for the current mode.
		case packetCommand.CAMERA_LIVE:
			// replay
	    	MSS_Service.mLive = true;
	    	live = true;

			mAnaBtn.setEnabled(true);
        	AssetManager am = getResources().getAssets();
        	
			int mode = mMeasureArray[mMeasureIndex];
        	
			if(MSSConnect.CONNECT == false)
        	{
        		try 
                {
                	InputStream is = am.open(mSkinImagePath[mode]);
                	skin_img.setImageFile(is);

                	is.close();
                	
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
        	}
			break;
			
		case packetCommand.CAMERA_FREEZE:
			// freeze
        	MSS_Service.mLive = false;
        	live = false;
            
			break;
			
		// The service handler is removed while analysis runs; completeAnalysis or the failure
		// message puts it back when connected.
		case packetCommand.CAMERA_ANALYSIS:
			// capture
			if(MSSConnect.CONNECT == true && mMSSService != null)
			{
				mMSSService.setHandler(null);
			}
        	MSS_Service.mLive = false;
        	live = false;

        	mAnaBtn.setEnabled(false);
        	
        	// Analysis runs off the UI thread and reports only through handler messages. The
        	// dialog is shown after start, but those messages are handled on the UI thread after
        	// this call returns, so dismissal cannot come before show.
        	new Thread() {
               public void run()
               {
            	   long start = System.currentTimeMillis(); 
            	   boolean retV = analysis();
            	   long end = System.currentTimeMillis(); 
            	   
            	   // keep the progress dialog up for at least 500 ms
            	   long t = 500-(end-start);
            	   
            	   if(t<0) t =0;
            	   
                   try     
                   {     
                           sleep(t);     
                   } catch (InterruptedException e) {     
                           e.printStackTrace();     
                   }   
                   if(retV)
                   {
                   		handler.sendEmptyMessage(MSG_ANALYSIS_SUCCEDE);
                   }
                   else
                   {
                	   		handler.sendEmptyMessage(MSG_ANALYSIS_FAILED);
                   }
            	   
               }
        	}.start(); 
        	showProgressDialog();
			break;
		}
	}
    
	int[] prev_values;
	
	/**
	 * Runs on the worker thread. It saves the current image under the mode's name in external
	 * skin_image, decodes it, runs the mode's analyser, and turns the raw number into the value
	 * and grade fields. It returns false only when decoding yields null.
	 */
	private boolean analysis()
	{
		int mode = mMeasureArray[mMeasureIndex];
		
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/skin_image/";
		String strImageFile = String.format("%s%s.jpg", path, MeasureInfo.name[mode]);
		
		saveSkinImage(strImageFile);
		
		int w = skin_img.getW();
    	int h = skin_img.getH();
    	
    	byte[] src = jpegProcess.jpegDecode(strImageFile);
    	
		if(src == null) return false;
    	
		// dst receives a one-byte-per-pixel result map. Skin tone (mode 3) makes none, so no
		// _res.bmp is written for it.
		byte[] dst = null;
    	
    	int retV=0;
    	
    	switch(mode)
    	{
    	case 1:
    		// pigmentation
			dst = new byte[w*h];
    		retV = imageProcess.anayzePigmentation(src, dst, w,h);
    		break;
			
    	case 0:
    		// texture
			dst = new byte[w*h];
    		
			retV = imageProcess.anayzeRoughness(src, dst, w, h);
    		
    		break;
    		
    	case 6:
    		// wrinkle
			dst = new byte[w*h];
			
    		retV = imageProcess.anayzeWrinkle(src, dst, w,h, 0, 0,w,h);
    		break;
    		
    	case 5:
    		// pores
    		dst = new byte[w*h];
    		
    		// Pores pass a fixed rectangle, while wrinkle and porphyrins pass the whole frame as
    		// 0, 0, w, h.
    		retV = imageProcess.anayzePores(src, dst, w, h, 70, 70,
					500, 340);
    		
    		break;
    		
    	case 4:
    		// keratin
			dst = new byte[w*h];
			
    		retV = imageProcess.anayzeSquama(src, dst, w,h);
    		break;
    		
    	case 3:
    		// skin tone
			retV = imageProcess.anayzeSkinColor(src, w,h);
    		break;
    		
    	case 2:
    		// sebum
			dst = new byte[w*h];
    		retV = imageProcess.anayzeSebum(src, dst, w,h);
    		break;
    		
    	case 7:
    		// porphyrins
			dst = new byte[w*h];
			retV = imageProcess.anayzePorphyrins(src, dst, w, h,0, 0, w,h);
    		break;
    		
    	}
		
		if(dst != null)
		{
			strImageFile = String.format("%s%s_res.bmp", path, MeasureInfo.name[mode]);
			saveMeasurImage(strImageFile, dst);
		}

		// Pores and wrinkle use the four-point scale inverted, so a larger raw number gives a
		// lower score: raw at or above the top breakpoint gives 99 - 99 = 0, and raw at or below
		// the first gives 99. Other modes use the per-mode three-point table.
		if(mode==5)
			value = 99-normalizeValue_4(retV, 200, 1800, 4100, 17000);
		else if(mode == 6)
			value = 99-normalizeValue_4(retV, 30000, 60000, 80000, 120000);
		else
			value = normalizeValue(retV);

		// Stored as a letter code, 'A' plus 0 to 2.
		grade = 'A'+ getGrade(value, mode, CustomerInfo.SEL_CUSTOMER_AGE);

		Log.d("Value", "RetV = "+String.valueOf(retV));
		Log.d("Value", "Value = "+String.valueOf(value));
		Log.d("Value", "Grade = "+String.valueOf(grade));
		
    	System.gc();
		
		return true;
	}
	
	/**
	 * Writes the current image bytes to saveName: the device's last frame when connected,
	 * otherwise the current mode's sample asset copied in 1024-byte chunks. Exceptions are caught
	 * here and not passed to the caller.
	 */
	private void saveSkinImage(String saveName)
   	{
       	File file = new File(saveName); 
       	FileOutputStream out = null;
       	
       	try {
       		out = new FileOutputStream(file);
       	
       		if(MSSConnect.CONNECT == true)
       		{
       			out.write(MSS_Service.image_data,0,MSS_Service.image_size);
       		}
       		else
       		{
       			int mode = mMeasureArray[mMeasureIndex];
       			
       			AssetManager am = getResources().getAssets();
                try 
                {
                	InputStream is = am.open(mSkinImagePath[mode]);
                	byte[] tempb = new byte[1024];
	                int buflen;
	                while ((buflen = is.read(tempb, 0, 1024)) != -1) 
	                {
	                	out.write(tempb, 0, buflen);
	                } 
	                
	                is.close();
    			} 
                catch (IOException e) 
                {
    				e.printStackTrace();
    			}
       		}
       	} 
       	catch (Exception e) {
       	} 
       	finally {
       		try { out.close(); } 
       		catch (Exception e) { } 
       	}
   	}
	
	/**
	 * Little-endian 16-bit form as BMP headers use it: 0x1234 gives 0x34 then 0x12. Higher bits
	 * are dropped.
	 */
	private byte[] intToWord(int parValue) {
        byte[] retValue = new byte[2];
        retValue[0] = (byte) (parValue & 0x00FF);
        retValue[1] = (byte) ((parValue >> 8) & 0x00FF);
        return retValue;
    }
    
    /**
     * Little-endian 32-bit form: 1078 (0x436) gives 0x36, 0x04, 0x00, 0x00. Negative values such
     * as -480 are written as their two's-complement bytes.
     */
    private byte[] intToDWord(int parValue) {
        byte[] retValue = new byte[4];
        retValue[0] = (byte) (parValue & 0x00FF);
        retValue[1] = (byte) ((parValue >> 8) & 0x000000FF);
        retValue[2] = (byte) ((parValue >> 16) & 0x000000FF);
        retValue[3] = (byte) ((parValue >> 24) & 0x000000FF);
        return retValue;
    }

    /**
     * BMP info header. write emits its 40 bytes in field order, little-endian, and returns false
     * on an exception instead of throwing.
     */
    class BitmapInfoHeader
    {
    	int size; 		//4byte
    	int width; 		//4byte
    	int height; 		//4byte
    	int planes; 		//2byte
    	int bitCount; 		//2byte
    	int compression; 	//4byte
    	int sizeImage; 	//4byte
    	int xPelsPerMeter; //4byte
    	int yPelsPerMeter; //4byte
    	int clrUsed; 		//4byte
    	int clrImportant; 	//4byte
		
		BitmapInfoHeader(int size, int width, int height, int planes,
				int bitCount, int compression, int sizeImage,
				int xPelsPerMeter, int yPelsPerMeter, int clrUsed,
				int clrImportant) 
		{
			super();
			this.size = size;
			this.width = width;
			this.height = height;
			this.planes = planes;
			this.bitCount = bitCount;
			this.compression = compression;
			this.sizeImage = sizeImage;
			this.xPelsPerMeter = xPelsPerMeter;
			this.yPelsPerMeter = yPelsPerMeter;
			this.clrUsed = clrUsed;
			this.clrImportant = clrImportant;
		}
    	
    	public boolean write(FileOutputStream out)
    	{
    		boolean retV = true;
    		
    		try
    		{
    			out.write(intToDWord(this.size)); 			//4byte
    			out.write(intToDWord(this.width));  		//4byte
    			out.write(intToDWord(this.height));  		//4byte
    			out.write(intToWord(this.planes));  		//2byte
    			out.write(intToWord(this.bitCount));  		//2byte
    			out.write(intToDWord(this.compression));  	//4byte
    			out.write(intToDWord(this.sizeImage)); 	//4byte
    			out.write(intToDWord(this.xPelsPerMeter)); //4byte
    			out.write(intToDWord(this.yPelsPerMeter)); //4byte
    			out.write(intToDWord(this.clrUsed)); 		//4byte
    			out.write(intToDWord(this.clrImportant)); 	//4byte
    		}
    		catch (Exception e) 
    		{
    			retV = false;
    		}
    		return retV;
    	}
    }
    
    /**
     * BMP file header. write emits 14 bytes when type holds exactly two bytes, and returns false
     * on an exception.
     */
    class BitmapFileHeader
    {
    	public BitmapFileHeader(byte[] type, int size, int reserved1,
				int reserved2, int offBites) {
			super();
			this.type = type;
			this.size = size;
			this.reserved1 = reserved1;
			this.reserved2 = reserved2;
			this.offBites = offBites;
		}
    	
		byte[] type	 ;		//2byte
    	int size	 ;			//4byte
    	int reserved1;			//2byte
    	int reserved2;			//2byte
    	int offBites;			//4byte
    	
    	public boolean write(FileOutputStream out)
    	{
    		boolean retV = true;
    		
    		try
    		{
    			out.write(type);
    			out.write(intToDWord(this.size));
    			out.write(intToWord(this.reserved1));
    			out.write(intToWord(this.reserved2));
    			out.write(intToDWord(this.offBites));
    		}
    		catch (Exception e) 
    		{
    			retV = false;
    		}
    		return retV;
    	}
    }
    
	/**
	 * Writes pixels as an 8-bit grayscale BMP: file header, info header, a 256-entry palette where
	 * entry i is gray level i, then the pixels unchanged. The headers fix the size at 640 by 480;
	 * the negative height stores rows top first, and 640-byte rows need no padding.
	 */
	private void saveMeasurImage(String saveName, byte[] pixels)
	{
		File file = new File(saveName);
        
        FileOutputStream out = null;
        
        try {
			out = new FileOutputStream(file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
        
        byte[] type = new byte[2];
        
        type[0] = 0x42;
        type[1] = 0x4d;
        
        // pixel data offset: file header + info header + 256-entry palette
        BitmapFileHeader bfh = new BitmapFileHeader(type, 1078 + 640*480, 0, 0, 1078); 
        bfh.write(out);

        BitmapInfoHeader bih = new BitmapInfoHeader(40, 640, -480, 1, 8, 0, 640*480, 0, 0, 0, 0); 
        bih.write(out);
        
        byte[] pal = new byte[1024];
     
        for(int i=0;i<256;i++)
        {
        	pal[i*4+0] = (byte)i;
        	pal[i*4+1] = (byte)i;
        	pal[i*4+2] = (byte)i;
        	pal[i*4+3] = 0;
        }
        
        
        try {
        	out.write(pal);
			out.write(pixels);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
    /**
     * Clamps nValue to X1..X4, then maps it piecewise onto 0 to 99 with one 33-wide band per
     * interval. Example with 0, 10, 20, 30: 25 falls in the third band, (25-20)/10*33+66 = 82.5,
     * truncated to 82. The breakpoints need to be strictly increasing.
     */
    int normalizeValue_4(int nValue, int X1, int X2, int X3, int X4)
    {
        int nReturn = 0;
        
        int V = nValue;
        
        if(V <X1)
        {
        	V = X1;
        }
        if(V>X4)
        {
        	V = X4;
        }
    	
    	if(V <= X2)
    	{
    		nReturn = (int)((float)(V -X1)/(X2-X1)*33.0f);
    	}
    	else if(V <= X3)
    	{
    		nReturn = (int)((float)(V -X2)/(X3-X2)*33.0f+33.0f);
    	}
    	else if(V <= X4)
    	{
    		nReturn = (int)((float)(V -X3)/(X4-X3)*33.0f+66.0f);
    	}
    	
    	return nReturn;
    }
      
    /**
     * Clamps v to the current mode's three table points, then maps x1..x2 onto 0..50 and x2..x3
     * onto 50..99. Example with 0, 100, 200: 150 gives (50/100)*49 = 24.5, truncated to 24, plus
     * 50 = 74; 100 gives 50. It reads mMeasureIndex, so it needs a valid current measurement.
     */
    private int normalizeValue(double v)
    {
    	int mode = mMeasureArray[mMeasureIndex];
    	
		double x1 = Normalize_Value.normal_value[mode][0];
		double x2 = Normalize_Value.normal_value[mode][1];
		double x3 = Normalize_Value.normal_value[mode][2];

		int result = 0;
		
    	if(v < x1) 
    	{
    		v = x1;
    	}
    	if(v > x3) 
    	{
    		v = x3;
    	}
    	
    	if(v <= x2) 
    	{
    		result = (int) (((float)(v-x1)/(float)(x2-x1))*50);
    	}
    	else if(v <= x3)
    	{
    		result = (int) (((float)(v-x2)/(float)(x3-x2))*49)+50;
    	}

    	return result;
    }
    
    /**
     * Returns 0 (best, letter A) to 2. hi and lo come from slots 0 and 1 of the age table. Most
     * modes rate higher values better: above hi gives 0, lo to hi gives 1, below lo gives 2.
     * Keratin and sebum give 0 inside lo..hi and differ outside; porphyrins rate lower values
     * better. Example, default rule with lo 30 and hi 70: 80 gives 0, 50 gives 1, 20 gives 2.
     */
    public static int getGrade(final int v, final int mode, final int age)
    {
    	int grade = 0;
    	
    	int hi = Age_Value.age_value[mode][age][0];
		int lo = Age_Value.age_value[mode][age][1];
		
		switch(mode)
		{
		case 4:
			// keratin
			if(v < lo)
			{
				grade = 2;
			}
			else if(v <= hi) 
			{
				grade = 0;
			}
			else
			{
				grade = 1;
			}
			break;
		case 2:
			// sebum
			if(v < lo)
			{
				grade = 1;
			}
			else if(v <= hi) 
			{
				grade = 0;
			}
			else
			{
				grade =2;
			}
			break;
		case 7:
			// porphyrins
			if(v < lo)
			{
				grade = 0;
			}
			else if(v <= hi) 
			{
				grade = 1;
			}
			else
			{
				grade =2;
			}
			break;
		default:
			if(v < lo)
			{
				grade = 2;
			}
			else if(v <= hi) 
			{
				grade = 1;
			}
			else
			{
				grade = 0;
			}
			break;	
		}
		
		return grade;
    }
    
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// The database is reopened because onPause closes it.
		mTCSDB.open(Main_Activity.mDBFilePath);

		if(MSSConnect.CONNECT == false)
		{
			mConnectState.setBackgroundResource(R.drawable.disconnect);
		}
		else
		{
			mConnectState.setBackgroundResource(R.drawable.connect);
		}
		if(mMSSConnection != null )
		{
			// Rebinding on each resume calls onServiceConnected, which installs the handler again.
			bindService( new Intent(this, MSS_Service.class),
					mMSSConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		
		mTCSDB.close();
		
		// On each pause the handler is removed and the service unbound; onResume rebinds.
		if(mMSSConnection != null)
		{
			if(mMSSService != null)
			{
				mMSSService.setHandler(null);
			}
			unbindService(mMSSConnection);
		}
	}
	
	@Override
	public void onDestroy() {
		skin_img.release();
		
		super.onDestroy();
	}
	

	/**
	 * Stores the service and installs the handler on connect. It clears the service on disconnect,
	 * so changePage, setCamera and completeAnalysis fall back to local handling.
	 */
	class MSSServiceConnection implements ServiceConnection 
    {
    	public void onServiceConnected(ComponentName name, IBinder serviceBinder) 
    	{
    		mMSSService = ((MSS_Service.MSS_ServiceBinder)serviceBinder).getService();
    		
    		if(mMSSService != null)
			{
				mMSSService.setHandler(handler);
			}
    	}
    	public void onServiceDisconnected(ComponentName name) 
    	{
    		mMSSService = null;
    	}
    }

	/**
	 * Runs on the UI thread. It switches on msg.what, which carries packet categories from the
	 * service as well as this activity's local analysis codes.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) 
        {
        	// A packet is present only for messages from the service. Local messages leave status
        	// and type at 0, so local camera and page messages act as type 0 and send no ack.
        	byte[] packet = (byte[]) msg.obj;
        	
        	byte status = 0;
        	byte type = 0;
        	
        	if(packet != null)
        	{
        		status = packetProc.parsingStatus(packet);
	        	type = packetProc.parsingType(packet);
        	}

        	switch(msg.what)
			{
        	case packetCommand.SOCKET_ERROR:
        		// connection lost
        		mConnectState.setBackgroundResource(R.drawable.disconnect);
        		
        		// Connection loss only changes the indicator and shows a dialog; the screen stays
        		// open.
        		AlertDialog.Builder ad = new AlertDialog.Builder(Measure_Activity.this);
        	    
        		
        	    ad.setTitle(res.getString(R.string.confirm));
        	    ad.setMessage(res.getString(R.string.disconnected));
        	    
        	    ad.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() 
        	    {
        	        public void onClick(DialogInterface dialog, int which)
        	        {
        	            dialog.dismiss();
        	        }
        	    });
        	    
        	    ad.show();
        		return;
        		
			case packetCommand.CATEGORY_CAMERA:
				// camera changed
				cameraChanged(type);
				break;
				
			case packetCommand.CATEGORY_PAGE:
				// page changed
				pageChanged(type);
				break;
			
        	// Stores the analysed value for the current mode, then shows the saved result map,
        	// except for skin tone (mode 3), which has none.
        	case packetCommand.CATEGORY_RESULT:
        		// analysis result
        		mResult.setValue(mMeasureArray[mMeasureIndex], value);
    	    	int mode = mMeasureArray[mMeasureIndex];
        		if(mode != 3)
        		{
        			
            		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/skin_image/";
    				String strImageFile = String.format("%s%s_res.bmp", path, MeasureInfo.name[mode]);
            		skin_img.setImageFile(strImageFile);
        		}
        		break;
        		
        		
        	case packetCommand.UPDATE_IMAGE:
        		// new live image
        		if(live)
        		{
		            skin_img.updateImage();
	        	}

	            // Live frames, connection loss and analysis results return early, so only camera,
	            // page and result messages reach the acknowledgement below.
	            return;
	            
            case MSG_ANALYSIS_SUCCEDE:
            	
            	// Dismissal is attempted only while the dialog shows, and an
            	// IllegalArgumentException from it is ignored.
            	if(mProDlg != null && mProDlg.isShowing())
            	{
            		try
            		{
            			mProDlg.dismiss();
            		}
            		catch(IllegalArgumentException e)
            		{
            			
            		}
            	}
    	        toast.setText(getResources().getString(R.string.analysis_com));
    			toast.show();
	        	completeAnalysis();
	            return;
	        case MSG_ANALYSIS_FAILED:
    	        
    			if(mProDlg != null && mProDlg.isShowing())
    			{
    				try
    				{
    					mProDlg.dismiss();
    				}
    				catch(IllegalArgumentException e)
    				{
    			
    				}
    			}
    	        toast.setText("Analysis Failed!!");
                toast.show();
                // Reattaches the handler removed when analysis started; on success
                // completeAnalysis does this instead.
                if(MSSConnect.CONNECT == true && mMSSService != null)
                {
                	mMSSService.setHandler(handler);
                }
                
	            return;
	            
            default:
                return;
			}
			
        	
    		if(mMSSService != null)
    		{
        		// Only request packets are acknowledged.
        		if(status == packetCommand.STATUS_GET_REQ ||
        				status == packetCommand.STATUS_SET_REQ)
        		{
    				mMSSService.sendAckPacket(packet);
        		}
    		}
        }
    };
    
    /**
     * Other result codes do nothing, leaving this screen as it was.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	switch(resultCode)
    	{
    	// RES_HOME from the result screen propagates the return home to this screen's caller.
    	case Result_Code.RES_HOME:
    		setResult(Result_Code.RES_HOME, getIntent());
        	finish();
    		break;
    	}
    }

}
