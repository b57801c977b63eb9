/*
 * Runs a TCP session with an RFID reader on its own thread. run opens the socket on port 23,
 * starts an RFIDCommandThread that writes commands to the same socket, then reads lines until
 * stopped. Each line is reduced to a tag key and formatted with spaces, and each distinct key is
 * posted to the handler only once. Connection changes go to the same handler as
 * MESSAGE_CONNECTION_STATE messages with the state in arg1. requestStop, called from another
 * thread, clears keepThreadAlive and closes the command thread and the socket, which ends the
 * blocking read.
 */
package com.fenvavel.util;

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

public class CombinedRFIDCommunication implements Runnable {
	GlobalState gs;
	/**
	 * The host is taken from the fenvavel.wifi.reader.host system property when it is set,
	 * otherwise from the built-in default.
	 */
	private final String HOSTNUM = System.getProperty("fenvavel.wifi.reader.host", "10.0.0.100");
	private final int COMMANDPORT = 23;
	private Socket socketFromReader;
	private BufferedReader input;
	private PrintWriter commandOutput;

	/**
	 * Volatile because requestStop writes it on another thread while the read loop keeps testing
	 * it.
	 */
	private volatile boolean keepThreadAlive;
	private boolean connected;
	private RFIDCommandThread remoteCommand = null;
	private Thread commandPoling = null;

	/**
	 * Holds every key already posted; it only grows for the life of this instance, so a tag read
	 * again is not sent twice.
	 */
	private HashMap<String, Boolean> stringList;
	private Handler handler;

	private boolean debugLogLine = false;

	public CombinedRFIDCommunication(Handler handler) {
		this.handler = handler;
		keepThreadAlive = true;
		connected = false;
		stringList = new HashMap<String, Boolean>();
	}

	public void run() {
		boolean isConnected = openHost();
		if (!isConnected) {
			sendControlNotification(RFIDMessageTypes.CONNECTION_STATE_FAILED);
		}
		readTag();
	}

	public boolean openHost() {
		try {
			socketFromReader = new Socket(HOSTNUM, COMMANDPORT);
			connected = true;
			input = new BufferedReader(new InputStreamReader(
					socketFromReader.getInputStream()));
			commandOutput = new PrintWriter(socketFromReader.getOutputStream());
			// false turns off the external antenna output cycling in the command thread.
			remoteCommand = new RFIDCommandThread(commandOutput, false);

			commandPoling = new Thread(remoteCommand);
			commandPoling.start();

			// Connected is announced only after the command thread has started.
			sendControlNotification(RFIDMessageTypes.CONNECTION_STATE_CONNECTED);

			return true;
		} catch (UnknownHostException e) {
			System.out.println("ERROR: UnknownHostException, unable to connect");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("ERROR: IOException, unable to connect");
			e.printStackTrace();
		}

		return false;
	}

	private void readTag() {
		// readLine blocks, so after requestStop the loop ends through the IOException raised when
		// closeHost closes the socket.
		while (keepThreadAlive) {
			try {
				if (connected) {
					String line = input.readLine();
					// null: the reader closed the connection
					if (line == null) {
						throw new IOException("connection closed by the reader");
					}
					authenticateAndRecord(line);
				}
			} catch (IOException e) {
				// The connection is lost: reported as a disconnect unless requestStop closed it
				if (keepThreadAlive) {
					sendControlNotification(RFIDMessageTypes.CONNECTION_STATE_DISCONNECTED);
				}
				break;
			} catch (Exception e) {
			}
		}
	}

	private void authenticateAndRecord(String untrimmedstr) {
		String passKey = "";
		// Lines shorter than 24 characters are dropped without further checks.
		if (untrimmedstr.length() >= 24) {
			if (untrimmedstr.contains(",")) {
				// Only the field before the first comma is kept, with every non-word character
				// (anything but letters, digits and underscore) removed.
				passKey = untrimmedstr.split(",")[0];
				passKey = passKey.replaceAll("\\W", "");
			} else {
				passKey = untrimmedstr;
			}

			// A passKey shorter than five characters makes substring throw, and the generic catch
			// in readTag skips that line.
			if (passKey.substring(0, 5).equalsIgnoreCase("Alien")) {
				passKey = passKey.substring(5);
			}
			// Only keys of exactly IVTag.SINGLETAGLENGTH characters are posted; any other length
			// is dropped.
			if (passKey.length() == IVTag.SINGLETAGLENGTH) {
				StringBuffer sb = new StringBuffer(passKey);
				// Each insert shifts later characters by one, so the five inserts put a space
				// after every fourth character of the first five groups: "AAAABBBBCCCC..." becomes
				// "AAAA BBBB CCCC ...".
				sb.insert(4, " ");
				sb.insert(9, " ");
				sb.insert(14, " ");
				sb.insert(19, " ");
				sb.insert(24, " ");

				String formatedString = sb.toString();
				if (debugLogLine) {
					Log.d("IVT", "Line from reader: " + formatedString);
				}
				if (!stringList.containsKey(formatedString)) {
					sendMessage(formatedString);
					stringList.put(formatedString, true);
				}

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

	public synchronized void requestStop() {
		// The flag is cleared before the socket is closed so the resulting IOException in readTag
		// is not reported as a disconnect.
		keepThreadAlive = false;
		if (remoteCommand != null) {
			remoteCommand.requestStop();
		}
		closeHost();
	}

	private void sendMessage(String value) {
		// The formatted tag key travels as the message object.
		Message msg = handler.obtainMessage(RFIDMessageTypes.MESSAGE_NOTIFICATION,
				value);
		handler.sendMessage(msg);
	}

	private void sendControlNotification(int value) {
		Message msg = handler
				.obtainMessage(RFIDMessageTypes.MESSAGE_CONNECTION_STATE);
		// The connection state value travels in arg1.
		msg.arg1 = value;
		handler.sendMessage(msg);
	}

}
