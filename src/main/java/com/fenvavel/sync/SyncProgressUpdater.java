package com.fenvavel.sync;

public interface SyncProgressUpdater {
	
	/**
	 * Called when sync progress update may be needed
	 * @param progress The IVTSyncProgress value indicating how much progress has been made
	 */
	
	public void updateSyncProgress(IVTSyncProgress progress);

}
