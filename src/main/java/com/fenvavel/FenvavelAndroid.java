/*
 * Start screen for the app: the Begin button opens AgreementActivity, and a private preferences
 * file holds a reader ID created once plus the stored app level. When no app level is stored, the
 * first launch signs the user in through LoginHelper with Auth0. A RequestTask then looks up the
 * account by the profile email and syncs tag types in the background. On success it stores the
 * account type and type group and re-enables Begin. onResume and onPause switch GlobalState's
 * syncable flag so that a pending sync can start only while this screen is showing.
 */
package com.fenvavel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.callback.Callback;
import com.auth0.android.result.UserProfile;
import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.sync.LoginCredentials;
import com.fenvavel.sync.LoginHelper;
import com.fenvavel.sync.SyncCompletionHandler;
import com.fenvavel.sync.SyncType;
import com.fenvavel.sync.SyncWorker;
import com.fenvavel.sync.rds.RDSDatabaseSyncer;
import com.fenvavel.util.SharedPreferencesHelper;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;

/**
 * Implements SyncCompletionHandler with an empty onSyncComplete, so it takes no action when a sync
 * finishes.
 */
public class FenvavelAndroid extends Activity implements SyncCompletionHandler {

	/**
	 * Preferences key for the account type saved after a successful login; while it is absent,
	 * onCreate runs the first-launch login.
	 */
	public static final String APP_LEVEL = "appLevel";
	public static final String ACTIVE_EMPLOYEE_UUID = "employeeUUID";
	public static final String BLUETOOTH_READER_ID = "bluetoothReaderId";
	public static final String USE_WIFI_READER = "useWifiReader";

	public final static String PREFERENCE_FILE="FenvavelPrefs";
	public final static String RDSSYNCTIMESTAMPRESET="rdsSyncTimestampReset86";
	public final static String LASTSYNC="lastSync";
	public final static String READERID="readerId";
	public final static String AGREEMENT="agreement";
	public final static String LAUNCHEDVERSION="vlaunched";
	public final static String LAUNCHED="launched";
	public final static String EMAILACCOUNT="emailAccount";
	public final static String ENTERPRISE_PASSWORD="password";
	public final static String USEWIFI="useWifi";
	public final static String FILENAME="filename";
	public final static String FULL_SYNC="fullSync";
	public final static int APP_LANDSCAPE_ENHANCED=1;
	public final static int APP_COMBINED=2;
	public final static int APP_LANDSCAPE_ENTERPRISE=3;
	public final static int APP_COMBINED_ENTERPRISE=4;
	public final static int APP_LOCATION=5;

	public final static String NEW_CHECK_IN_URL = "https://check-in.example/accountManager";

	ImageButton beginButton;

	private SharedPreferences myPrefs;
	private SharedPreferences.Editor prefEdit;
	private DataBaseHelper myDbHelper;

	private GlobalState gs;


	SweetAlertDialog pDialog;

	public static final String EXTRA_CLEAR_CREDENTIALS = "com.auth0.CLEAR_CREDENTIALS";
	public static final String EXTRA_ACCESS_TOKEN = "com.auth0.ACCESS_TOKEN";

	private Auth0 auth0;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// One Auth0 instance serves both the first-launch login and the logout menu item.
		auth0 = new Auth0(this);

		// beginButton must be assigned before firstLaunch runs below, because firstLaunch disables
		// it.
		beginButton=((ImageButton)findViewById(R.id.buttonBegin));
		View.OnClickListener beginButtonListener=new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent newIntent=new Intent(getBaseContext(),AgreementActivity.class);
				startActivity(newIntent);

			}

		};
		beginButton.setOnClickListener(beginButtonListener);

		// MODE_PRIVATE, so this prefs file belongs to this app alone.
		myPrefs=getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
		prefEdit=myPrefs.edit();

		gs = (GlobalState) getApplication();
		myDbHelper = gs.getDbHelper();

		// The reader ID is generated only when the key is missing, so it stays the same across
		// launches; commit writes it to disk before continuing.
		if(!myPrefs.contains(READERID)){
			UUID id = UUID.randomUUID();
			String uuidStr = id.toString();

			prefEdit.putString(READERID, uuidStr);
			prefEdit.commit();
		}

		// A missing app level means no login result has been stored yet, so sign-in starts at once
		// and Begin stays disabled until it succeeds.
		if(!myPrefs.contains(APP_LEVEL)){
			firstLaunch();
		}

	}

	@Override
	protected void onResume(){
		super.onResume();

		// Sync is allowed only while this screen is in the foreground. A pending flag is cleared
		// on every resume, and with auto-sync on the sync that waited for it starts now.
		gs.setCurrentlySyncable(true);
		if(gs.isSyncPending()){
			gs.setSyncPending(false);

			if(SharedPreferencesHelper.getAutoSyncEnabled(FenvavelAndroid.this)){
				SharedPreferencesHelper.getReaderId(this);
				// Hands the pending sync to WorkManager as a single run of SyncWorker instead of
				// running it on this screen.
				WorkManager.getInstance(getApplicationContext()).enqueue(new OneTimeWorkRequest.Builder(SyncWorker.class).build());
			}

		}
	}

	@Override
	protected void onPause(){
		super.onPause();

		// Cleared on pause, so the flag is true only between this screen's onResume and onPause.
		gs.setCurrentlySyncable(false);
	}

	private void firstLaunch(){
		// Begin stays disabled until onPostExecute stores a login result; both failure paths only
		// show a toast, so it remains disabled in that case.
		beginButton.setEnabled(false);

		LoginHelper.login(auth0, this, mainScreenAfterLoginCallback);
	}

	/**
	 * Login result handler; success moves on to the account lookup, and failure shows the error
	 * message.
	 */
	Callback<UserProfile, AuthenticationException> mainScreenAfterLoginCallback = new Callback<UserProfile, AuthenticationException>() {

		@Override
		public void onSuccess(final UserProfile userProfile) {

			// The email lookup and the tag-type sync do network and database work, so they run in
			// RequestTask's doInBackground rather than here.
			new RequestTask(userProfile).execute();

		}

		@Override
		public void onFailure(AuthenticationException error) {
			Toast.makeText(FenvavelAndroid.this,"Error: "+error.getMessage(),Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Non-cancelable progress dialog kept in pDialog so that RequestTask.onPostExecute can dismiss
	 * it.
	 */
	private void buildConnectingDialog(){
		pDialog= new SweetAlertDialog(FenvavelAndroid.this, SweetAlertDialog.PROGRESS_TYPE);
		pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
		pDialog.setTitleText("Authenticating With Invisi-Tag");
		pDialog.setCancelable(false);
		pDialog.show();
	}

	private void showLogInSuccessDialog(){
		new SweetAlertDialog(FenvavelAndroid.this, SweetAlertDialog.SUCCESS_TYPE)
				.setTitleText("Login Successful")
				.setConfirmText("Ok!")
				.setContentText("You are ready to use\n Invisi-Tag!")
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismissWithAnimation();
					}
				})
				.show();
	}

	@Override
	public void onSyncComplete() {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	/**
	 * Runs onPreExecute (dialog shown), then doInBackground (lookup and sync off the main thread),
	 * then onPostExecute (dialog dismissed, result stored), in that order.
	 */
	class RequestTask extends AsyncTask<Void, Void, Void> {

		private UserProfile userProfile;

		public RequestTask(UserProfile userProfile){
			this.userProfile = userProfile;
		}

		/**
		 * Written on the background thread and read in onPostExecute; null means the email lookup
		 * returned nothing and the login counts as failed.
		 */
		private LoginCredentials loginResponse = null;


		@Override
		protected void onPreExecute() {
			buildConnectingDialog();

		}

		@Override
		protected Void doInBackground(Void... voids) {

			loginResponse = LoginHelper.getUserInfo(userProfile.getEmail());

			if(loginResponse != null){

				//Sync typeinfo
				boolean fullSync = true;
				// Full sync of tag types only, using the account's type group and account type;
				// the other arguments are left empty, null or zero.
				RDSDatabaseSyncer rdsdb = new RDSDatabaseSyncer(fullSync, "", "", myDbHelper, null, 0L, 0L,loginResponse.typesGroup, SyncType.NORMAL, loginResponse.accountType);

				// Sync errors are only printed, so onPostExecute still reports success whenever
				// loginResponse is non-null.
				try {
					rdsdb.syncTagTypes();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			pDialog.dismiss();

			if(loginResponse != null){
				// Once the app level is stored, later launches skip firstLaunch in onCreate.
				prefEdit.putInt(APP_LEVEL,loginResponse.accountType);
				prefEdit.commit();
				SharedPreferencesHelper.setAccountTypeGroup(loginResponse.typesGroup, FenvavelAndroid.this);
				beginButton.setEnabled(true);
				showLogInSuccessDialog();
			}else{
				Toast.makeText(FenvavelAndroid.this,"Login Failed",Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()){
			case R.id.updateAccount:
				// Signs out through LoginHelper with the same Auth0 instance; returning true marks
				// the item as handled.
				LoginHelper.logout(auth0,FenvavelAndroid.this);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}



	}

}
