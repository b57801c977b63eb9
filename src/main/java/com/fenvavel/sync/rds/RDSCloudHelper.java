/*
 * Base for per-entity cloud helpers. Each subclass maps its type to JSON, queues outgoing records
 * in pushList through pushObject, sends them with flushPushList, and fetches cloud copies either
 * by UUID or page by page. The shared methods here build OkHttp GET, POST and PUT requests that
 * carry accountId as a query parameter. They run those requests synchronously on the calling
 * thread and turn any non-2xx status into an IOException.
 */
package com.fenvavel.sync.rds;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RDSCloudHelper<T> {
	
	public static final int PUSH_LIST_LIMIT = 1000;
	
	/**
	 * Content type for every POST and PUT body built here.
	 */
	protected static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	
	public static final String API_BASE_URL = "https://private-api.example/";
	
	String accountId;
	String readerId;
	/**
	 * Filled by subclass pushObject calls; the subclasses shown swap in a new empty array only
	 * after the put succeeds, so a failed flush keeps the queued records.
	 */
	JSONArray pushList;
	
	/**
	 * One client per helper; HybridJobSyncer creates new helpers for every step of every job.
	 */
	OkHttpClient client;
	
	public RDSCloudHelper(String accountId, String readerId) {
		this.accountId = accountId;
		this.readerId = readerId;
		pushList = new JSONArray();
		client = new OkHttpClient();
	}
	
	public abstract void pushObject(T object) throws JSONException;

	public abstract void flushPushList() throws IOException;
	
	/**
	 * Returns only the records the server sent back, keyed by cloudUUID; callers treat a missing
	 * key as no cloud copy.
	 */
	public abstract HashMap<String, T> getObjectsWithUUIDArray(ArrayList<T> pullList) throws IOException;
	
	public abstract void getNextObjectGroup(ArrayList<T> pullList, long timeLastSync, int rowOffset) throws JSONException, IOException;
	
	//MARK: Take JsonObjects from a JsonArray and turn each into an object in an ArrayList
	public abstract ArrayList<T> getObjectsFromJson(JSONArray dataRows) throws JSONException;
	
	
	//MARK: Build Request Using GET and Query Parameters
	public String buildRequestForGet(String baseURLString, String accountId, int offset, long lastSync) throws IOException {
		
		HttpUrl.Builder urlBuilder = HttpUrl.parse(baseURLString).newBuilder();
		urlBuilder.addQueryParameter("accountId", accountId);
		// Example: lastSync 1500 and offset 0 give the query
		// accountId=…&syncTimestamp=1500&rowOffset=0.
		urlBuilder.addQueryParameter("syncTimestamp", String.valueOf(lastSync));
		urlBuilder.addQueryParameter("rowOffset", String.valueOf(offset));
		String urlString = urlBuilder.build().toString();
		
		Request workingRequest = new Request.Builder().url(urlString).get().build();
		return runRequest(workingRequest);
	}
	
	//MARK: Build Request Using POST and Query Parameters
	public String buildRequestForListFetch(String baseURLString, String accountId, String pullList) throws IOException {
		
		HttpUrl.Builder urlBuilder = HttpUrl.parse(baseURLString).newBuilder();
		urlBuilder.addQueryParameter("accountId", accountId);
		String urlString = urlBuilder.build().toString();
		RequestBody body = RequestBody.create(JSON, pullList);
		
		Request workingRequest = new Request.Builder().url(urlString).post(body).build();
		return runRequest(workingRequest);
	}
	
	//MARK: Build Request Using PUT and Query Parameters
	public String buildRequestForPut(String baseURLString, String accountId, String pushList) throws IOException {
		
		HttpUrl.Builder urlBuilder = HttpUrl.parse(baseURLString).newBuilder();
		urlBuilder.addQueryParameter("accountId", accountId);
		String urlString = urlBuilder.build().toString();
		RequestBody body = RequestBody.create(JSON, pushList);
		
		Request workingRequest = new Request.Builder().url(urlString).put(body).build();
		return runRequest(workingRequest);
	}
	
	//MARK: Run the Request Synchronously and Return Result String
	public String runRequest(Request request) throws IOException {
		
		Call call = client.newCall(request);
		Response response = call.execute();
		
		// A status from 200 to 299 returns the whole body as a string; anything else logs the
		// request and throws a bare IOException, which callers handle like any network failure.
		if(response.code() < 200 || response.code() >= 300) {
			Log.d("IVT", request.toString());
			throw new IOException();
		} else {
			return response.body().string();
		}
	}
	
	//MARK: Get the Current Size of the Push List for Checking
	public int getPushListSize() {
		return pushList.length();
	}
	
	//MARK: Type-Safe long Retrieval Function
	public long getLongFromJSON(JSONObject object, String key, long defaultValue) {
		try {
			// getLong also accepts numeric strings; a missing key or non-numeric value yields
			// defaultValue.
			return object.getLong(key);
		} catch (JSONException e) {
			return defaultValue;
		}
	}
	
	//MARK: Type-Safe String Retrieval Function
	public String getStringFromJSON(JSONObject object, String key, String defaultValue) {
		try {
			String returnString = object.getString(key);
			if(returnString != null) {
				// org.json turns a JSON null into the text "null", so that value is mapped to
				// defaultValue as well; for example, {"pin": null} returns the default.
				if(returnString.equals("null")) {
					return defaultValue;
				}
				return returnString;
			} else {
				return defaultValue;
			}
		} catch (JSONException e) {
			return defaultValue;
		}
	}
	
}
