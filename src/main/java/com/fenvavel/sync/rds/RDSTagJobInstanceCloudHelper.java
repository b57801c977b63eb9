/*
 * Queues IVTagInJobInstance records for a batched upload and asks the service for them again.
 * pushObject builds one JSON object per instance, encoding the detected and isExtraTag flags as 1
 * or 0, and appends it to pushList. flushPushList sends the batch in one put. The fetch methods
 * send either the list of cloudUUIDs or the row offset and last-sync time, and pass the returned
 * JSON array to getObjectsFromJson.
 */
package com.fenvavel.sync.rds;

import com.fenvavel.dbo.IVTagInJobInstance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RDSTagJobInstanceCloudHelper extends RDSCloudHelper<IVTagInJobInstance>{

	public RDSTagJobInstanceCloudHelper(String accountId, String readerId) {
		super(accountId, readerId);
	}

	@Override
	public void flushPushList() throws IOException {
		// Skips empty queues. The queue is replaced only after a put that returns normally, so a
		// failed upload keeps the instances queued.
		if (this.pushList.length() > 0){
			this.buildRequestForPut("https://rds-api.example/tagjobinstances-put", accountId, this.pushList.toString());
			this.pushList = new JSONArray();
		}
	}

    @Override
    public HashMap<String, IVTagInJobInstance> getObjectsWithUUIDArray(ArrayList<IVTagInJobInstance> pullList) throws IOException {
        JSONArray uuidarray = new JSONArray();
        HashMap<String, IVTagInJobInstance> tagJobInstanceMap = new HashMap<>();
        String returnString;

        for (int i=0; i<pullList.size(); i++){
            uuidarray.put(pullList.get(i).cloudUUID);
        }

        // Fetch the tag job instances by cloudUUID from the server
        returnString = this.buildRequestForListFetch("https://rds-api.example/tagjobinstances-list", accountId, uuidarray.toString());
        // Build a HashMap of the tag job instances with UUID as keys
        try {
            // A JSONException is converted to IOException. Results are keyed by cloudUUID, so for
            // a UUID repeated in the reply only the last element stays.
            ArrayList<IVTagInJobInstance> requestedobjects = this.getObjectsFromJson(new JSONArray(returnString));
            tagJobInstanceMap = new HashMap<>(requestedobjects.size());

            for (int i=0; i<requestedobjects.size(); i++){
                IVTagInJobInstance curobj = requestedobjects.get(i);
                tagJobInstanceMap.put(curobj.cloudUUID, curobj);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return tagJobInstanceMap;
    }

	@Override
	public void pushObject(IVTagInJobInstance object) throws JSONException {
		JSONObject jsonObject = new JSONObject();
        jsonObject.put("cloudUUID", object.cloudUUID);
        jsonObject.put("tagName", object.tagName);
        jsonObject.put("jobUUID", object.jobUUID);
        // Booleans go out as numbers. For example, detected true is sent as 1 and false as 0.
        jsonObject.put("detected", object.detected ? 1 : 0);
        jsonObject.put("tagRFID", object.tagRFID);
        jsonObject.put("syncTimestamp", object.syncTimestamp);
        // The local isExtraTag field is sent under the key extraTag.
        jsonObject.put("extraTag", object.isExtraTag ? 1 : 0);
        jsonObject.put("otherJobUUID", object.otherJobUUID);
        jsonObject.put("scanType", object.scanType);
		this.pushList.put(jsonObject);
	}

	@Override
	public void getNextObjectGroup(ArrayList<IVTagInJobInstance> objects, long timeLastSync, int rowOffset) throws JSONException, IOException {
		String returnString = this.buildRequestForGet("https://rds-api.example/tagjobinstances", accountId, rowOffset, timeLastSync);
		// The list is cleared after the request returns and then refilled from this reply alone.
		objects.clear();
		objects.addAll(this.getObjectsFromJson(new JSONArray(returnString)));
	}

	@Override
	public ArrayList<IVTagInJobInstance> getObjectsFromJson(JSONArray jsonArray) throws JSONException {
		return new ArrayList<>();
	}
}
