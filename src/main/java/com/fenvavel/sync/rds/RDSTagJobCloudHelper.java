/*
 * Syncs the records that link a tag to a job (IVTagInJob) with the remote service. pushObject
 * encodes each link with its job and tag UUIDs, start and end times, sync time and pick-up
 * employee, and queues it in pushList. flushPushList uploads the queue in one put. Reads come from
 * two places: a page by row offset and last-sync time, or a list of cloudUUIDs. Both go through
 * getObjectsFromJson, which uses the same keys pushObject writes.
 */
package com.fenvavel.sync.rds;

import com.fenvavel.dbo.IVTagInJob;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RDSTagJobCloudHelper extends RDSCloudHelper<IVTagInJob>{

	public RDSTagJobCloudHelper(String accountId, String readerId) {
		super(accountId, readerId);
	}

	@Override
	public void flushPushList() throws IOException {
		// No request is made for an empty queue. The reset follows the put, so if the put throws,
		// the queued links remain for another flush.
		if (this.pushList.length() > 0){
			this.buildRequestForPut("https://rds-api.example/tagjobs-put", accountId, this.pushList.toString());
			this.pushList = new JSONArray();
		}
	}

	@Override
	public HashMap<String, IVTagInJob> getObjectsWithUUIDArray(ArrayList<IVTagInJob> objects) throws IOException {
        JSONArray uuidarray = new JSONArray();
        HashMap<String, IVTagInJob> tagJobMap = new HashMap<>();
        String returnString;

        for (int i=0; i<objects.size(); i++){
            uuidarray.put(objects.get(i).cloudUUID);
        }

        // Fetch the tag jobs by cloudUUID from the server
        returnString = this.buildRequestForListFetch("https://rds-api.example/tagjobs-list", accountId, uuidarray.toString());
        // Build a HashMap of the tag jobs with UUID as keys
        try {
            // A parse error is rethrown as IOException. Links are keyed by cloudUUID, and a
            // duplicated UUID in the reply keeps the last element read.
            ArrayList<IVTagInJob> requestedobjects = this.getObjectsFromJson(new JSONArray(returnString));
            tagJobMap = new HashMap<>(requestedobjects.size());

            for (int i=0; i<requestedobjects.size(); i++){
                IVTagInJob curobj = requestedobjects.get(i);
                tagJobMap.put(curobj.cloudUUID, curobj);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }

        return tagJobMap;
	}

	@Override
	public void pushObject(IVTagInJob object) throws JSONException {
		JSONObject jsonObject = new JSONObject();
        jsonObject.put("cloudUUID", object.cloudUUID);
        // The foreign UUID fields travel under jobUUID and tagUUID, and endDate and startDate
        // travel under tagEnd and tagStart.
        jsonObject.put("jobUUID", object.foreignJobUUID);
        jsonObject.put("tagUUID", object.foreignTagUUID);

        jsonObject.put("tagEnd", object.endDate);
        jsonObject.put("tagStart", object.startDate);
        jsonObject.put("syncTimestamp", object.syncTimestamp);
        jsonObject.put("pickedUpEmployee", object.pickedUpEmployeeName);
        jsonObject.put("pickedUpEmployeeUUID", object.pickedUpEmployeeUUID);
        // The dispatch coordinates are always sent as the string "0", and getObjectsFromJson does
        // not read them back.
        jsonObject.put("dispatchLatitude", "0");
        jsonObject.put("dispatchLongitude", "0");
		this.pushList.put(jsonObject);
	}

	@Override
	public void getNextObjectGroup(ArrayList<IVTagInJob> objects, long timeLastSync, int rowOffset) throws JSONException, IOException {
		String returnString = this.buildRequestForGet("https://rds-api.example/tagjobs", accountId, rowOffset, timeLastSync);
		// The caller's list is emptied after the request, so it holds only this batch.
		objects.clear();
		objects.addAll(this.getObjectsFromJson(new JSONArray(returnString)));
	}

	@Override
	public ArrayList<IVTagInJob> getObjectsFromJson(JSONArray jsonArray) throws JSONException {
		ArrayList<IVTagInJob> tagJobArrayList = new ArrayList<>();
        for (int i=0; i<jsonArray.length(); i++){
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            IVTagInJob localobj = new IVTagInJob();
            localobj.cloudUUID = jsonObject.getString("cloudUUID");

            localobj.foreignJobUUID = jsonObject.getString("jobUUID");
            localobj.foreignTagUUID = jsonObject.getString("tagUUID");
            // Each of these keys is required, because getLong and getString throw JSONException
            // when a key is absent, which fails the whole array.
            localobj.endDate = jsonObject.getLong("tagEnd");
            localobj.startDate = jsonObject.getLong("tagStart");
            localobj.syncTimestamp = jsonObject.getLong("syncTimestamp");
            localobj.pickedUpEmployeeName = jsonObject.getString("pickedUpEmployee");
            localobj.pickedUpEmployeeUUID = jsonObject.getString("pickedUpEmployeeUUID");
            tagJobArrayList.add(localobj);
        }
        return tagJobArrayList;
	}
}
