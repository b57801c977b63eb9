/*
 * Copies pre-dispatch jobs between local IVTPreDispatchJob objects and a remote JSON service,
 * using request builders inherited from RDSCloudHelper. pushObject turns each job into a JSON
 * object and appends it to the shared pushList. flushPushList later sends that whole batch in one
 * put request and starts a new list. On the read side, getNextObjectGroup and
 * getObjectsWithUUIDArray fetch JSON arrays, and both use getObjectsFromJson to turn each element
 * back into a job.
 */
package com.fenvavel.sync.rds;

import com.fenvavel.dbo.IVTPreDispatchJob;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RDSPreDispatchJobsCloudHelper extends RDSCloudHelper<IVTPreDispatchJob>{

	public RDSPreDispatchJobsCloudHelper(String accountId, String readerId) {
		super(accountId, readerId);
	}

	@Override
	public void flushPushList() throws IOException {
		// An empty queue sends nothing. The list is replaced only after the put returns, so if the
		// put throws IOException the queued jobs stay in pushList for the next flush.
		if (this.pushList.length() > 0){
			this.buildRequestForPut("https://rds-api.example/predispatchjobs-put", accountId, this.pushList.toString());
			this.pushList = new JSONArray();
		}
	}

    @Override
    public HashMap<String, IVTPreDispatchJob> getObjectsWithUUIDArray(ArrayList<IVTPreDispatchJob> objects) throws IOException {
        JSONArray uuidarray = new JSONArray();
        HashMap<String, IVTPreDispatchJob> dispatchJobMap = new HashMap<>();

        for (int i=0; i<objects.size(); i++){
            uuidarray.put(objects.get(i).cloudUUID);
        }

        // The body is the JSON text of each requested cloudUUID, in list order.
        String returnString = this.buildRequestForListFetch("https://rds-api.example/predispatchjobs-list", accountId, uuidarray.toString());
        // Build a HashMap of the jobs with UUID as keys
        try {
            // JSON failures are rethrown below as IOException, so callers deal with one exception
            // type. If the reply repeats a cloudUUID, the later element overwrites the earlier one
            // in the map, and a requested UUID that is missing from the reply has no key.
            ArrayList<IVTPreDispatchJob> requestedobjects = this.getObjectsFromJson(new JSONArray(returnString));
            dispatchJobMap = new HashMap<>(requestedobjects.size());

            for (int i=0; i<requestedobjects.size(); i++){
                IVTPreDispatchJob curobj = requestedobjects.get(i);
                dispatchJobMap.put(curobj.cloudUUID, curobj);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return dispatchJobMap;
    }

    @Override
    public void pushObject(IVTPreDispatchJob object) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cloudUUID", object.cloudUUID);
        jsonObject.put("jobName", object.jobName);
        jsonObject.put("syncTimestamp", object.syncTimestamp);
        jsonObject.put("hasJobBeenAssigned", object.hasJobBeenAssigned);
        // accountId comes from this helper, not from the job, and getObjectsFromJson does not read
        // it back.
        jsonObject.put("accountId", accountId);
        jsonObject.put("integrationId", object.integrationID);
        jsonObject.put("jobNumber", object.jobNumber);
        // The flag is sent as 1 or 0. getObjectsFromJson reads it back with 1 == getInt, so any
        // other number, such as 2, becomes false.
        jsonObject.put("isDeleted", object.isDeleted ? 1 : 0);
        jsonObject.put("jobAddress", object.jobAddress);
        jsonObject.put("created", object.created);
        jsonObject.put("jobUUID", object.jobUUID);
        this.pushList.put(jsonObject);
    }

    @Override
    public void getNextObjectGroup(ArrayList<IVTPreDispatchJob> objects, long timeLastSync, int rowOffset) throws JSONException, IOException {
        String returnString = this.buildRequestForGet("https://rds-api.example/predispatchjobs", accountId, rowOffset, timeLastSync);
        // The caller's list is emptied only after the request returns, so it ends up holding just
        // this batch. A reply that is not a JSON array throws after the list has already been
        // cleared.
        objects.clear();
        objects.addAll(this.getObjectsFromJson(new JSONArray(returnString)));
    }

    @Override
    public ArrayList<IVTPreDispatchJob> getObjectsFromJson(JSONArray jsonArray) throws JSONException {
        ArrayList<IVTPreDispatchJob> dispatchJobArrayList = new ArrayList<>();
        for (int i=0; i<jsonArray.length(); i++){
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            IVTPreDispatchJob localobj = new IVTPreDispatchJob();
            // getString, getLong and getInt throw JSONException when a key is absent, so one
            // incomplete element fails the whole array.
            localobj.cloudUUID = jsonObject.getString("cloudUUID");
            localobj.jobName = jsonObject.getString("jobName");
            localobj.syncTimestamp = (jsonObject.getLong("syncTimestamp"));
            localobj.hasJobBeenAssigned = (jsonObject.getInt("hasJobBeenAssigned"));
            localobj.integrationID = jsonObject.getString("integrationId");
            localobj.jobNumber = jsonObject.getString("jobNumber");
            localobj.isDeleted = 1 == jsonObject.getInt("isDeleted");
            localobj.jobAddress = jsonObject.getString("jobAddress");
            localobj.created = jsonObject.getLong("created");
            localobj.jobUUID = jsonObject.getString("jobUUID");
            dispatchJobArrayList.add(localobj);
        }
        return dispatchJobArrayList;
    }
}
