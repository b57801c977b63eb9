/*
 * Contract for code that reacts when a sync finishes.
 */
package com.fenvavel.sync;

public interface SyncCompletionHandler {
	
	public void onSyncComplete();
	
}
