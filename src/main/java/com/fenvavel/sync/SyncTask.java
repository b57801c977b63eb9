/*
 * Runs one cloud sync of the local database behind a progress dialog and reports the outcome to
 * the user. A caller creates the task and calls login(). Whether the profile comes from stored
 * credentials or an interactive login, it ends in afterLoginCallback, which keeps the profile and
 * starts the task. The background step looks up the account by email, checks the app version and
 * hands the work to RDSDatabaseSyncer, which reports its stages back through updateSyncProgress.
 * On the UI thread the result code then picks a dialog, and the completion handler, if one was
 * given, is called both when the task ends and when login fails.
 */
package com.fenvavel.sync;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.authentication.storage.CredentialsManager;
import com.auth0.android.authentication.storage.CredentialsManagerException;
import com.auth0.android.authentication.storage.SharedPreferencesStorage;
import com.auth0.android.callback.Callback;
import com.auth0.android.result.Credentials;
import com.auth0.android.result.UserProfile;
import com.fenvavel.R;
import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.sync.rds.RDSDatabaseSyncer;
import com.fenvavel.util.SharedPreferencesHelper;

/**
 * Progress codes 1 to 4 go through publishProgress to onProgressUpdate, and result codes 5 to 11
 * are returned by doInBackground. The two ranges do not overlap, so each value has one meaning.
 */
public class SyncTask extends AsyncTask<Void, Integer, Integer> implements SyncProgressUpdater {
    public static final int PROGRESS_SYNC_MODE = 1;
    public static final int PROGRESS_SYNC_CONNECTING = 2;
    public static final int PROGRESS_SYNCING = 3;
    public static final int PROGRESS_WIFI_MODE = 4;
    public static final int RESULT_NO_CONNECT = 5;
    public static final int RESULT_CANCEL = 6;
    public static final int RESULT_SYNC_SUCCESS = 7;
    public static final int RESULT_SYNC_FAIL = 8;
    public static final int RESULT_SYNC_NOT_NEEDED = 9;
    public static final int RESULT_SYNC_ACCESS_DENIED = 10;
    public static final int RESULT_SYNC_APP_OUT_OF_DATE = 11;

    private Activity callingActivity;
    /**
     * Created in onPreExecute and null before then, which is why dismissProgressDialog checks for
     * null.
     */
    SweetAlertDialog progressDialog;
    private DataBaseHelper myDatabaseHelper;
    private SyncType syncType;

    /**
     * Set by syncDatabase on the background thread and read by onPostExecute once the task ends;
     * it is empty when the syncer reports failure.
     */
    private String syncNotification;
    private Auth0 auth0;
    /**
     * Null until afterLoginCallback succeeds; sync() reads its email, so the task must be started
     * through login() and not by calling execute() directly.
     */
    private UserProfile auth0UserProfile;
    private SyncCompletionHandler syncCompletionHandler;

    /**
     * onSuccess starts the task with execute(), and an AsyncTask instance can run only once, so
     * login() should be called once per SyncTask.
     */
    Callback<UserProfile, AuthenticationException> afterLoginCallback = new Callback<UserProfile, AuthenticationException>() {
        @Override
        public void onSuccess(UserProfile profile) {
            auth0UserProfile = profile;
            execute();
        }

        @Override
        public void onFailure(AuthenticationException error) {
            // The task never ran on this path, so no progress dialog exists. Only the failure
            // dialog is shown, and the handler is still notified so the caller is not left
            // waiting.
            callingActivity.runOnUiThread(() -> {
                buildSyncFailedDialog();
                if (syncCompletionHandler != null) {
                    syncCompletionHandler.onSyncComplete();
                }
            });
        }
    };

    public SyncTask(Activity context, DataBaseHelper databaseHelper, SyncType syncType, SyncCompletionHandler syncCompletionHandler) {
        callingActivity = context;
        myDatabaseHelper = databaseHelper;
        this.syncType = syncType;
        this.syncCompletionHandler = syncCompletionHandler;
        auth0 = new Auth0(context);
    }

    /**
     * Both branches end in afterLoginCallback. A logged-in user first tries the stored
     * credentials, and anyone else goes straight to the interactive Auth0 login.
     */
    public void login() {
        if (LoginHelper.isLoggedIn(callingActivity)) {
            AuthenticationAPIClient apiClient = new AuthenticationAPIClient(auth0);
            CredentialsManager credentialsManager = new CredentialsManager(apiClient, new SharedPreferencesStorage(callingActivity));
            credentialsManager.getCredentials(new Callback<Credentials, CredentialsManagerException>() {
                @Override
                public void onSuccess(Credentials credentials) {
                    LoginHelper.getAuth0UserInfo(auth0, credentials, afterLoginCallback);
                }

                @Override
                public void onFailure(CredentialsManagerException error) {
                    // Stored credentials could not be produced, so this falls back to the
                    // interactive login and the user is prompted.
                    LoginHelper.login(auth0, callingActivity, afterLoginCallback);
                }
            });
        } else {
            LoginHelper.login(auth0, callingActivity, afterLoginCallback);
        }
    }

    @Override
    protected void onPreExecute() {
        buildConnectingDialog();
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        return sync();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Values not matched below leave the dialog text unchanged.
        for (int value : values) {
            switch (value) {
                case PROGRESS_SYNC_MODE:
                    progressDialog.setContentText("Switching to Sync Mode...");
                    break;
                case PROGRESS_SYNC_CONNECTING:
                    progressDialog.setContentText("Connecting to Cloud...");
                    break;
                case PROGRESS_SYNCING:
                    progressDialog.setContentText("Syncing With Cloud..");
                    break;
                case PROGRESS_WIFI_MODE:
                    progressDialog.setContentText("Enabling Wifi...");
                    break;

            }
        }

    }

    @Override
    protected void onPostExecute(final Integer result) {
        // Each result shows at most one dialog. Codes with no branch, such as RESULT_CANCEL, show
        // none but still dismiss the progress dialog and notify the handler. For example, a task
        // cancelled before doInBackground runs arrives here as RESULT_CANCEL through onCancelled
        // and ends with just the dismissal and the handler call.
        callingActivity.runOnUiThread(new Runnable() {
            public void run() {
                dismissProgressDialog();

                if (result == RESULT_SYNC_SUCCESS) {
                    buildSyncSuccessfulDialog(syncNotification);

                } else if (result == RESULT_SYNC_FAIL) {
                    buildSyncFailedDialog();
                } else if (result == RESULT_NO_CONNECT) {
                    buildConnectionFailedDialog();
                } else if (result == RESULT_SYNC_ACCESS_DENIED) {
                    buildSyncFailedDialog();
                } else if (result == RESULT_SYNC_APP_OUT_OF_DATE) {
                    buildSyncVersionOutOfDateDialog();
                }

                // Runs after the dialog is shown, for every result code, so callers always learn
                // that the task is over.
                if (syncCompletionHandler != null) {
                    syncCompletionHandler.onSyncComplete();
                }
            }
        });
    }

    // A cancelled task gets onCancelled in place of onPostExecute, and ends the same way. The
    // result is null when the task was cancelled before doInBackground ran.
    @Override
    protected void onCancelled(Integer result) {
        onPostExecute(result == null ? RESULT_CANCEL : result);
    }

    /**
     * Sync the databaseHelper and return whether the synching was successful or not
     *
     * @return - success or failure of synching
     */
    private boolean syncDatabase(LoginCredentials loginCredentials) {
        // The full-sync flag, app type and reader id all come from shared preferences, and the
        // account id and types group come from the looked-up credentials. On success the stored
        // sync times advance and the syncer's notification text is kept for the success dialog.
        long lastSyncTimestamp = SharedPreferencesHelper.getLastSyncTime(callingActivity);
        long extraInformationTimestamp = SharedPreferencesHelper.getExtraInformationSynctimestamp(callingActivity);
        boolean isFullSync = SharedPreferencesHelper.getIsFullSync(callingActivity);
        int appType = SharedPreferencesHelper.getAppType(callingActivity);
        String readerId = SharedPreferencesHelper.getReaderId(callingActivity);
        RDSDatabaseSyncer syncer = new RDSDatabaseSyncer(isFullSync, readerId, loginCredentials.accountId, myDatabaseHelper,
                this, lastSyncTimestamp, extraInformationTimestamp, loginCredentials.typesGroup, syncType, appType);
        // Read once before syncing. The same value is given to the syncer and stored as both
        // timestamps, so after a success the two stored times are equal.
        long nowTime = System.currentTimeMillis();
        boolean success = syncer.syncDatabase(nowTime);
        if (success) {
            SharedPreferencesHelper.setLastSyncTime(callingActivity, nowTime);
            SharedPreferencesHelper.setExtraInformationSyncTimestamp(nowTime, callingActivity);
            syncNotification = syncer.buildSyncNotification();
        } else {
            syncNotification = "";
        }
        return success;
    }

    /**
     * Starts as RESULT_SYNC_FAIL and changes only when a branch below decides. Any exception is
     * caught and leaves the failure code, because result is set only after syncDatabase returns.
     */
    private int sync() {
        int result = RESULT_SYNC_FAIL;
        LoginCredentials loginCredentials = LoginHelper.getUserInfo(auth0UserProfile.getEmail());
        if (loginCredentials != null) {
            // Stored before the version check, so the types group is saved even when the result is
            // RESULT_SYNC_APP_OUT_OF_DATE.
            SharedPreferencesHelper.setAccountTypeGroup(loginCredentials.typesGroup, callingActivity);
            try {
                int currentVersion = callingActivity.getPackageManager().getPackageInfo(callingActivity.getPackageName(), 0).versionCode;
                // Compares the installed versionCode with the account's minimum. For example,
                // version 12 against a minimum of 14 returns RESULT_SYNC_APP_OUT_OF_DATE without
                // contacting the database, while 14 or higher goes on to sync.
                if (currentVersion >= loginCredentials.minimumAppVersion) {

                    publishProgress(PROGRESS_SYNC_CONNECTING);

                    // Cancellation is checked only here, between connecting and syncing; a cancel
                    // during syncDatabase is not seen by this method.
                    if (!isCancelled()) {
                        publishProgress(PROGRESS_SYNCING);
                        if (syncDatabase(loginCredentials)) {
                            result = RESULT_SYNC_SUCCESS;
                        }
                    } else {
                        result = RESULT_CANCEL;
                    }
                } else {
                    result = RESULT_SYNC_APP_OUT_OF_DATE;
                }
            } catch (Exception e) {
                // Covers both a failed package lookup and any exception thrown during
                // syncDatabase; in each case the caller gets RESULT_SYNC_FAIL.
                e.printStackTrace();
            }

        } else {
            // No credentials came back for the email, so the account is treated as having no
            // access.
            result = RESULT_SYNC_ACCESS_DENIED;
        }

        return result;
    }

    /**
     * Public and safe to call before onPreExecute or after the dialog is gone, since it checks for
     * null and for a showing dialog.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The syncer calls this from the background thread, so the text update is posted to the UI
     * thread. Updates are skipped once the dialog is no longer showing. Each message names the
     * stage just finished and the one starting next.
     */
    @Override
    public void updateSyncProgress(final IVTSyncProgress progress) {
        callingActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog.isShowing()) {
                    switch (progress) {
                        case IVT_SYNC_STARTED:
                            progressDialog.setContentText("Syncing PSA Jobs...");
                            break;
                        case IVT_SYNC_PSA_JOBS:
                            progressDialog.setContentText("Synced PSA Jobs. \nSyncing Tags...");
                            break;
                        case IVT_SYNC_TAGS_SYNCED:
                            progressDialog.setContentText("Synced Tags. \nSyncing Employees...");
                            break;
                        case IVT_SYNC_EMPLOYEES_SYNCED:
                            progressDialog.setContentText("Synced Employees. \nSyncing Jobs...");
                            break;
                        case IVT_SYNC_JOBS_SYNCED:
                            progressDialog.setContentText("Synced Jobs. \nSyncing Tag In Jobs...");
                            break;
                        case IVT_SYNC_TAGS_IN_JOB_SYNCED:
                            progressDialog.setContentText("Synced Tags In Jobs. \nSyncing Reports...");
                            break;
                        case IVT_SYNC_REPORTS_SYNCED:
                            progressDialog.setContentText("Synced Reports. \nSyncing Dispatch...");
                            break;
                        case IVT_SYNC_DISPATCH_SYNCED:
                            progressDialog.setContentText("Synced Dispatch. \nSyncing Pre Dispatch Jobs...");
                            break;
                        case IVT_SYNC_PRE_DISPATCH_JOBS:
                            progressDialog.setContentText("Synced Pre Dispatch Jobs. ");
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * Not cancellable, so the dialog stays up until onPostExecute dismisses it; its text is later
     * replaced by progress messages.
     */
    private void buildConnectingDialog() {
        progressDialog = new SweetAlertDialog(callingActivity, SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        progressDialog.setTitleText("Syncing with Cloud");
        progressDialog.setContentText("Establishing connection with cloud database");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void buildSyncSuccessfulDialog(String notificationText) {
        // Skipped when the activity is finishing, because a dialog cannot be shown on a closing
        // window. The same guard is used in each result dialog.
        if (!callingActivity.isFinishing()) {
            View dialogView = callingActivity.getLayoutInflater().inflate(R.layout.dialog_longtext, null);
            TextView textView = (TextView) dialogView.findViewById(R.id.message);
            textView.setText(notificationText);
            final SweetAlertDialog dialog = new SweetAlertDialog(callingActivity, SweetAlertDialog.SUCCESS_TYPE)
                    .setTitleText("Sync Complete!")
                    .setCustomView(dialogView);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Shared by RESULT_SYNC_FAIL, RESULT_SYNC_ACCESS_DENIED and a login failure, so all three show
     * the same internet message.
     */
    private void buildSyncFailedDialog() {
        if (!callingActivity.isFinishing()) {
            View dialogView = callingActivity.getLayoutInflater().inflate(R.layout.dialog_sync_text, null);
            TextView textView = (TextView) dialogView.findViewById(R.id.message);
            textView.setText("Ensure your device can connect to the internet.");
            final SweetAlertDialog dialog = new SweetAlertDialog(callingActivity, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("Sync Failed!").setCustomView(dialogView);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    private void buildSyncVersionOutOfDateDialog() {
        if (!callingActivity.isFinishing()) {
            View dialogView = callingActivity.getLayoutInflater().inflate(R.layout.dialog_sync_text, null);
            TextView textView = (TextView) dialogView.findViewById(R.id.message);
            textView.setText("There is a new version on the app store. Please update your app and try again.");
            final SweetAlertDialog dialog = new SweetAlertDialog(callingActivity, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("App out of date!").setCustomView(dialogView);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Used only for RESULT_NO_CONNECT; it carries the same message as the failed dialog under a
     * different title.
     */
    private void buildConnectionFailedDialog() {
        if (!callingActivity.isFinishing()) {
            View dialogView = callingActivity.getLayoutInflater().inflate(R.layout.dialog_sync_text, null);
            TextView textView = (TextView) dialogView.findViewById(R.id.message);
            textView.setText("Ensure your device can connect to the internet.");
            final SweetAlertDialog dialog = new SweetAlertDialog(callingActivity, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("Connection Failed!").setCustomView(dialogView);
            dialog.setCancelable(false);
            dialog.show();
        }
    }
}
