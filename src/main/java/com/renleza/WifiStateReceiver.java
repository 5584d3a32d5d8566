/*
 * Reacts to Wi-Fi state broadcasts during a connect attempt. When Wi-Fi is off it turns it on;
 * when Wi-Fi is on and not already joined to the target access point, it finds or adds a WPA2-PSK
 * configuration for that SSID and enables it alone. Configured SSIDs are compared in quoted form.
 * Failure to add the network reaches the activity's handler as DISCONNECT.
 */
package com.renleza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import java.util.List;

public class WifiStateReceiver extends BroadcastReceiver {

	WifiManager	mWfMgr = null;
	Handler mHandler = null;
	String mAP;
	
	public WifiStateReceiver(WifiManager wfMgr, String strAP, Handler handler)
	{
		mWfMgr = wfMgr;
		mAP = strAP;
		mHandler = handler;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if(mWfMgr != null)
		{
			String action = intent.getAction();
			
			Log.d("network", action);
			
			WifiInfo winfo = mWfMgr.getConnectionInfo();
			
			String strCurSSID = winfo.getSSID();
			
			int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

			if(state == WifiManager.WIFI_STATE_ENABLED)
			{
				Log.d("network", "wifi on");
				
				int mssid = -1;
							
				if(strCurSSID != null && strCurSSID.equals(mAP))
				{
					// Already on the target, so only PREV_ID is reset; no network changes and no
					// message is sent.
					Main_Activity.PREV_ID = -1;
				}
				else
				{
					List<WifiConfiguration> lst = mWfMgr.getConfiguredNetworks();
					int cnt = lst.size();
					
					int i;
					// WifiConfiguration keeps SSIDs in quotes, so mAP "MSS_AP" is compared as
					// "\"MSS_AP\"".
					String strSSID2 = String.format("\"%s\"", mAP);
					
					for(i=0; i<cnt; i++)
					{
						WifiConfiguration wc = lst.get(i);
						
						if(wc.SSID != null && wc.SSID.equals(strSSID2))
						{
							mssid = lst.get(i).networkId;
							wc.preSharedKey = "\"".concat("YOUR_WIFI_PASSWORD").concat("\"");							
							mWfMgr.updateNetwork(wc);
							break;
						}
					}
					
					if(mssid == -1)// 해당 AP관련 설정된 정보가 없다
					{
						WifiConfiguration wfc = new WifiConfiguration();
						
						wfc.SSID = "\"".concat(mAP).concat("\"");
						
						// The new entry is added disabled with priority 40, and is enabled just
						// below once addNetwork gives it an id.
						wfc.status = WifiConfiguration.Status.DISABLED;
		
						wfc.priority = 40;

						wfc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		
						wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		
						wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		
						 wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		
						 wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		
						 wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		
						 wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
						 
						 wfc.preSharedKey = "\"".concat("YOUR_WIFI_PASSWORD").concat("\"");					
		
						 mssid = mWfMgr.addNetwork(wfc);
					}
						
					 	 // addNetwork returns -1 on failure; then DISCONNECT stops the attempt.
					 	 // Otherwise enableNetwork(..., true) disables other networks so this one
					 	 // is chosen.
					 	 if(mssid != -1)
						 {
							mWfMgr.enableNetwork(mssid, true);
						 }
						 else
						 {
							 // report the failure to the activity
							 mHandler.sendEmptyMessage(packetCommand.DISCONNECT);
							 return;
						 }	
				}
			}
			else if(state == WifiManager.WIFI_STATE_DISABLED)
			{
				Log.d("network", "wifi off");
				
				// Turning Wi-Fi on leads to a later ENABLED broadcast, which then runs the join
				// branch above.
				mWfMgr.setWifiEnabled(true);
			}
			
		}			
	}
}
