/*
 * Looks up account details over HTTP and runs sign-in and sign-out through the Auth0 SDK.
 * getCredentials and getUserInfo each send a blocking OkHttp GET, parse the JSON reply into a
 * LoginCredentials, and return null if the request, the JSON parsing or the number conversion
 * throws. Because they block, they must run off Android's main thread, and callers must check for
 * null. login opens a web sign-in, saves the returned tokens in a shared-preferences credentials
 * manager, then fetches the user profile for the caller's callback. logout clears that same
 * storage after a successful web sign-out, and isLoggedIn reads it.
 */
package com.fenvavel.sync;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.authentication.storage.CredentialsManager;
import com.auth0.android.authentication.storage.SharedPreferencesStorage;
import com.auth0.android.callback.Callback;
import com.auth0.android.provider.WebAuthProvider;
import com.auth0.android.result.Credentials;
import com.auth0.android.result.UserProfile;
import com.fenvavel.R;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class LoginHelper {
	
	/**
	 * Base address for getUserInfo; the userName query parameter is appended per call.
	 */
	public static final String USER_INFO_API_URL = "http://user-service.example/userInfo";
	
	public static LoginCredentials getCredentials(String email, String password)
	{
		// Stays null unless every field below is read and converted, so a partial or malformed
		// reply yields null rather than a half-filled object.
		LoginCredentials creds = null;
		String getLimCredsUrl = "https://account-service.example/accountManager";
		HttpUrl.Builder urlBuilder = HttpUrl.parse(getLimCredsUrl).newBuilder();
		urlBuilder.addQueryParameter("email",email);
		urlBuilder.addQueryParameter("pass",String.valueOf(password));
		String url =  urlBuilder.build().toString();
		
		OkHttpClient client = new OkHttpClient();
		
		Request req = new Request.Builder().url(url).get().build();
		
		try {
			// execute blocks the calling thread until the response arrives or the call fails.
			Response resp = client.newCall(req).execute();
			
			// Reads the whole body as text; a non-JSON body makes the JSONObject constructor
			// throw, and the method returns null.
			JSONObject json = new JSONObject(resp.body().string());
			String accountId = json.getString("account_id");
			int android_sync_version_min = json.getInt("min_android_sync_version");
			String typesGroup = json.getString("typesGroup");
			String accountType = json.getString("account_type");

			creds = new LoginCredentials();
			creds.accountId = accountId;
			creds.email = email;
			creds.password = password;
			creds.minimumAppVersion = android_sync_version_min;
			creds.typesGroup = typesGroup;
			// account_type arrives as text and is converted here, e.g. "4" becomes 4; a
			// non-numeric value throws NumberFormatException and the method returns null.
			creds.accountType = Integer.parseInt(accountType);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return creds;
		
	}
	
	/**
	 * Same pattern as getCredentials but keyed by user name, against a different endpoint with
	 * camelCase keys. The reply carries no password or minimum version, so these are set to an
	 * empty string and 0.
	 */
	public static LoginCredentials getUserInfo(String userName)
	{
		LoginCredentials creds = null;
		HttpUrl.Builder urlBuilder = HttpUrl.parse(USER_INFO_API_URL).newBuilder();
		urlBuilder.addQueryParameter("userName",userName);
		String url =  urlBuilder.build().toString();
		
		OkHttpClient client = new OkHttpClient();
		
		Request req = new Request.Builder().url(url).get().build();
		
		try {
			Response resp = client.newCall(req).execute();
			
			JSONObject json = new JSONObject(resp.body().string());
			String accountId = json.getString("accountId");
			String typesGroup = json.getString("typesGroup");
			String accountType = json.getString("accountType");

			creds = new LoginCredentials();
			creds.accountId = accountId;
			creds.email = userName;
			creds.password = "";
			creds.minimumAppVersion = 0;
			creds.typesGroup = typesGroup;
			creds.accountType = Integer.parseInt(accountType);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return creds;
		
	}

	/**
	 * Sign-in failures only show a toast and never reach next; next receives only the outcome of
	 * the later profile request.
	 */
	public static void login(final Auth0 auth0, final Activity callingActivity, final Callback<UserProfile, AuthenticationException> next)
	{
        AuthenticationAPIClient aClient = new AuthenticationAPIClient(auth0);

        final CredentialsManager auth0CredentialsManager = new CredentialsManager(aClient, new SharedPreferencesStorage(callingActivity));
        WebAuthProvider.login(auth0)
                .withScheme("demo")
				.withAudience(String.format("https://%s/userinfo", callingActivity.getString(R.string.com_auth0_domain)))
				.withScope( "openid email app_metadata")
                .start(callingActivity, new Callback<Credentials, AuthenticationException>() {
                    @Override
                    public void onFailure(final AuthenticationException exception) {
                        Toast.makeText(callingActivity, "Error: " + exception.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(final Credentials credentials) {

                        // Tokens are stored before the profile request, so they persist and
                        // isLoggedIn can succeed even if that request fails.
                        auth0CredentialsManager.saveCredentials(credentials);

						// Uses the access token from this sign-in; the profile or error goes
						// straight to the caller's callback.
						getAuth0UserInfo(auth0,credentials,next);
                    }
                });	
	}
	
	public static void logout(Auth0 auth0,Context context)
	{
	    AuthenticationAPIClient aClient = new AuthenticationAPIClient(auth0);
	    // Uses the same SharedPreferencesStorage as login and isLoggedIn, so clearing it here
	    // changes what isLoggedIn reports.
	    final CredentialsManager auth0CredentialsManager = new CredentialsManager(aClient, new SharedPreferencesStorage(context));
		WebAuthProvider.logout(auth0)
		  .withScheme("demo")
		  .start(context, new Callback<Void, AuthenticationException>() {
		      @Override
		      public void onSuccess(Void payload) {
		    	  auth0CredentialsManager.clearCredentials();
		      }
		
		      @Override
		      public void onFailure(AuthenticationException error) {
		      }
		  });
	}
	
	public static boolean isLoggedIn(final Activity activity)
	{
		// Builds a fresh Auth0 instance configured from the activity's resources rather than
		// taking one from the caller.
		final Auth0 auth0 = new Auth0(activity);

        AuthenticationAPIClient aClient = new AuthenticationAPIClient(auth0);
        final CredentialsManager auth0CredentialsManager = new CredentialsManager(aClient, new SharedPreferencesStorage(activity));

        // Answers from the locally stored credentials only; the result is true only after login
        // has saved credentials that logout has not cleared.
        if (!auth0CredentialsManager.hasValidCredentials())
        {
        	return false;
        }
        else
        {
        	return true;
        }
	}
	
	/**
	 * The callback receives either the user profile or the error from the user-info request made
	 * with the access token.
	 */
	public static void getAuth0UserInfo(Auth0 auth0, Credentials credentials, final Callback<UserProfile, AuthenticationException> callback) {
        AuthenticationAPIClient aClient = new AuthenticationAPIClient(auth0);
        aClient.userInfo(credentials.getAccessToken())
                .start(callback);
    }

}
