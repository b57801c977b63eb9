/*
 * Application object that activities reach through getApplication() for shared state. It holds the
 * lazily created database helper, the current barcode and signature listeners, one
 * HybridJobSyncer, and two sync flags. FenvavelAndroid sets these flags on resume and pause. The
 * sync progress and completion callbacks are empty.
 */
package com.fenvavel;

import com.fenvavel.barcode.BarcodeListener;
import com.fenvavel.bt.TSLBluetoothDeviceApplication;
import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.sync.IVTSyncProgress;
import com.fenvavel.sync.SyncCompletionHandler;
import com.fenvavel.sync.SyncProgressUpdater;
import com.fenvavel.sync.hybrid.HybridJobSyncer;
import com.fenvavel.ui.SignatureListener;

public class GlobalState extends TSLBluetoothDeviceApplication implements SyncProgressUpdater, SyncCompletionHandler{

	private DataBaseHelper dbHelper;
	private BarcodeListener currentBarcodeListener;
	/**
	 * Built during field initialization with this application, before onCreate runs.
	 */
	private HybridJobSyncer hybridJobSyncer = new HybridJobSyncer(this);
	private boolean isCurrentlySyncable;
	/**
	 * Read and cleared by FenvavelAndroid.onResume, which then queues a sync if auto-sync is on.
	 */
	private boolean isSyncPending;
	private SignatureListener currentSignatureListener;

	@Override
	public void onCreate(){
		super.onCreate();
		// Both flags start false, so nothing counts as syncable until a screen resumes and sets
		// the flag.
		isCurrentlySyncable = false;
		isSyncPending = false;
	}


	/**
	 * Created on the first call and reused after that, so every caller shares one helper until
	 * setDbHelper replaces it.
	 */
	public DataBaseHelper getDbHelper(){
		if(dbHelper == null){
			dbHelper = new DataBaseHelper(this);
		}

		return dbHelper;
	}

	public void setDbHelper(DataBaseHelper dbHelper){
		this.dbHelper = dbHelper;
	}

	public BarcodeListener getCurrentBarcodeListener(){
		return currentBarcodeListener;
	}

	public void setCurrentBarcodeListener(BarcodeListener currentBarcodeListener){
		this.currentBarcodeListener = currentBarcodeListener;
	}

	public HybridJobSyncer getHybridJobSyncer(){
		return hybridJobSyncer;
	}


	@Override
	public void updateSyncProgress(IVTSyncProgress syncProgress){

	}

	@Override
	public void onSyncComplete(){

	}

	public boolean isCurrentlySyncable() {
		return isCurrentlySyncable;
	}

	public void setCurrentlySyncable(boolean isCurrentlySyncable) {
		this.isCurrentlySyncable = isCurrentlySyncable;
	}

	public boolean isSyncPending() {
		return isSyncPending;
	}

	public void setSyncPending(boolean isSyncPending) {
		this.isSyncPending = isSyncPending;
	}

	public SignatureListener getCurrentSignatureListener() {
		return currentSignatureListener;
	}

	public void setCurrentSignatureListener(SignatureListener currentSignatureListener) {
		this.currentSignatureListener = currentSignatureListener;
	}
}
