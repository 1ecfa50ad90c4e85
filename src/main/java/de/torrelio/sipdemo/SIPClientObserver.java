/*
 * Implements the SIPClient.SipObserver callbacks with empty bodies, so incoming calls,
 * calling-state changes and push receivers are ignored.
 */
package de.torrelio.sipdemo;

public class SIPClientObserver implements SIPClient.SipObserver{

	@Override
	public void onIncomingCall(String IncomingSipID) {
		
	}

	@Override
	public void onCallingStateChanged(int state) {
		
	}

	@Override
	public void onPushReceiver(String receiver) {
		
	}

	
	}
