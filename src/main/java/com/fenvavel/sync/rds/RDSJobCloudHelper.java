/*
 * Converts IVJob records to and from the JSON arrays exchanged with the cloud job endpoints, on
 * top of RDSCloudHelper's request builders, its accountId and its shared pushList. pushObject only
 * appends one serialized job to pushList; nothing is sent until flushPushList posts the whole
 * batch in one put and starts a fresh list, so callers queue first and then flush.
 * getNextObjectGroup and getObjectsWithUUIDArray both fetch JSON text and decode it through
 * getObjectsFromJson, so the keys read there must match the keys pushObject writes.
 */
package com.fenvavel.sync.rds;

import com.fenvavel.dbo.IVJob;
import com.fenvavel.util.ReaderType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RDSJobCloudHelper extends RDSCloudHelper<IVJob>{


    //RDSJobCloudHelper Constructor
    public RDSJobCloudHelper(String cloudAccountId, String readerId){
        super(cloudAccountId, readerId);
    }

    /**
     * Initiate a request to the cloud to push all queued objects.
     * The push request is only made if the push list is not empty.
     */
    @Override
    public void flushPushList() throws IOException  {
        // The list is replaced only after buildRequestForPut returns, so if the put throws
        // IOException the queued jobs stay in pushList and are sent again on the next flush. An
        // empty list sends no request at all.
        if (pushList.length() > 0) {
            buildRequestForPut("http://cloud-sync.example/jobs-put", accountId, pushList.toString());
            pushList = new JSONArray();
        }
    }

    /**
     * Fetches a group of objects from the cloud when given a list of cloud UUID
     */
    @Override
    public HashMap<String, IVJob> getObjectsWithUUIDArray(ArrayList<IVJob> pullList) throws IOException{
        // Only the cloudUUID of each pulled job is sent, so an empty pullList still makes a
        // request, with the body [].
        JSONArray sendArray = new JSONArray();
        HashMap<String, IVJob> objectArray = new HashMap<String, IVJob>();
        //Create an Array of UUID with the objects
        for(int i =0;i < pullList.size();i++) sendArray.put(pullList.get(i).cloudUUID);

        //Request the array
        String r = buildRequestForListFetch("http://cloud-sync.example/jobs-list", accountId , sendArray.toString());

        //Revert it back to objects
        try{
            // new JSONArray throws JSONException when the response is not a JSON array, and
            // getObjectsFromJson throws on any job missing a required key. Both are rethrown as
            // IOException, so callers handle network and format failures the same way.
            ArrayList<IVJob> array = getObjectsFromJson(new JSONArray(r));
            objectArray = new HashMap<String, IVJob>(array.size());

            //Make them into a hashMap
            for(int i = 0;i < array.size();i++) {
                IVJob indObj = array.get(i);
                // Keyed by the cloudUUID in the response, so if two returned jobs share a UUID the
                // later one replaces the earlier. Jobs the cloud did not return get no entry.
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
     * Adds the object's JSON representation to the push list
     */
    @Override
    public void pushObject(IVJob obj) throws JSONException {

        JSONObject temp = new JSONObject();

        temp.put("cloudUUID" , obj.cloudUUID);
        temp.put("jobName" , obj.jobName);
        temp.put("jobType" , obj.jobType);
        // Some field names differ from the wire keys: jobStartTime goes out as startTimestamp and
        // employeeName as pickedUpEmployee. getObjectsFromJson reads the same keys back.
        temp.put("startTimestamp" , obj.jobStartTime);
        temp.put("endTimestamp" , obj.jobEndTime);
        temp.put("syncTimestamp" , obj.syncTimestamp);
        // Booleans travel as 1 or 0, and getObjectsFromJson counts only 1 as true.
        temp.put("isDeleted" , obj.isDeleted ? 1 : 0);
        // org.json's put removes the key when the value is null, so a null name or UUID is left
        // out of the pushed object.
        temp.put("allocatedEmployee" , obj.allocEmployeeName);
        temp.put("allocatedEmployeeUUID" , obj.allocEmployeeUUID);
        temp.put("pickedUpEmployee" , obj.employeeName);
        temp.put("pickedUpEmployeeUUID" , obj.employeeUUID);
        temp.put("dispatchStreetAddress" , obj.dispatchStreetAddress);
        temp.put("isManualStreetAddress" , obj.isManualStreetAddress ? 1 : 0);
        // put throws JSONException for a NaN or infinite double, which is why pushObject declares
        // it; a job that fails here is not queued.
        temp.put("dispatchLatitude" , obj.dispatchLat);
        temp.put("dispatchLongitude" , obj.dispatchLon);
        temp.put("hasPastDueReminderEnabled", obj.hasPastDueReminderEnabled ? 1 : 0);
        temp.put("dueDateTimestamp", obj.dueDateTimestamp);
        // The reader type is sent as its enum ordinal and decoded with ReaderType.values(), so
        // reordering or inserting ReaderType constants changes what stored numbers mean.
        temp.put("readerType", obj.jobReaderType.ordinal());
        temp.put("allocatedS3SignatureFileName", obj.allocatedS3SignatureFileName);
        temp.put("allocatedSignerName", obj.allocatedSignerName);
        temp.put("allocatedSignatureDate", obj.allocatedSignatureDate);
        temp.put("pickedUpS3SignatureFileName", obj.pickedUpS3SignatureFileName);
        temp.put("pickedUpSignerName", obj.pickedUpSignerName);
        temp.put("pickedUpSignatureDate", obj.pickedUpSignatureDate);

        pushList.put(temp);
    }


    /**
     * Fetch a group of object from the cloud
     */
    @Override
    public void getNextObjectGroup(ArrayList<IVJob> list, long timeLastSync, int rowOffset) throws JSONException,IOException{

        String r = buildRequestForGet("http://cloud-sync.example/jobs", accountId, rowOffset, timeLastSync);
        // The list is cleared after the request succeeds but before parsing. An IOException
        // therefore leaves the caller's list untouched, while a JSONException leaves it empty.
        list.clear();
        list.addAll(getObjectsFromJson(new JSONArray(r)));
    }

    /**
     * Builds up the Object from the JSON Array from the Response.
     */
    @Override
    public ArrayList<IVJob> getObjectsFromJson(JSONArray jsonArray) throws  JSONException{
        ArrayList<IVJob> filledArray = new ArrayList<IVJob>();

        for (int i = 0 ; i < jsonArray.length() ;i++) {

            JSONObject indObj = jsonArray.getJSONObject(i);
            // getString, getInt, getLong and getDouble throw JSONException when a key is missing
            // or not convertible, so one incomplete job aborts the whole batch.
            String cloudUUID = indObj.getString("cloudUUID");
            String jobName= indObj.getString("jobName");
            int jobType = indObj.getInt("jobType");
            long startTimestamp= indObj.getLong("startTimestamp");
            long endTimestamp= indObj.getLong("endTimestamp");
            long syncTimestamp= indObj.getLong("syncTimestamp");

            IVJob newObj = new IVJob(-1L, jobName, startTimestamp, endTimestamp, jobType, cloudUUID, syncTimestamp);

            // Example: an isDeleted of 1 gives true, and 0 or 2 gives false.
            newObj.isDeleted = (indObj.getInt("isDeleted") == 1);
            newObj.allocEmployeeName = indObj.getString("allocatedEmployee");
            newObj.allocEmployeeUUID = indObj.getString("allocatedEmployeeUUID");

            newObj.employeeName = indObj.getString("pickedUpEmployee");
            newObj.employeeUUID = indObj.getString("pickedUpEmployeeUUID");

            newObj.dispatchStreetAddress = indObj.getString("dispatchStreetAddress");
            newObj.isManualStreetAddress = (indObj.getInt("isManualStreetAddress") == 1);

            newObj.dispatchLat = indObj.getDouble("dispatchLatitude");
            newObj.dispatchLon = indObj.getDouble("dispatchLongitude");

            newObj.hasPastDueReminderEnabled = indObj.getInt("hasPastDueReminderEnabled") == 1;
            // From here on, some keys are read through the inherited getLongFromJSON and
            // getStringFromJSON with 0L or null as the third argument, instead of through the
            // throwing getters above.
            newObj.dueDateTimestamp = getLongFromJSON(indObj, "dueDateTimestamp", 0L);

            // An ordinal outside ReaderType.values() throws ArrayIndexOutOfBoundsException. That
            // is not a JSONException, so it passes through the catch in getObjectsWithUUIDArray.
            newObj.jobReaderType = ReaderType.values()[indObj.getInt("readerType")];

            newObj.allocatedS3SignatureFileName = getStringFromJSON(indObj, "allocatedS3SignatureFileName", null);
            newObj.allocatedSignerName = getStringFromJSON(indObj, "allocatedSignerName", null);
            newObj.allocatedSignatureDate = getLongFromJSON(indObj, "allocatedSignatureDate", 0L);

            newObj.pickedUpS3SignatureFileName = getStringFromJSON(indObj, "pickedUpS3SignatureFileName", null);
            newObj.pickedUpSignerName = getStringFromJSON(indObj, "pickedUpSignerName", null);
            newObj.pickedUpSignatureDate = getLongFromJSON(indObj, "pickedUpSignatureDate", 0L);

            filledArray.add(newObj);
        }

        // An empty response array yields an empty list.
        return filledArray;
    }
}
