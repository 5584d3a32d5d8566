package com.renleza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

/**
 * Watches network state changes and posts TRY_CONNECT to the main handler once the saved AP is the
 * connected network.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
	Handler mHandler;
	WifiManager mWfMgr;
	public final static int AP_CONNECT_TIME_OUT = 30000;
	String mAP;
	
	public NetworkStateReceiver(WifiManager wfMgr, String strAP, Handler handler) {
		mHandler = null;
		mWfMgr = null;
		mWfMgr = wfMgr;
		mAP = strAP;
		mHandler = handler;
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
		if(mWfMgr == null) {
			return;
		}
		
        String action = intent.getAction();
        
        Log.d("network", action);
		NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

		if(networkInfo != null) {
			NetworkInfo.State state = networkInfo.getState();
			
			Log.d("network", "network state = " + state);
		
			if(state == NetworkInfo.State.CONNECTED) {
	            WifiInfo winfo = mWfMgr.getConnectionInfo();
	            String strCurSSID = winfo.getSSID();
	            
	            if(strCurSSID != null && strCurSSID.equals(mAP)) {
	            	Log.d("network", "MSS_AP Connect!!");
	            	if(mHandler != null) {
			    		try {
			    			// Sleeps one second on the main thread before the delayed TRY_CONNECT, so the
			    			// receiver blocks for that time.
			    			Thread.sleep(1000);
			    		} catch(InterruptedException e) {
			    			e.printStackTrace();
			    		}
			    		
			    		mHandler.sendEmptyMessageDelayed(packetCommand.TRY_CONNECT, 500);
			    	}
	            }
			}
		}
    }
}
