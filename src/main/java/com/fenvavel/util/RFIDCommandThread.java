package com.fenvavel.util;

import android.util.Log;

import java.io.PrintWriter;

public class RFIDCommandThread implements Runnable {

	private PrintWriter out;
	private boolean keepThreadAlive;
	private final char commmandChar = '\u0001';
	private boolean useExternalAntenna = false;

	public RFIDCommandThread(PrintWriter outStream, boolean useExternalAntenna) {
		out = outStream;
		keepThreadAlive = true;
		this.useExternalAntenna = useExternalAntenna;
	}

	@Override
	public void run() {
		try {
			out.println(commmandChar + "alien\r");
			out.println(commmandChar + "password\r");
			out.flush();
			int port = 0;
			while (keepThreadAlive) {
				if(useExternalAntenna){
					out.println(commmandChar + "ExternalOutput = " + port + "\r\n");
					port++;
					port = port%4;
				}
				
				out.println(commmandChar + "t" + "\r\n");
				out.flush();
				Thread.sleep(1000);
			}
		} catch (Exception e) {
			e.printStackTrace();
			closeHost();
			Log.e("RFIDCommandThread", "Error writing to remote server");
		}
	}

	public synchronized void requestStop() {
		keepThreadAlive = false;
		closeHost();
	}

	public void closeHost() {
		out.close();
	}
}
