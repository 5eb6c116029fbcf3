package com.fenrenix.app.gui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Set;

// Used to write all pending requests on gui
//		 * Because pending requests is equals to request to manual change of client status ( access in this case )
public class RequestIterator implements Runnable {
	/**
	 * Iterated directly, so the set must not change while run is going.
	 */
	private Set<String> clients;
	private Messenger messenger;

	public RequestIterator(Set<String> clients , Handler messageHandler) {
		this.clients = clients;
		this.messenger = new Messenger(messageHandler);
	}

	@Override
	public void run() {
		// For each pending client , send a new access request to the File Server GUI
		for (String client : clients) {
			// One message per client; arg1 carries the message type, and the handler reads the IP
			// under the CLIENT_IP key.
			Message message =  new Message();
            // This field is used for msgType
			message.arg1 = 1;
			
			// Add data 
			Bundle msgBundle = new Bundle();
			msgBundle.putString("CLIENT_IP", client);
			
			message.setData(msgBundle);
			// write to pipe
			try {
				// A failed send is only printed, and the loop moves on to the next client.
				messenger.send(message);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
	}
}
