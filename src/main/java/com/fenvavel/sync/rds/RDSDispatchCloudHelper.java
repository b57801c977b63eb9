package com.fenvavel.sync.rds;

import com.fenvavel.dbo.IVDispatchTag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RDSDispatchCloudHelper extends RDSCloudHelper<IVDispatchTag> {
	
	public RDSDispatchCloudHelper(String accountId, String readerId) {
		super(accountId, readerId);
	}

	@Override
	public void flushPushList() throws IOException {
		//Check to See if Push List Has Anything in It
		if(pushList.length() > 0) {
			//If Yes, Build and Send Request to Put on Server
			String urlString = API_BASE_URL + "dispatchtags-put";
			buildRequestForPut(urlString, accountId, pushList.toString());
			//Start a New, Empty Push List
			pushList = new JSONArray();
		}
	}

	@Override
	public HashMap<String, IVDispatchTag> getObjectsWithUUIDArray(ArrayList<IVDispatchTag> pullList) throws IOException {
		
		JSONArray pullArray = new JSONArray();
		HashMap<String, IVDispatchTag> resultHash = new HashMap<String, IVDispatchTag>();
		//Add All Items From Pull List Array into a JSON Array
		for(int i = 0; i < pullList.size(); i++) {
			IVDispatchTag pullObject = pullList.get(i);
			pullArray.put(pullObject.cloudUUID);
		}
		
		//Build the Request for List Fetch
		String urlString = API_BASE_URL + "dispatchtags-list";
		String returnString = buildRequestForListFetch(urlString, accountId, pullArray.toString());
		
		//Turn Returned String into a JSON Array
		try {
			JSONArray dataRows = new JSONArray(returnString);
			ArrayList<IVDispatchTag> dataArray = getObjectsFromJson(dataRows);
			resultHash = new HashMap<String, IVDispatchTag>(dataArray.size());
			for(int j = 0; j < dataArray.size(); j++) {
				IVDispatchTag nextDispatchTag = dataArray.get(j);
				resultHash.put(nextDispatchTag.cloudUUID, nextDispatchTag);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		
		return resultHash;
		
	}

	@Override
	public void pushObject(IVDispatchTag object) throws JSONException {
		JSONObject pushData = new JSONObject();
		pushData.put("cloudUUID", object.cloudUUID);
		pushData.put("rfid", object.rfidNumber);
		pushData.put("name", object.tagName);
		pushData.put("dispatchCode", object.status);
		pushData.put("isDeleted", "0");
		pushData.put("startDate", object.startTime);
		pushData.put("endDate", object.endTime);
		pushData.put("listName", object.listName);
		pushData.put("employeeName", object.employeeName);
		pushData.put("readerId", readerId);
		
		pushList.put(pushData);
		
	}

	@Override
	public void getNextObjectGroup(ArrayList<IVDispatchTag> pullList, long timeLastSync, int rowOffset) throws JSONException, IOException {
		//Build and Run the GET Request
		String urlString = API_BASE_URL + "dispatchtags";
		String returnString = buildRequestForGet(urlString, accountId, rowOffset, timeLastSync);
		//Clear Previous Set of Results
		pullList.clear();
		//Parse the Returned Rows
		JSONArray dataRows = new JSONArray(returnString);
		pullList.addAll(getObjectsFromJson(dataRows));
	}
	
	//MARK: Dispatch tags are not parsed from the cloud; always returns an empty list
	public ArrayList<IVDispatchTag> getObjectsFromJson(JSONArray dataRows) throws JSONException {
		return new ArrayList<IVDispatchTag>();
	}

}
