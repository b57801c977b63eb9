/*
 * Uploads reader records in batches. pushObject copies the cloudUUID, install id, serial, friendly
 * name and connect time of an IVTReader into a JSON object and appends it to the inherited
 * pushList. flushPushList sends everything queued in a single put request.
 */
package com.fenvavel.sync.rds;

import com.fenvavel.dbo.IVTReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RDSReaderCloudHelper extends RDSCloudHelper<IVTReader>{

	public RDSReaderCloudHelper(String accountId, String readerId) {
		super(accountId, readerId);
	}

    @Override
    public void flushPushList() throws IOException {
        // Nothing is sent while the queue is empty. The queue is replaced only after the put
        // returns, so a put that throws keeps the readers queued for the next flush.
        if (this.pushList.length() > 0){
            this.buildRequestForPut("https://rds-api.example/readers-put", accountId, this.pushList.toString());
            this.pushList = new JSONArray();
        }
    }

    @Override
    public HashMap<String, IVTReader> getObjectsWithUUIDArray(ArrayList<IVTReader> objects) throws IOException {
        HashMap<String, IVTReader> readerMap = new HashMap<>();

        return readerMap;
    }

    @Override
    public void pushObject(IVTReader object) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cloudUUID", object.cloudUUID);
        jsonObject.put("installId", object.installId);
        jsonObject.put("readerSerial", object.readerSerial);
        jsonObject.put("readerFriendlyName", object.readerFriendlyName);
        jsonObject.put("connectTime", object.connectTime);
        this.pushList.put(jsonObject);
    }

    @Override
    public void getNextObjectGroup(ArrayList<IVTReader> objects, long timeLastSync, int rowOffset) throws JSONException, IOException {

    }

    @Override
    public ArrayList<IVTReader> getObjectsFromJson(JSONArray jsonArray) throws JSONException {
        ArrayList<IVTReader> readerArrayList = new ArrayList<>();
        return readerArrayList;
    }
}
