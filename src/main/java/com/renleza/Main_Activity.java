/*
 * Runs the start screen and the connection to the device. onCreate records display metrics, copies
 * a bundled database asset to external storage if it is missing, turns Wi-Fi on under a lock,
 * starts MSS_Service, shows a spinner and arms a 15 s TIME_OUT. On each bind from onResume,
 * MSSServiceConnection gives the service the handler; on the first bind only, it sends
 * TRY_CONNECT, schedules DISCONNECT, or registers receivers built with the saved AP and the
 * handler. The handler drives the connection icon, the dialogs and the page screens from those
 * messages and from packets the service posts. onDestroy restores the earlier Wi-Fi state and
 * stops the service.
 */
package com.renleza;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Main_Activity extends Activity {
    /**
     * Built once in onCreate; each DISCONNECT or TIME_OUT calls show on it, which creates a new
     * dialog each time.
     */
    AlertDialog.Builder mConnectFailAd;
	ProgressDialog mProDlg;
	/**
	 * The what-code the progress dialog posts on cancel. It is a case label in the same switch as
	 * the packetCommand codes, so Java rejects it if it equals any of them.
	 */
	final int CONNECT_CANCEL = 100;
	MSS_Service mMSSService;
	MSSServiceConnection mMSSConnection;
    /**
     * Preferences file whose "AP" key holds the SSID that onServiceConnected compares with the
     * current network.
     */
    public static final String PREF_NAME = "stcs.preftest"; 
    /**
     * Static and null until onCreate sets it to the database path on external storage.
     */
    public static String mDBFilePath;
    TextView mConnectState;
    /**
     * Whether Wi-Fi was on before onCreate enabled it. Both the connect check in
     * onServiceConnected and the restore in onDestroy read it.
     */
    boolean WIFI_STATE, receive = true;
    Resources res;
    WifiStateReceiver mWifiRcv;
    NetworkStateReceiver mNetworkRcv;
    WifiManager wfMgr;
    public final static int AP_CONNECT_TIME_OUT = 15000;
	/**
	 * Network id in use before this screen started; -1 means none, and onDestroy then reconnects
	 * nothing.
	 */
	public static int PREV_ID = -1;
    /**
     * Acquired once in onCreate and released in onDestroy.
     */
    WifiManager.WifiLock wifiLock = null;
    
    /**
     * Runs on the main thread. Every message, including a page packet, first unregisters both
     * receivers, so they stop after the first result of any kind.
     */
    Handler handler = new Handler() {
    	public void handleMessage(Message msg) {
    		if(mWifiRcv != null) {
                unregisterReceiver(mWifiRcv);
				mWifiRcv = null;
            }

            if(mNetworkRcv != null) {
            	unregisterReceiver(mNetworkRcv);
            	mNetworkRcv = null;
            }
            
    		switch(msg.what) {
    			// If the service is not bound yet, the pending timeout is dropped and the failure
    			// path (DISCONNECT) runs right away.
    			case packetCommand.TRY_CONNECT: // AP reached: connect the service
		            if(mMSSService != null) {
		            	mMSSService.connect();
		            } else {
		            	handler.removeMessages(packetCommand.TIME_OUT);
		            	handler.sendEmptyMessage(packetCommand.DISCONNECT);
		            }
            	break;
            	
    		    case packetCommand.CONNECT: // connected
    			    Log.d("network", "CONNECT");

    			    // The 15 s timeout armed in onCreate is cancelled so a late TIME_OUT cannot show the
    			    // failure dialog after success.
    			    handler.removeMessages(packetCommand.TIME_OUT);
					mConnectState.setBackgroundResource(R.drawable.connect);
					
					// Dismissal is guarded because a cancel or an earlier result may already have
					// closed the spinner.
					if (mProDlg != null && mProDlg.isShowing()) {
		                try {
		                	mProDlg.dismiss();
		                }
		                catch(IllegalArgumentException e) { //handle dialog already dismissed
		                }
		            }
    			break;
    			
    		    // Failure and timeout share one path; removing TIME_OUT here also stops a second dialog
    		    // when DISCONNECT comes in before the timeout.
    		    case packetCommand.DISCONNECT: // connection failed
    		    case packetCommand.TIME_OUT: // AP connect timeout
    			    Log.d("network", "DISCONNECT");
        
        		    handler.removeMessages(packetCommand.TIME_OUT);
				    mConnectState.setBackgroundResource(R.drawable.disconnect);
				    mConnectFailAd.show();
				
				    if (mProDlg != null && mProDlg.isShowing()) {
		                try {
		                	mProDlg.dismiss();
		                }
		                catch(IllegalArgumentException e) { //handle dialog already dismissed
		                }
		            }
    			break;
    			
    		    case packetCommand.SOCKET_ERROR: // connection lost
    		    {
    		    	// A new builder is made on each loss, so repeated SOCKET_ERRORs stack one
    		    	// dialog each.
    		    	mConnectState.setBackgroundResource(R.drawable.disconnect);
    		    	AlertDialog.Builder ad = new AlertDialog.Builder(Main_Activity.this);
    		    	ad.setTitle(res.getString(R.string.confirm));
    		    	ad.setMessage(res.getString(R.string.disconnected));
    		    	ad.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
    		    		public void onClick(DialogInterface dialog, int which) {
    		    			dialog.dismiss();
    		    		}
    		    	});
    		    	ad.show();
    		    }
    		    break;

                case packetCommand.CATEGORY_PAGE: // page change packet
                {
                    // The service supplies the raw packet bytes; a null packet is ignored.
                    byte[] data = (byte[]) msg.obj;
                    if(data != null) {
                        byte status = packetProc.parsingStatus(data);
                        byte current_page = packetProc.parsingType(data);

                        // An ack goes back only when the page byte maps to a known screen and the
                        // status is a request; other packets get no reply.
                        if(mMSSService != null && pageChanged(current_page) == true && (status == packetCommand.STATUS_GET_REQ || status == packetCommand.STATUS_SET_REQ)) {
                            mMSSService.sendAckPacket(data);
                        }
                    }
                }
                break;
                    
    			// Sent by the progress dialog's cancel: stops the timeout and detaches the
    			// handler, if the service is bound, so later service events reach no UI.
    			case CONNECT_CANCEL: //Dialog cancel
			    	handler.removeMessages(packetCommand.TIME_OUT);
			    	if(mMSSService != null)
			    		mMSSService.setHandler(null);
			    break;
    		}
    	}
    };
    
    /**
     * Limits the saved-AP check to the first bind; later binds from onResume only reattach the
     * handler.
     */
    boolean mFirst = true;
    
    public void onCreate(Bundle savedInstanceState) {
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
    	super.onCreate(savedInstanceState);
    	
    	// Resolution's static fields are filled here before any other screen opens, so later
    	// screens can read them.
    	DisplayMetrics displaymetrics = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        Resolution.width = displaymetrics.widthPixels;
        Resolution.height = displaymetrics.heightPixels;
        // Pixels per sp, e.g. 2 at 320 dpi; MyRadioButton multiplies text sizes by it.
        Resolution.scaledDensity = displaymetrics.scaledDensity;
        setContentView(R.layout.main);
        
        res = getResources();
        
        // Only the name and code are read, shown as e.g. "ver.1.2.5".
        String version = null; 
        try { 
            PackageManager packageManager = getPackageManager(); 
            PackageInfo infor = packageManager.getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA); 
            version = String.format("ver.%s.%d", infor.versionName, infor.versionCode); 
            TextView tvVer = (TextView)findViewById(R.id.textVersion);
            tvVer.setText(version);
        } catch (PackageManager.NameNotFoundException e) { 
        } 
        
        File db_dir;
        // The database directory is created first so the FileOutputStream below has a parent.
        String strPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    	db_dir = new File(strPath + "/tcs");
    	if(db_dir.isDirectory() == false) {
    		db_dir.mkdirs();
    	}
        
        mDBFilePath = strPath + "/tcs/tcs.db";
        
        File db_file = new File(mDBFilePath);
        // The copy happens only when the file is missing, so an existing database is never
        // overwritten.
        if(db_file.exists() == false) {
        	AssetManager am = res.getAssets();
        	InputStream is = null;
        	FileOutputStream fos = null;
        	try {
				is = am.open("tcs.db");
				
				fos = new FileOutputStream(db_file);
				byte[] buffer  = new byte[1024];
				
				// Copies in 1024-byte chunks: a 2500-byte asset reads 1024, 1024, then 452, and
				// the next read returns -1 and ends the loop.
				while(true) {
					int read_bytes = is.read(buffer, 0, 1024);
					if(read_bytes == -1) break;
					fos.write(buffer, 0, read_bytes);
				}
				is.close();
				fos.close();
        	} catch (IOException e) {
				e.printStackTrace();
				// The streams are closed and a partial copy is removed, so the next start copies the asset again.
				try {
					if(fos != null) fos.close();
					if(is != null) is.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
				db_file.delete();
			}
        }
        
        // The service is started, not only bound, so it keeps running through the unbind in
        // onPause until onDestroy stops it.
        startService(new Intent(this, MSS_Service.class));
        mMSSConnection = new MSSServiceConnection();
        
        wfMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
    	// The enabled state and the network id are read before Wi-Fi is switched on, so onDestroy
    	// restores what was there before.
    	WIFI_STATE = wfMgr.isWifiEnabled();
    	PREV_ID = wfMgr.getConnectionInfo().getNetworkId();
    	wfMgr.setWifiEnabled(true);
        
        if(wifiLock == null) {
	        wifiLock = wfMgr.createWifiLock("wifilock");
	        // With reference counting, each acquire needs its own release. Only one acquire
	        // happens here, and onDestroy releases it.
	        wifiLock.setReferenceCounted(true);
	        wifiLock.acquire();
        }
        
        File dir;
        strPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        dir = new File(strPath + "/skin_image");
        if(dir.isDirectory() == false) {
        	dir.mkdirs();
        }
        
        imageProcess.initYUVTable();
        
        Button btnStart = (Button) findViewById(R.id.ButtonStart);
        btnStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	changePage(packetCommand.PAGE_CUSTOMER);
            }
        });
        
        Button btnScope = (Button) findViewById(R.id.ButtonScope);
        btnScope.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	changePage(packetCommand.PAGE_SCOPE);
            }
        });
        
        Button btnSystem = (Button) findViewById(R.id.ButtonSystem);
        btnSystem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent(Main_Activity.this, System_Activity.class);
                startActivity(intent);
            }
        });
        
        ImageButton btnExit = (ImageButton) findViewById(R.id.ButtonExit);
        btnExit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        
        // The spinner is cancellable by the user, which runs the CONNECT_CANCEL path below.
        mProDlg = new ProgressDialog(this);
        mProDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProDlg.setCancelable(true);
        // Cancelling the dialog posts CONNECT_CANCEL to the handler.
        Message msg = Message.obtain(handler);
        msg.what = CONNECT_CANCEL;
        mProDlg.setCancelMessage(msg);
        mProDlg.setMessage(res.getString(R.string.search_msg));
        mProDlg.show();
        
        mConnectFailAd = new AlertDialog.Builder(this);
		mConnectFailAd.setTitle(res.getString(R.string.confirm));
		mConnectFailAd.setMessage(res.getString(R.string.connect_fail_msg));
		mConnectFailAd.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		
        // Gives the AP connection 15 s; CONNECT, DISCONNECT and CONNECT_CANCEL remove it.
        handler.sendEmptyMessageDelayed(packetCommand.TIME_OUT, AP_CONNECT_TIME_OUT);
        
        // Found last, but the handler cannot touch it earlier: its messages run on this same
        // thread only after onCreate returns.
        mConnectState = (TextView) findViewById(R.id.viewConnectState);
    }

	/**
	 * Opens the screen for the customer selection or scope page and returns false for any other
	 * page byte.
	 */
	private boolean pageChanged(byte current_page) {
		Intent intent = null;
		boolean ret = true;
    	switch(current_page) {
    		case packetCommand.PAGE_CUSTOMER:
    			intent = new Intent(Main_Activity.this, SelectCustomer_Activity.class);
    			startActivityForResult(intent, 0);
    		break;
    		
    		case packetCommand.PAGE_SCOPE:
    			intent = new Intent(this, Scope_Activity.class);
	            startActivityForResult(intent, 0);
    		break;
    		
    		default:
    			ret = false;
    		break;
    	}
    	
    	return ret;
    }
    
    /**
     * When connected, the device is asked to switch pages and the screen opens once its page
     * packet (CATEGORY_PAGE) arrives; offline, it opens at once.
     */
    private void changePage(byte current_page) {
    	if(MSSConnect.CONNECT == true && mMSSService != null) {
    		try {
				mMSSService.sendReqSetPacket(packetCommand.CATEGORY_PAGE, current_page, null, (byte)0);
			} catch (RemoteException e) {
				e.printStackTrace();
			} 
    	}
    	else {
    		pageChanged(current_page);
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// The icon is refreshed from the shared flag because the connection may have changed while
    	// another screen was in front.
    	if(MSSConnect.CONNECT == false) {
    		mConnectState.setBackgroundResource(R.drawable.disconnect);
    	}
    	else {
    		mConnectState.setBackgroundResource(R.drawable.connect);
    	}
    	
    	if(mMSSConnection != null) {
            // Binding on every resume makes onServiceConnected run again, which reattaches the
            // handler.
            bindService(new Intent(this, MSS_Service.class), mMSSConnection, Context.BIND_AUTO_CREATE);
        }
    }
    
	@Override
    protected void onPause() {
    	super.onPause();
    	
    	if(mMSSConnection != null) {
        	if(mMSSService != null) {
        		// The handler is detached before unbinding, so the service stops posting to this
        		// screen while it is paused.
        		mMSSService.setHandler(null);
        	}
            unbindService(mMSSConnection);
         }
    }
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    
	    // A pending timeout or result, and receivers still waiting for the AP, end with the screen.
	    handler.removeCallbacksAndMessages(null);
	    if(mWifiRcv != null) unregisterReceiver(mWifiRcv);
	    if(mNetworkRcv != null) unregisterReceiver(mNetworkRcv);
	    
	    if(wifiLock != null) {
			wifiLock.release();
			wifiLock = null;
		}
	    
	    // If Wi-Fi was off before, it is turned off again; otherwise the earlier network is
	    // re-enabled with others disabled, e.g. PREV_ID 3 gives enableNetwork(3, true).
	    if(WIFI_STATE == false) {
	    	wfMgr.setWifiEnabled(false);
		} else {
			if(PREV_ID != -1) {
				wfMgr.enableNetwork(PREV_ID, true);
			}
		}
	    
	    try {
            // startService returns the service's component. Its class is loaded by that name and
            // then stopped, so the service ends even though it was started.
            ComponentName service = startService(new Intent(this, MSS_Service.class));
            Class serviceClass = Class.forName(service.getClassName());
            stopService(new Intent(this, serviceClass));
	    } catch(ClassNotFoundException e) {
	    }
	    
	    ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
	    am.restartPackage(getPackageName());
		// Asks the media scanner to scan the external storage root, where the database and image
		// folders were created.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory()))); 
	}
	
    class MSSServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast requires the binder to be MSS_Service's own MSS_ServiceBinder, i.e. the
			// service runs in this process.
			mMSSService =  ((MSS_Service.MSS_ServiceBinder)service).getService();
			if(mMSSService != null) {
				mMSSService.setHandler(handler);
				
				if(mFirst == true) {
					mFirst = false;
				
					SharedPreferences sPref = Main_Activity.this.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
					// An unset AP yields "", which takes the first branch and reports DISCONNECT
					// after 1 s.
					String strAP = sPref.getString("AP", "");
				
					wfMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        			WifiInfo info = wfMgr.getConnectionInfo();
        			String strCurSSID = info.getSSID();
				
					if((strAP == null || strAP.length() <= 0)) {
						handler.sendEmptyMessageDelayed(packetCommand.DISCONNECT, 1000);
					}
					else if(WIFI_STATE == true && strCurSSID != null && strCurSSID.equals(strAP)) {
						Log.d("network", "MSS_AP Connect!!");
						handler.sendEmptyMessage(packetCommand.TRY_CONNECT);
					} else {
						// The receivers stay registered until the handler's first message or
						// onDestroy removes them.
						mWifiRcv = new WifiStateReceiver(wfMgr, strAP, handler);
        				registerReceiver(mWifiRcv, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
		
        				mNetworkRcv = new NetworkStateReceiver(wfMgr, strAP, handler);
        				registerReceiver(mNetworkRcv, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));

                		if(WIFI_STATE == false) {
                			wfMgr.setWifiEnabled(true);
                		}
					}
				}
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			// With the field cleared, TRY_CONNECT falls back to DISCONNECT and page changes open
			// screens locally.
			mMSSService = null;
		}
	}
}
