/*
 * Gives the Android sync framework an adapter, built through either of the framework's two
 * constructor signatures, that keeps the creating context and its content resolver for use while a
 * sync runs.
 */
package com.fenvavel.sync.background;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
	/**
	 * Both constructors fill these two fields the same way, from the context they are given.
	 */
	Context mContext;
	ContentResolver mContentResolver;
	
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContext = context;
        mContentResolver = context.getContentResolver();
    }
    
    /**
     * Also passes whether the framework may run syncs for several accounts at once.
     */
    public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
    	super(context, autoInitialize, allowParallelSyncs);
    	mContext = context;
    	mContentResolver = context.getContentResolver();
    }
    
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
			SyncResult syncResult) {
	}

}
