package com.fenvavel.sync.rds;

import com.fenvavel.dbo.IVJobInstance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RDSJobInstanceCloudHelper extends RDSCloudHelper<IVJobInstance> {


    public RDSJobInstanceCloudHelper(String cloudAccountId, String readerId){
        super(cloudAccountId, readerId);
    }


    /**
     * Flush the push list, defined in RDSCloudHelper,
     * Inits a put request if list is of len > 0 and resets list
     */
    @Override
    public void flushPushList() throws IOException {
        if (pushList.length() > 0) {
            buildRequestForPut("http://cloud-sync.example/jobinstances-put", accountId, pushList.toString());
            pushList = new JSONArray();
        }
    }

    /**
     * Fetch a group of Objects from the cloud using the object cloudUUID
     */
    @Override
    public HashMap<String, IVJobInstance> getObjectsWithUUIDArray(ArrayList<IVJobInstance> pullList) throws IOException{
        JSONArray sendArray = new JSONArray();
        HashMap<String, IVJobInstance> objectArray = new HashMap<String, IVJobInstance>();

        for(int i =0;i < pullList.size();i++) sendArray.put(pullList.get(i).cloudUUID);

        String r = buildRequestForListFetch("http://cloud-sync.example/jobinstances-list", accountId , sendArray.toString());

        try{
            ArrayList<IVJobInstance> array = getObjectsFromJson(new JSONArray(r));

            //Make them into a hashMap
            objectArray = new HashMap<>(array.size());
            for(int i = 0;i < array.size();i++) {
                IVJobInstance indObj = array.get(i);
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
     * Adds an Instance object JSON representation to the
     * push list
     */
    @Override
    public void pushObject(IVJobInstance obj) throws JSONException {

        JSONObject temp = new JSONObject();

        temp.put("cloudUUID" , obj.cloudUUID);
        temp.put("jobName" , obj.jobName);
        temp.put("jobUUID" , obj.jobRefUUID);
        temp.put("jobScanTimestamp" , obj.jobScanTime);
        temp.put("syncTimestamp" , obj.syncTimestamp);
        temp.put("isDeleted" , "0");
        temp.put("jobComplete" , obj.jobComplete ? 1 : 0);
        temp.put("employeeName" , obj.employeeName);
        temp.put("employeeUUID" , obj.employeeUUID);

        pushList.put(temp);
    }


    /**
     * Clears the list and fills it with the next group
     * of job instances fetched from the cloud
     */
    @Override
    public void getNextObjectGroup(ArrayList<IVJobInstance> list, long timeLastSync, int rowOffset) throws JSONException,IOException{
        String r = buildRequestForGet("http://cloud-sync.example/jobinstances", accountId, rowOffset, timeLastSync);
        list.clear();
        list.addAll(getObjectsFromJson(new JSONArray(r)));
    }

    /**
     * Always returns an empty list; instances are not parsed from the cloud response
     */
    @Override
    public ArrayList<IVJobInstance> getObjectsFromJson(JSONArray jsonArray) throws JSONException {
        ArrayList<IVJobInstance> filledArray = new ArrayList<IVJobInstance>();

        return filledArray;
    }



}
