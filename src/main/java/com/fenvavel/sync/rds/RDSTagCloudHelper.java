/*
 * Moves equipment tags between local IVTag objects and the remote service as JSON. pushObject
 * queues one JSON object per tag in pushList, and flushPushList sends the queue as one batch.
 * getNextObjectGroup pulls a page chosen by row offset and last-sync time, and
 * getObjectsWithUUIDArray pulls specific tags by cloudUUID. Both fetch methods decode replies
 * through getObjectsFromJson, so that method and pushObject must agree on key names.
 */
package com.fenvavel.sync.rds;

import com.fenvavel.dbo.IVTag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RDSTagCloudHelper extends RDSCloudHelper<IVTag>{

	public RDSTagCloudHelper(String accountId, String readerId) {
		super(accountId, readerId);
	}

	@Override
	public void flushPushList() throws IOException {
		// Empty queues are skipped. The new array is assigned only after a put that did not throw,
		// so a failed put leaves the tags queued.
		if (this.pushList.length() > 0){
			this.buildRequestForPut("https://rds-api.example/tags-put", accountId, this.pushList.toString());
			this.pushList = new JSONArray();
		}
	}

	@Override
	public HashMap<String, IVTag> getObjectsWithUUIDArray(ArrayList<IVTag> pullList) throws IOException {
		// Collect the cloudUUIDs of the requested tags
		JSONArray uuidarray = new JSONArray();
		HashMap<String, IVTag> tagMap = new HashMap<>();
		String returnString;
		for (int i=0; i<pullList.size(); i++){
			uuidarray.put(pullList.get(i).cloudUUID);
		}
		
		// Fetch the tags by cloudUUID from the server
		returnString = this.buildRequestForListFetch("https://rds-api.example/tags-list", accountId, uuidarray.toString());
		// Build a HashMap of the tags with UUID as keys
		try {
			// A JSONException is wrapped in IOException below. Tags are keyed by cloudUUID, so a
			// UUID repeated in the reply keeps only its last element.
			ArrayList<IVTag> requestedobjects = this.getObjectsFromJson(new JSONArray(returnString));
			tagMap = new HashMap<>(requestedobjects.size());
			
			for (int i=0; i<requestedobjects.size(); i++){
				IVTag curobj = requestedobjects.get(i);
				tagMap.put(curobj.cloudUUID, curobj);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}

		return tagMap;
	}

	@Override
	public void pushObject(IVTag tag) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("name", tag.name);
		jsonObject.put("syncTimestamp", tag.syncTimestamp);
		// Sent as 1 or 0 and read back with 1 == getInt, so any value other than 1 becomes false.
		jsonObject.put("isDeleted", tag.isDeleted ? 1 : 0);
		jsonObject.put("cloudUUID", tag.cloudUUID);
		// Several keys differ from the field names: rfid is rfidNumber, type is equipmentType and
		// notes is equipmentNotes. Renaming a key means changing getObjectsFromJson too.
		jsonObject.put("rfid", tag.rfidNumber);
		jsonObject.put("barcode", tag.barcode);
		jsonObject.put("type", tag.equipmentType);
		jsonObject.put("notes", tag.equipmentNotes);
		jsonObject.put("latestLocationName", tag.latestLocationName);
		jsonObject.put("latestLocationTimestamp", tag.latestLocationTimestamp);
		jsonObject.put("latestLocationUUID", tag.latestLocationUUID);
		this.pushList.put(jsonObject);
	}

	@Override
	public void getNextObjectGroup(ArrayList<IVTag> objects, long timeLastSync, int rowOffset) throws JSONException, IOException {
		String returnString = this.buildRequestForGet("https://rds-api.example/tags", accountId, rowOffset, timeLastSync);
		// The list is cleared only after the request returns, so it holds exactly the tags parsed
		// from this reply.
		objects.clear();
		objects.addAll(this.getObjectsFromJson(new JSONArray(returnString)));
	}


    @Override
	public ArrayList<IVTag> getObjectsFromJson(JSONArray jsonArray) throws JSONException {
	    ArrayList<IVTag> tagArrayList = new ArrayList<>();
        for (int i=0; i<jsonArray.length(); i++){
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            IVTag localobj = new IVTag();
            localobj.name = jsonObject.getString("name");
            localobj.syncTimestamp = (jsonObject.getLong("syncTimestamp"));
            localobj.isDeleted = 1 == jsonObject.getInt("isDeleted");
            localobj.cloudUUID = jsonObject.getString("cloudUUID");
            localobj.rfidNumber = jsonObject.getString("rfid");
            localobj.barcode = jsonObject.getString("barcode");
            // type and notes go through getStringFromJSON with "" as a third argument. The other
            // string keys use getString, which throws JSONException when the key is absent.
            localobj.equipmentType = this.getStringFromJSON(jsonObject, "type", "");
            localobj.equipmentNotes = this.getStringFromJSON(jsonObject, "notes", "");
            // extraFieldsTimestamp is not in the JSON; it is set to the element's own sync
            // timestamp.
            localobj.extraFieldsTimestamp = localobj.syncTimestamp;
            localobj.latestLocationName = jsonObject.getString("latestLocationName");
            localobj.latestLocationTimestamp = jsonObject.optLong("latestLocationTimestamp", 0); // Optional, defaults to 0
            localobj.latestLocationUUID = jsonObject.getString("latestLocationUUID");
            tagArrayList.add(localobj);
        }
        return tagArrayList;
	}
}
