package com.fenvavel.sync.rds;

import com.fenvavel.dbo.IVTLocationHistory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.HttpUrl;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RDSLocationHistoryCloudHelper extends RDSCloudHelper<IVTLocationHistory> {

    //RDSLocationHistoryCloudHelper Constructor
    public RDSLocationHistoryCloudHelper(String cloudAccountId, String readerId){
        super(cloudAccountId, readerId);
    }

    /**
     * Initiate a request to the cloud to push all queued objects.
     * The push request is only made if the push list is not empty.
     */
    @Override
    public void flushPushList() throws IOException {
        if (pushList.length() > 0) {
            buildRequestForPut("http://cloud-sync.example/locationhistory-put", accountId, pushList.toString());
            pushList = new JSONArray();
        }
    }

    /**
     * Fetches a group of objects from the cloud when given a list of cloud UUID
     */
    @Override
    public HashMap<String, IVTLocationHistory> getObjectsWithUUIDArray(ArrayList<IVTLocationHistory> pullList) throws IOException {
        JSONArray sendArray = new JSONArray();
        HashMap<String, IVTLocationHistory> objectArray = new HashMap<String, IVTLocationHistory>();
        //Create an Array of UUID with the objects
        for(int i =0;i < pullList.size();i++) sendArray.put(pullList.get(i).cloudUUID);

        //Request the array
        String r = buildRequestForListFetch("http://cloud-sync.example/locationhistory-list", accountId , sendArray.toString());

        //Revert it back to objects
        try{
            ArrayList<IVTLocationHistory> array = getObjectsFromJson(new JSONArray(r));
            objectArray = new HashMap<String, IVTLocationHistory>(array.size());

            //Make them into a hashMap
            for(int i = 0;i < array.size();i++) {
                IVTLocationHistory indObj = array.get(i);
                objectArray.put(indObj.cloudUUID, indObj);
            }
        }
        catch(JSONException e) {

            // JSON is not valid
            throw new IOException(e);
        }

        return objectArray;
    }

    /**
     * Fetches the location history of the location with the given UUID
     */
    public ArrayList<IVTLocationHistory> getLocationHistoryWithLocationUUID(String locationUUID) throws IOException {
        ArrayList<IVTLocationHistory> objectArray = new ArrayList<IVTLocationHistory>();

        //Request the array
        String r = buildRequestForLocationUUIDGet("http://cloud-sync.example/locationhistorylocation-get", locationUUID);

        //Revert it back to objects
        try{
            objectArray = getObjectsFromJson(new JSONArray(r));
        }
        catch(JSONException e) {

            // JSON is not valid
            e.printStackTrace();
        }

        return objectArray;
    }

    /**
     * Fetches the next location history of the location with the given UUID
     */
    public ArrayList<IVTLocationHistory> getLocationHistoryNextWithLocationUUID(String locationUUID) throws IOException {
        ArrayList<IVTLocationHistory> objectArray = new ArrayList<IVTLocationHistory>();

        //Request the array
        String r = buildRequestForLocationUUIDGet("http://cloud-sync.example/locationhistorynextlocation-get", locationUUID);

        //Revert it back to objects
        try{
            objectArray = getObjectsFromJson(new JSONArray(r));
        }
        catch(JSONException e) {

            // JSON is not valid
            e.printStackTrace();
        }

        return objectArray;
    }

    /**
     * Adds the object's JSON representation to the push list
     */
    @Override
    public void pushObject(IVTLocationHistory obj) throws JSONException {

        JSONObject temp = new JSONObject();

        temp.put("cloudUUID" , obj.cloudUUID);
        temp.put("employeeName" , obj.employeeName);
        temp.put("employeeUUID" , obj.employeeUUID);

        temp.put("isDeleted" , obj.isDeleted);
        temp.put("locationName" , obj.locationName);
        temp.put("locationUUID" , obj.locationUUID);
        temp.put("syncTimestamp" , obj.syncTimestamp);
        temp.put("tagUUID" , obj.tagUUID);
        temp.put("transferTime" , obj.transferTime);
        temp.put("transferUUID" , obj.transferUUID);
        temp.put("scanType" , obj.scanType);

        pushList.put(temp);
    }

    /**
     * Fetch a group of object from the cloud
     */
    @Override
    public void getNextObjectGroup(ArrayList<IVTLocationHistory> list, long timeLastSync, int rowOffset) throws JSONException, IOException {

        String r = buildRequestForGet("http://cloud-sync.example/locationhistory", accountId, rowOffset, timeLastSync);

        list.clear();
        list.addAll(getObjectsFromJson(new JSONArray(r)));
    }

    /**
     * Builds up the Object from the JSON Array from the Response.
     */
    @Override
    public ArrayList<IVTLocationHistory> getObjectsFromJson(JSONArray jsonArray) throws JSONException {
        ArrayList<IVTLocationHistory> filledArray = new ArrayList<IVTLocationHistory>();

        for (int i = 0 ; i < jsonArray.length() ;i++) {
            JSONObject indObj = jsonArray.getJSONObject(i);

            IVTLocationHistory newObj = new IVTLocationHistory();

            //Convert JSON to Object
            newObj.cloudUUID = indObj.getString("cloudUUID");
            newObj.employeeName = indObj.getString("employeeName");
            newObj.employeeUUID = indObj.getString("employeeUUID");

            newObj.isDeleted = (indObj.getInt("isDeleted") == 1);
            newObj.locationName = indObj.getString("locationName");
            newObj.locationUUID = indObj.getString("locationUUID");
            newObj.syncTimestamp = indObj.getLong("syncTimestamp");
            newObj.tagUUID = indObj.getString("tagUUID");
            newObj.transferTime = indObj.getLong("transferTime");
            newObj.transferUUID = indObj.getString("transferUUID");
            newObj.scanType = indObj.getInt("scanType");

            filledArray.add(newObj);
        }

        return filledArray;
    }

    public String buildRequestForLocationUUIDGet(String target,String locationUUID) throws IOException {

        //Form the Url with Request
        HttpUrl.Builder urlBuilder = HttpUrl.parse(target).newBuilder();

        urlBuilder.addQueryParameter("locationUUID",locationUUID);
        String url = urlBuilder.build().toString();


        //Create Request
        Request request = new Request.Builder().url(url).build();


        //Run the request
        return runRequest(request);
    }
}
