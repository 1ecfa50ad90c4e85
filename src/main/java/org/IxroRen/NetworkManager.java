/*
 * Reacts to connectivity broadcasts by keeping the shared KekuApi.NoInternet flag and the running
 * KekuService in step with the network. On loss, it marks the app offline, ends any incoming,
 * outgoing or active call and posts an offline notification. On connect, it refreshes the balance
 * if the dialer exists and clears the flag. If the service is running, it also sends a pending
 * push registration token and reconnects the service.
 */
package org.IxroRen;

import com.ixroren.KekuApplication;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.util.Log;

import de.torrelio.sipdemo.SIPClient;

public class NetworkManager extends BroadcastReceiver {

 

	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo lNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		
		Log.i("Network Manager", "Network info ["+lNetworkInfo+"]");
		
		Boolean lNoConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		
		KekuService linphoneService = KekuService.getInstance();
		
	        // Either a DISCONNECTED state or the no-connectivity extra is treated as offline.
	        if (lNetworkInfo.getState() == State.DISCONNECTED | lNoConnectivity) {
	        	
	        	KekuApi.NoInternet = true;
	        	if(linphoneService != null)
	        	{
	        		int state = linphoneService.getCallingState();
		    		// Ends the call only when the calling state is INCOMING, OUTGOING or INCALL.
		    		if(state == SIPClient.INCALL || state == SIPClient.INCOMING || state == SIPClient.OUTGOING)
		    			linphoneService.endCurrentCall();
		    		linphoneService.sendNotification(KekuService.IC_LEVEL_OFFLINE,"No Connection to Server");
	        	}
	        } else if (lNetworkInfo.getState() == State.CONNECTED) {
	        
	        	try {
	        		// The balance refresh runs only when a dialer exists, and its errors are
	        		// swallowed so the flag reset and reconnect below still happen.
	        		if(DialerActivity.getDialer() != null)
	        		{
	        			KekuApplication.getKeku().getBalanceManager().updateBalance();
	        		}
	        	} catch (Exception ex) {}
	        	
	        	KekuApi.NoInternet = false;
	        	
	        	if(linphoneService != null)
	        	{
	        		// The token is sent only if it is not yet marked registered and a non-empty
	        		// registration ID is stored. The status is set only on success, so a failed
	        		// send is retried on the next connect.
	        		if(!Settings.getGCM_RegStatus(context) && !Settings.getGCM_RegID(context).equals("")) {
	        			boolean status = KekuApi.saveDeviceToken(context, Settings.getLogin(context),Settings.getPassword(context));
	        			if(status)
	        				Settings.setGCM_RegStatus(context, true);
	        		}
	        		linphoneService.reInitConnection();
	        		
	        	}
	        }
	        
	        
	      }

}
