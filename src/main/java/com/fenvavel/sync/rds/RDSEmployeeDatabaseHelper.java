package com.fenvavel.sync.rds;

import com.fenvavel.dbo.IVTEmployee;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RDSEmployeeDatabaseHelper extends RDSCloudHelper<IVTEmployee>{
	
	public RDSEmployeeDatabaseHelper(String accountId, String readerId) {
		super(accountId, readerId);
	}

	@Override
	public void flushPushList() throws IOException {
		//Check to See if Push List Has Anything in It
		if(pushList.length() > 0) {
			//If Yes, Build and Send Request to Put on Server
			String urlString = API_BASE_URL + "employees-put";
			buildRequestForPut(urlString, accountId, pushList.toString());
			//Start a New, Empty Push List
			pushList = new JSONArray();
		}
	}

	@Override
	public HashMap<String, IVTEmployee> getObjectsWithUUIDArray(ArrayList<IVTEmployee> pullList) throws IOException {
		
		JSONArray pullArray = new JSONArray();
		HashMap<String, IVTEmployee> resultHash = new HashMap<String, IVTEmployee>();
		//Add All Items From Pull List Array into a JSON Array
		for(int i = 0; i < pullList.size(); i++) {
			IVTEmployee pullObject = pullList.get(i);
			pullArray.put(pullObject.cloudUUID);
		}
		
		//Build the Request for List Fetch
		String urlString = API_BASE_URL + "employees-list";
		String returnString = buildRequestForListFetch(urlString, accountId, pullArray.toString());
		
		//Turn Returned String into a JSON Array
		try {
			JSONArray dataRows = new JSONArray(returnString);
			ArrayList<IVTEmployee> dataArray = getObjectsFromJson(dataRows);
			resultHash = new HashMap<String, IVTEmployee>(dataArray.size());
			for(int j = 0; j < dataArray.size(); j++) {
				IVTEmployee nextEmployee = dataArray.get(j);
				resultHash.put(nextEmployee.cloudUUID, nextEmployee);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		
		return resultHash;
		
	}

	@Override
	public void pushObject(IVTEmployee object) throws JSONException {
		JSONObject pushData = new JSONObject();
		pushData.put("cloudUUID", object.cloudUUID);
		pushData.put("name", object.employeeName);
		pushData.put("isDeleted", (object.isDeleted) ? 1 : 0);
		pushData.put("syncTimestamp", object.syncTimestamp);
		pushData.put("companyId", object.companyID);
		pushData.put("pin", object.pin);
		pushData.put("barCodeEnabled", object.barCodeEnabled);
		pushData.put("deviceId", object.deviceId);
		pushData.put("manualScanEnabled", object.manualScanEnabled);
		
		pushList.put(pushData);
		
	}

	@Override
	public void getNextObjectGroup(ArrayList<IVTEmployee> pullList, long timeLastSync, int rowOffset) throws JSONException, IOException {
		//Build and Run the GET Request
		String urlString = API_BASE_URL + "employees";
		String returnString = buildRequestForGet(urlString, accountId, rowOffset, timeLastSync);
		//Clear Previous Set of Results
		pullList.clear();
		//Parse the Returned Rows
		JSONArray dataRows = new JSONArray(returnString);
		pullList.addAll(getObjectsFromJson(dataRows));
	}
	
	//MARK: Take JsonObjects from a JsonArray and turn each into an object in an ArrayList
	public ArrayList<IVTEmployee> getObjectsFromJson(JSONArray dataRows) throws JSONException {
		ArrayList<IVTEmployee> cloudEmployees = new ArrayList<IVTEmployee>();
		for(int rowCounter = 0; rowCounter < dataRows.length(); rowCounter++) {
			JSONObject nextRow = dataRows.getJSONObject(rowCounter);
			IVTEmployee newEmployee = new IVTEmployee();
			newEmployee.cloudUUID = nextRow.getString("cloudUUID");
			newEmployee.employeeName = nextRow.getString("name");
			int deletedInt = nextRow.getInt("isDeleted");
			newEmployee.isDeleted = (deletedInt == 1);
			newEmployee.syncTimestamp = nextRow.getLong("syncTimestamp");
			newEmployee.companyID = nextRow.getString("companyId");
			newEmployee.pin = nextRow.getString("pin");
			newEmployee.barCodeEnabled = nextRow.getString("barCodeEnabled");
			newEmployee.deviceId = nextRow.getString("deviceId");
			newEmployee.manualScanEnabled = nextRow.getInt("manualScanEnabled");

			cloudEmployees.add(newEmployee);
		}
		return cloudEmployees;
	}

}
