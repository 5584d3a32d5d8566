/*
 * Runs a settings screen that wipes stored customer data, chooses a Wi-Fi access point and
 * connects to the MSS service over it. The connect button and the return from Wi-Fi settings each
 * show a cancelable spinner and feed steps into one handler. WifiStateReceiver reports DISCONNECT
 * on failure, a delayed TIME_OUT bounds the attempt, and TRY_CONNECT asks the bound MSS_Service to
 * connect, after which CONNECT closes the spinner. The service is bound in onResume and unbound in
 * onPause, and the chosen access point is kept in shared preferences under "AP" between runs.
 */
package com.renleza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class System_Activity extends Activity {
	
	TextView mAP_text;
	Toast mToast;
	ProgressDialog mProDlg;
	Resources res;
	/**
	 * Message code the progress dialog posts when the user cancels it; it shares the handler's
	 * switch with the packetCommand codes, so it must differ from each of them.
	 */
	final int CONNECT_CANCEL = 100;
	
	WifiManager wfMgr;	
	WifiStateReceiver mWifiRcv;
	NetworkStateReceiver mNetworkRcv;
	
	// object to control MSS Service
	MSS_Service mMSSService;
	MSSServiceConnection mMSSConnection;
	
	/**
	 * Set just before the Wi-Fi settings screen opens, so that onResume picks up the newly joined
	 * SSID only on that return.
	 */
	boolean bCheckWifi = false;
	
	/**
	 * Deletes only the direct entries of the folder; a subfolder with content stays, since
	 * File.delete fails on a non-empty directory. A missing path or a non-directory makes
	 * listFiles return null, and then nothing happens.
	 */
	public void removeFiles(String strPath)
	{
		File pathFile = new File(strPath);
		File[] files =  pathFile.listFiles();
		String str;
		
		if(files != null)
		{
			for(int i = 0 ; i < files.length ; i++)
			{
				files[i].delete(); 
				// getName still works after delete because a File holds only the path.
				str = files[i].getName(); //파일명 리턴
				Log.d("File", str);
			}			
		}
	}
	
	@Override  
    public void onCreate(Bundle savedInstanceState) {  
		
		// The theme must be set before super.onCreate and setContentView, or the layout is built
		// without it.
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
				
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system);
        
        res = getResources();
        
        wfMgr = (WifiManager) getSystemService(WIFI_SERVICE);
        wfMgr.getConfiguredNetworks();
        
        mMSSConnection = new MSSServiceConnection(); 
        
        Button btnReset = (Button)findViewById(R.id.ButtonReset);/*리셋 버튼*/
        btnReset.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				AlertDialog.Builder ad = new AlertDialog.Builder(System_Activity.this); /*삭제할 것인지 확인하는 대화창*/
                ad.setTitle(res.getString(R.string.confirm));/*확인*/
                ad.setMessage(res.getString(R.string.delete_all_msg));/*모두삭제하시겠습니까?*/
                ad.setPositiveButton(res.getString(R.string.yes),/*예*/
                    new DialogInterface.OnClickListener() {
                        // Runs on the UI thread: all rows go first, then the image files that
                        // belong to them.
                        public void onClick(DialogInterface dialog, int which) {
                        	dialog.cancel(); 
                        	
                        	//db delete
                        	TCS_DB db = new TCS_DB();
                        	db.open(Main_Activity.mDBFilePath);
                        	db.deleteAll();
                        	db.close();
                        	//skin_image 지우기
                        	String strSd = Environment.getExternalStorageDirectory().getAbsolutePath();
                        	removeFiles(strSd + "/skin_image");
                        }
                    });
                ad.setNegativeButton(res.getString(R.string.no),/*아니오*/
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                ad.show();
			}
		});
        
        Button btnConnect = (Button)findViewById(R.id.ButtonConnect);
        btnConnect.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				// A fresh spinner per attempt; backing out of it sends CONNECT_CANCEL to the
				// handler, which clears the pending timeout.
				mProDlg = new ProgressDialog(System_Activity.this);
				
				mProDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProDlg.setCancelable(true);
				Message msg = Message.obtain(handler);
				msg.what = CONNECT_CANCEL;
				mProDlg.setCancelMessage(msg);
				mProDlg.setMessage(res.getString(R.string.search_msg));
				mProDlg.show();
				
				WifiInfo info = wfMgr.getConnectionInfo();
				
				String strCurSSID = info.getSSID();
				
				String strAP = mAP_text.getText().toString();

				// Already on the chosen access point: skip the receivers and go straight to the
				// connected step (TRY_CONNECT).
				if(strCurSSID != null && strCurSSID.equals(strAP))
				{
					Log.d("network", "MSS_AP Connect!!");
					handler.sendEmptyMessage(packetCommand.TRY_CONNECT);						
				}
				else
				{
					mWifiRcv = new WifiStateReceiver(wfMgr, strAP, handler); 
		        	registerReceiver(mWifiRcv, new	IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION)); 
		        	
		        	mNetworkRcv = new NetworkStateReceiver(wfMgr, strAP, handler);
        			registerReceiver(mNetworkRcv, new	IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
				}
				
				// connection timeout
				handler.sendEmptyMessageDelayed(packetCommand.TIME_OUT, Main_Activity.AP_CONNECT_TIME_OUT);				
			}
		});
        
        Button btnWifi = (Button)findViewById(R.id.ButtonWifi);
        btnWifi.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
								
				// An open MSS link is closed before the settings screen opens, while the user may
				// switch networks.
				if(mMSSService != null && MSSConnect.CONNECT)
				{
					mMSSService.close();
				}
				Intent intentConfirm = new Intent();
				intentConfirm.setAction(Settings.ACTION_WIFI_SETTINGS);
				
				bCheckWifi = true;
				
				startActivity(intentConfirm);				
			}
		});
        
        // Restores the last access point; it is empty on the first run.
        SharedPreferences pref = getSharedPreferences(Main_Activity.PREF_NAME, Activity.MODE_PRIVATE);
        String strAP = pref.getString("AP", "");
        mAP_text = (TextView) findViewById(R.id.textAP);
        mAP_text.setText(strAP);
        
        // Built once and shown each time the handler gets CONNECT.
        mToast =  Toast.makeText(this, res.getString(R.string.connect_msg), Toast.LENGTH_SHORT);
		mToast.setGravity(Gravity.CENTER, 0, 0);
    } 
    
    @Override  
    protected void onDestroy() {  
        super.onDestroy();
        
        // The field is saved here, so an access point picked in settings persists even without a
        // connect.
        String strAP = mAP_text.getText().toString();
        SharedPreferences pref = getSharedPreferences(Main_Activity.PREF_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("AP", strAP);
        editor.commit();
        
        // A connect attempt still waiting ends with the screen: its timeout and receivers go too.
        handler.removeCallbacksAndMessages(null);
        if(mWifiRcv != null) unregisterReceiver(mWifiRcv);
        if(mNetworkRcv != null) unregisterReceiver(mNetworkRcv);
    }	
    
    @Override  
    protected void onResume() {  
    	
        super.onResume();
        if(mMSSConnection != null)
    	{
        	// Bound on every resume; onServiceConnected then hands this activity's handler to the
        	// service.
        	bindService(new Intent(System_Activity.this, MSS_Service.class), 
    			mMSSConnection, Context.BIND_AUTO_CREATE);    		
    	} 
        
        // Runs only after returning from Wi-Fi settings. A null SSID clears the field without a
        // connect attempt. Otherwise the current SSID becomes the chosen access point and step
        // TRY_CONNECT starts.
        if(bCheckWifi)
        {
        	String strAP = wfMgr.getConnectionInfo().getSSID();
        	
        	if(strAP == null)
        	{
        		strAP = "";
        	}
        	else
        	{
        		mProDlg = new ProgressDialog(System_Activity.this);
				
				mProDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProDlg.setCancelable(true);
				Message msg = Message.obtain(handler);
				msg.what = CONNECT_CANCEL;
				mProDlg.setCancelMessage(msg);
				mProDlg.setMessage(res.getString(R.string.search_msg));
				mProDlg.show();
				handler.sendEmptyMessage(packetCommand.TRY_CONNECT);
				Log.d("test", "onActivityResult");
        	}
        		
        	mAP_text.setText(strAP);        	 
        	
        	bCheckWifi = false;
        }
    }
    
    
    @Override  
    protected void onPause() {
        super.onPause();  
        
        if(mMSSConnection != null)
    	{
    		if(mMSSService != null)
    		{
    			// Detaches the handler and closes UDP before unbinding, so the service posts
    			// nothing to this activity while it is in the background.
    			mMSSService.setHandler(null);
    			mMSSService.closeUDP();
    		}
    		
    		unbindService(mMSSConnection);
    	}	
    }
    
    class MSSServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to the service's own binder class, which works only for a service
			// in the same process.
			mMSSService = ((MSS_Service.MSS_ServiceBinder)service).getService();
			
			if(mMSSService != null)
			{
				mMSSService.setHandler(handler);				
			}
			
		}

		public void onServiceDisconnected(ComponentName name) {
			mMSSService = null;
		}
    }
    
    Handler handler = new Handler() {
    	public void handleMessage(Message msg) { 

    		// Every message, whatever its code, unregisters both receivers, so the first result
    		// ends the listening for that attempt.
    		if(mWifiRcv != null)
    		{
    			unregisterReceiver(mWifiRcv);
        		mWifiRcv = null;
    		}
    		    		
    		if(mNetworkRcv != null)
    		{
    			unregisterReceiver(mNetworkRcv);
        		mNetworkRcv = null;
    		}
    		
    		switch(msg.what)
    		{
    			// No break here on purpose: after clearing the timeout, DISCONNECT falls through to
    			// the same failure dialog as TIME_OUT.
    			case packetCommand.DISCONNECT: // failure reported by the wifi receiver
    				this.removeMessages(packetCommand.TIME_OUT);
    			case packetCommand.TIME_OUT: // connection failed or timed out
    				AlertDialog.Builder ad = new AlertDialog.Builder(System_Activity.this); /*wifi연결에 실패했다는 대화창*/
	        		ad.setTitle(res.getString(R.string.confirm));/*확인*/
	        		ad.setMessage(res.getString(R.string.connect_fail_msg));/*wifi확인*/
	        		ad.setPositiveButton(res.getString(R.string.ok),/*확인*/			
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();								
							}
					});
	        		
	        		// dismiss is guarded and its IllegalArgumentException swallowed, since the
	        		// dialog may no longer be attached to a window.
	        		if(mProDlg != null)
    				{
	        			 if(mProDlg.isShowing())
	    				 {
	        				 try
	        				 {
	        					 mProDlg.dismiss();
	        				 }
	        				 catch(IllegalArgumentException e)
	        				 {
	        				 }
	    				 }	    				 
    				}
	        		ad.show();
    				
    				break;
    				
    			case packetCommand.CONNECT: // connected to the MSS
    				this.removeMessages(packetCommand.TIME_OUT);					
    				if(mProDlg != null)
    				{
    					 if(mProDlg.isShowing())
	    				 {
    						 try
	        				 {
    							mProDlg.dismiss();
	        				 }
	        				 catch(IllegalArgumentException e)
	        				 {
	        				 }
	    				 }	
    				}
    				mToast.show();
    				break;
    				
    			case packetCommand.TRY_CONNECT: // access point connected
    				// With the service bound, the timeout stays pending until CONNECT or a failure
    				// arrives. Without it, the timeout is dropped and the app moves on to
    				// Main_Activity, closing this screen.
    				if(mMSSService != null)
    				{
	    				mMSSService.setHandler(handler);
	    				mMSSService.connect();
    				}
    				else
    				{
    					// move to the main activity
    					this.removeMessages(packetCommand.TIME_OUT);
    					 Intent main_intent = new Intent(System_Activity.this, Main_Activity.class);			
    		    		 startActivity(main_intent);
    		    		 finish();
    				}
    				 
    				break;
    				
    			// Drops the timeout and unhooks this handler from the service, so no failure
    			// dialog follows a cancel.
    			case CONNECT_CANCEL:
    				this.removeMessages(packetCommand.TIME_OUT);
    				if (mMSSService != null)
    					mMSSService.setHandler(null);
    				break;
    		} 
    		
		}
    };			   
}
