/*
 * Connects to a Wi-Fi RFID reader over one TCP socket, reads its output line by line on the thread
 * that runs this Runnable, and posts each new tag ID to a Handler. run() opens the socket, which
 * also starts an RFIDCommandThread that is given the socket's writer, and then loops in readTag.
 * Each line goes through authenticateAndRecord, which normalises it and drops both wrong-length
 * lines and repeats. requestStop, called from another thread, ends the loop, stops the command
 * thread and closes the socket.
 */
package com.fenvavel.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fenvavel.GlobalState;
import com.fenvavel.dbo.IVTag;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;

public class RFIDCommunication implements Runnable {

	private final String HOSTNUM = "10.0.0.100"; // Wifi Host
	private final int COMMANDPORT = 23; // Command Port
	private BufferedReader input;
	private PrintWriter commandOutput;
	private Socket socketFromReader;
	private Handler handler;
	/**
	 * Volatile because requestStop writes it from another thread while readTag polls it.
	 */
	private volatile boolean keepThreadAlive;
	private boolean connected;
	GlobalState gs;
    /**
     * Holds every formatted ID already posted. Values are always true and nothing removes entries,
     * so each ID is posted at most once per instance.
     */
    private HashMap<String, Boolean> stringList;
	
	// Remote Command Information
	private RFIDCommandThread remoteCommand = null;
	private Thread commandPoling = null;
	
	private boolean debugLogLine = false;
	
	public RFIDCommunication(Handler handler) {
		this.handler = handler;
		keepThreadAlive = true;
		connected = false;
		stringList = new HashMap<String, Boolean>();
	}

	@Override
	public void run() {
		if (!openHost()) {
			sendControlNotification(-2); // connection failed
		}
		readTag();
	}
	
	public boolean openHost() {
		
		try {
			// Blocks until the connection succeeds or fails, so it has to run off the Android main
			// thread, as it does when called from run().
			socketFromReader = new Socket(HOSTNUM, COMMANDPORT);
			connected = true;
			
			// Info for reading tags
			input = new BufferedReader(new InputStreamReader(
					socketFromReader.getInputStream()));

			// Info for polling for command information
			commandOutput = new PrintWriter(socketFromReader.getOutputStream());
			remoteCommand = new RFIDCommandThread(commandOutput, false);
			commandPoling = new Thread(remoteCommand);
			commandPoling.start();
			
            sendControlNotification(-1); // connected
            return true;
		} catch (UnknownHostException e) {
			System.out
					.println("ERROR: UnknownHostException, unable to connect");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("ERROR: IOException, unable to connect");
			e.printStackTrace();
		}
		return false;
	}

    private void readTag() {
    	String tempLine;
        while(keepThreadAlive) {
            try {
            	if(connected) {
            		// At end of stream readLine returns null: the reader closed the connection, so
            		// this is posted once as a read error (-3) and reading ends.
            		tempLine = input.readLine();
            		if (tempLine == null) {
            			sendControlNotification(-3);
            			break;
            		}
            		authenticateAndRecord(tempLine); // Then authenticate whether we want to record
            	}
            } catch (Exception e) {
                System.out.println("ERROR: readLine DataInputStream");
                e.printStackTrace();
                sendControlNotification(-3); // read error
            }

        }
    }
    
	/**
	 * Normalises a line in three steps. If the line has a comma, only the first field is kept,
	 * with every non-word character removed. A leading "Alien" in any case is then dropped. The
	 * result is kept only if exactly IVTag.SINGLETAGLENGTH characters remain. For example,
	 * "ALIEN-ab12,9" becomes "ALIENab12" and then "ab12". A line without a comma is not stripped
	 * of non-word characters.
	 */
	private void authenticateAndRecord(String lineFromReader) {
    	if (lineFromReader.contains(",")) {
    		String[] array = lineFromReader.split(",");
    		lineFromReader = array[0].replaceAll("\\W", "");
        }
        if (lineFromReader.length() >= 5 && lineFromReader.substring(0, 5).equalsIgnoreCase("Alien")) {
        	lineFromReader = lineFromReader.substring(5);
        }
    	
    	if (lineFromReader.length() == IVTag.SINGLETAGLENGTH) {
        	// Each index counts the spaces already inserted, so a space follows original
        	// characters 0-3, 4-7, 8-11, 12-15 and 16-19. The fifth insert needs at least 20
        	// characters.
        	StringBuffer sb = new StringBuffer(lineFromReader);
        	sb.insert(4, " ");
        	sb.insert(9, " ");   			
    		sb.insert(14, " ");
    		sb.insert(19, " ");
    		sb.insert(24, " ");
    		lineFromReader = sb.toString();
    		
    		if(debugLogLine)
    			Log.d("IVT","Line from reader: " + lineFromReader);
    		
    		if (!stringList.containsKey(lineFromReader)) {
            	sendMessage(lineFromReader);
            	stringList.put(lineFromReader, true);
            }
    	
    	}
	}

	private void closeHost() {
        connected = false;
        try {
			socketFromReader.close();
		} catch (Exception e) {
			System.out.println("ERROR: unable to close connection");
            e.printStackTrace();
		}	
    }
    
    /**
     * Clearing keepThreadAlive first matters. Closing the socket makes a blocked readLine throw,
     * so -3 is posted, and the loop then exits instead of reading again.
     */
    public synchronized void requestStop() {
    	keepThreadAlive = false;
    	if(remoteCommand != null) {
    		remoteCommand.requestStop();
    		commandPoling.interrupt();
    	}
    	closeHost();
    }
    
	/**
	 * obtainMessage leaves what as 0 for both message kinds, so receivers tell tag IDs apart from
	 * state codes by the bundle key, "id" or "num".
	 */
	private void sendMessage(String payload) {
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("id", payload);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
   
	private void sendControlNotification(int connectedState) {
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putInt("num", connectedState);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

}
