package com.fenvavel.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Sends a message carrying the key "purge" to the handler every 10 seconds for as long as the
 * thread runs; an interrupt ends it.
 */
public class ViewPurgeThread implements Runnable{
	
	private Handler handler;
	
	public ViewPurgeThread(Handler handler){
		this.handler = handler;
	}
	
	@Override
	public void run() {
		
		while(true){
			try {
				Thread.sleep(10000);
				sendPurgeNotification();
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}			
		}
	
	}
	
	private void sendPurgeNotification(){
		Message purgeTagList = handler.obtainMessage();
		
		Bundle data = new Bundle();
        data.putInt("purge", 0);
        
        purgeTagList.setData(data);
        //Send the purge message
        handler.sendMessage(purgeTagList);
	}
}
