/*
 * Posts an account id and a sync timestamp as JSON to a fixed endpoint and reports whether the
 * server answered with a success status; any exception along the way returns false.
 */
package com.fenvavel.sync;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class SyncMessageCreationManager {

	public final static String SYNC_MESSAGE_CREATION_URL = "https://account-service.example/sendSyncNotification";
	private static final MediaType JSON
	= MediaType.parse("application/json; charset=utf-8");

	public static boolean sendSyncMessage(String accountId, long lastSyncTime)
	{
		
		HttpUrl.Builder urlBuilder = HttpUrl.parse(SYNC_MESSAGE_CREATION_URL).newBuilder();
		// No parameters are added, so the URL is just the constant after HttpUrl parsing.
		String url =  urlBuilder.build().toString();
		
		Response response = null;
		
		try
		{
			OkHttpClient client = new OkHttpClient();
			
			JSONObject postBody = new JSONObject();
			postBody.put("accountId", accountId);
			// The timestamp is sent as a string, e.g. 12345 becomes "12345".
			postBody.put("syncTimestamp", String.valueOf(lastSyncTime));

			RequestBody postBodyJson = RequestBody.create(JSON, postBody.toString()); 
			
			Request postReq = new Request.Builder()
			.url(url)
			.post(postBodyJson)
			.build();
			response = client.newCall(postReq).execute();
			
			// isSuccessful is true only for status codes 200 to 299; the response body is not
			// read.
			return response.isSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
		
	}
	
}
