/*
 * Runs a sync as WorkManager background work, with no dialog and no user prompt. It builds login
 * credentials from the account login and password kept in shared preferences, then calls
 * RDSDatabaseSyncer directly and maps its boolean outcome to a work result.
 */
package com.fenvavel.sync;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.sync.rds.RDSDatabaseSyncer;
import com.fenvavel.util.SharedPreferencesHelper;

public class SyncWorker extends Worker {

    public SyncWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Context applicationContext = getApplicationContext();

        String reader = SharedPreferencesHelper.getReaderId(applicationContext);
        String login = SharedPreferencesHelper.getAccountLogin(applicationContext);
        String password = SharedPreferencesHelper.getAccountPassword(applicationContext);
        LoginCredentials loginCredentials = LoginHelper.getCredentials(login, password);

        long lastSyncTimestamp = SharedPreferencesHelper.getLastSyncTime(applicationContext);
        long extraInformationTimestamp = SharedPreferencesHelper.getExtraInformationSynctimestamp(applicationContext);
        int appType = SharedPreferencesHelper.getAppType(applicationContext);
        DataBaseHelper dbHelper = new DataBaseHelper(applicationContext);

        // Passes null as the progress updater because there is no UI to update, and it always
        // requests a sync that is not a full sync, whatever flag is stored.
        RDSDatabaseSyncer syncer = new RDSDatabaseSyncer(false, reader, loginCredentials.accountId, dbHelper,
                null, lastSyncTimestamp, extraInformationTimestamp, loginCredentials.typesGroup, SyncType.NOTIFICATION, appType);

        // The stored last sync time is passed as the sync time, and no timestamps are written back
        // here, unlike SyncTask, which passes the current time and stores it after success.
        if (syncer.syncDatabase(lastSyncTimestamp)) {
            return ListenableWorker.Result.success();
        } else {
            // Failure, not retry, so WorkManager does not rerun this piece of work.
            return ListenableWorker.Result.failure();
        }
    }
}
