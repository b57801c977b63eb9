/*
 * Integer codes in two groups: top-level message types, and the states carried by
 * MESSAGE_CONNECTION_STATE. The groups reuse the values 1-3, so a state value only has meaning
 * inside its message.
 */
package com.fenvavel.util;

public class RFIDMessageTypes {
	
	//top level message types
	public static final int BUSY_STATE_CHANGED_NOTIFICATION 	= 1;
	public static final int MESSAGE_NOTIFICATION 		    	= 2;
	public static final int MESSAGE_CONNECTION_STATE 	    	= 3;
	public static final int MESSAGE_BATTERY_LIFE 	        	= 4;
	public static final int MESSAGE_EPC_RSSI 	        		= 5;

	//MESSAGE_CONNECTION_STATE message types
	public static final int CONNECTION_STATE_CONNECTED 	    	= 1;
	public static final int CONNECTION_STATE_DISCONNECTED	   	= 2;
	public static final int CONNECTION_STATE_FAILED 	    	= 3;
	public static final int CONNECTION_STATE_CONNECTING    		= 4;
}
