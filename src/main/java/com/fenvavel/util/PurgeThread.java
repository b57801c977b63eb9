/*
 * Sends the handler a message once a second, with a data bundle whose "id" is "check", until it is
 * stopped.
 */
package com.fenvavel.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class PurgeThread implements Runnable {

	
	Handler handler;
	volatile boolean keepThreadAlive;
	
	public PurgeThread(Handler h){
		this.handler = h;
		keepThreadAlive = true;
	}
	
	@Override
	public void run() {
		while(keepThreadAlive){
			try {
				Thread.sleep(1000);
				Message msg = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putString("id", "check");
				msg.setData(b);
				handler.sendMessage(msg);
			} catch (InterruptedException e) {
				e.printStackTrace();
				// An interrupt ends the thread at once. requestStop only takes effect after the
				// current sleep, so one more message may be sent.
				return;
			}
		}
	}

	public synchronized void requestStop(){
		keepThreadAlive = false;
	}
}
