/*
 * Converts IVTLocation records to and from the JSON exchanged with the cloud location endpoints,
 * reusing RDSCloudHelper's request builders, accountId and shared pushList. pushObject queues one
 * serialized location in pushList, and flushPushList sends everything queued in a single put and
 * then starts an empty list. Both fetch paths decode the response through getObjectsFromJson.
 * Decoding is lenient: only five string keys must be present, and every other field falls back to
 * 0, 0.0, false or null when its key is absent.
 */
package com.fenvavel.sync.rds;

import com.fenvavel.dbo.IVTLocation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RDSLocationCloudHelper extends RDSCloudHelper<IVTLocation>{


    //RDSLocationCloudHelper Constructor
    public RDSLocationCloudHelper(String cloudAccountId, String readerId){
        super(cloudAccountId, readerId);
    }

    /**
     * Initiate a request to the cloud to push all queued objects.
     * The push request is only made if the push list is not empty.
     */
    @Override
    public void flushPushList() throws IOException  {

        // pushList is replaced only after buildRequestForPut returns, so a failed put keeps the
        // queued locations for the next flush. An empty list sends nothing.
        if (pushList.length() > 0) {
            buildRequestForPut("http://cloud-sync.example/locations-put", accountId, pushList.toString());
            pushList = new JSONArray();
        }
    }

    /**
     * Fetches a group of objects from the cloud when given a list of cloud UUID
     */
    @Override
    public HashMap<String, IVTLocation> getObjectsWithUUIDArray(ArrayList<IVTLocation> pullList) throws IOException{
        // Only each location's cloudUUID is sent, so an empty pullList still sends the body [].
        JSONArray sendArray = new JSONArray();
        HashMap<String, IVTLocation> objectArray = new HashMap<String, IVTLocation>();
        //Create an Array of UUID with the objects
        for(int i =0;i < pullList.size();i++) sendArray.put(pullList.get(i).cloudUUID);

        //Request the array
        String r = buildRequestForListFetch("http://cloud-sync.example/locations-list", accountId , sendArray.toString());

        //Revert it back to objects
        try{
            // A response that is not a JSON array, or a location missing a required key, raises
            // JSONException. It is rethrown as IOException so callers see a single failure type.
            ArrayList<IVTLocation> array = getObjectsFromJson(new JSONArray(r));
            objectArray = new HashMap<String, IVTLocation>(array.size());

            //Make them into a hashMap
            for(int i = 0;i < array.size();i++) {
                IVTLocation indObj = array.get(i);
                // Keyed by the returned cloudUUID, so a duplicate UUID in the response keeps only
                // the last location.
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
    public void pushObject(IVTLocation obj) throws JSONException {

        JSONObject temp = new JSONObject();

        temp.put("cloudUUID", obj.cloudUUID);
        // Booleans are put as JSON true/false values here, not as 1/0.
        temp.put("isDeleted", obj.isDeleted);
        temp.put("employeeCloseUUID", obj.employeeCloseUUID);
        temp.put("employeeOpenUUID", obj.employeeOpenUUID);
        temp.put("endTimestamp", obj.endTimestamp);
        // org.json's put removes the key for a null value, so null strings such as notes or signer
        // names are left out of the pushed object.
        temp.put("locationName", obj.locationName);
        temp.put("locationType", obj.locationType);
        temp.put("startTimestamp", obj.startTimestamp);
        temp.put("syncTimestamp", obj.syncTimestamp);
        temp.put("notes", obj.notes);
        temp.put("allocatedLocalSignatureFileName", obj.allocatedLocalSignatureFileName);
        temp.put("allocatedS3SignatureFileName", obj.allocatedS3SignatureFileName);
        temp.put("allocatedSignatureDate", obj.allocatedSignatureDate);
        temp.put("allocatedSignerName", obj.allocatedSignerName);
        temp.put("pastDueTime", obj.pastDueTime);
        temp.put("hasPastDueReminder", obj.hasPastDueReminder);
        // put throws JSONException for a NaN or infinite coordinate, and that location is then not
        // queued.
        temp.put("dispatchLatitude", obj.dispatchLatitude);
        temp.put("dispatchLongitude", obj.dispatchLongitude);
        temp.put("dispatchStreetAddress", obj.dispatchStreetAddress);
        temp.put("isManualStreetAddress", obj.isManualStreetAddress);
        temp.put("pickedUpS3SignatureFileName", obj.pickedUpS3SignatureFileName);
        temp.put("pickedUpSignatureDate", obj.pickedUpSignatureDate);
        temp.put("pickedUpLocalSignatureFileName", obj.pickedUpLocalSignatureFileName);
        temp.put("pickedUpSignerName", obj.pickedUpSignerName);

        pushList.put(temp);
    }


    /**
     * Fetch a group of object from the cloud
     */
    @Override
    public void getNextObjectGroup(ArrayList<IVTLocation> list, long timeLastSync, int rowOffset) throws JSONException,IOException{

        // The request runs before the list is touched, so an IOException leaves the caller's list
        // as it was.
        String r = buildRequestForGet("http://cloud-sync.example/locations", accountId, rowOffset, timeLastSync);

        // Clearing happens before parsing, so a JSONException from the response leaves the list
        // empty.
        list.clear();
        list.addAll(getObjectsFromJson(new JSONArray(r)));
    }

    /**
     * Builds up the Object from the JSON Array from the Response.
     */
    @Override
    public ArrayList<IVTLocation> getObjectsFromJson(JSONArray jsonArray) throws JSONException{
        ArrayList<IVTLocation> filledArray = new ArrayList<IVTLocation>();

        for (int i = 0 ; i < jsonArray.length() ;i++) {

            JSONObject indObj = jsonArray.getJSONObject(i);

            IVTLocation newObj = new IVTLocation();

            //Convert JSON to Object

            newObj.cloudUUID = indObj.getString("cloudUUID");
            // optInt returns the fallback 0 when the key is missing or not convertible to an int,
            // so isDeleted is true only for the value 1. Example: a missing isDeleted gives 0,
            // which gives false.
            newObj.isDeleted = (indObj.optInt("isDeleted", 0) == 1);

            // These getString calls, together with cloudUUID above and notes below, are the only
            // required keys. If any is missing, the JSONException aborts the whole array, not just
            // this location.
            newObj.employeeCloseUUID = indObj.getString("employeeCloseUUID");
            newObj.employeeOpenUUID = indObj.getString("employeeOpenUUID");
            // Numeric keys use fallbacks instead of failing: a missing endTimestamp reads as 0L,
            // and missing coordinates read as 0.0.
            newObj.endTimestamp = indObj.optLong("endTimestamp", 0L);
            newObj.locationName = indObj.getString("locationName");
            newObj.locationType = indObj.optInt("locationType", 0);
            newObj.startTimestamp = indObj.optLong("startTimestamp", 0L);
            newObj.syncTimestamp = indObj.optLong("syncTimestamp", 0L);
            newObj.notes = indObj.getString("notes");
            // isNull is true for a missing key or a JSON null, and the field is then set to null.
            // optString is reached only when a value is present, so an absent file name stays null
            // instead of becoming a string.
            newObj.allocatedLocalSignatureFileName = indObj.isNull("allocatedLocalSignatureFileName")? null: indObj.optString("allocatedLocalSignatureFileName");
            newObj.allocatedS3SignatureFileName = indObj.isNull("allocatedS3SignatureFileName")? null: indObj.optString("allocatedS3SignatureFileName");
            newObj.allocatedSignatureDate = indObj.optLong("allocatedSignatureDate", 0L);
            newObj.allocatedSignerName = indObj.isNull("allocatedSignerName")? null: indObj.optString("allocatedSignerName");
            newObj.pastDueTime = indObj.optLong("pastDueTime", 0L);
            // The same rule as isDeleted applies: only an integer 1 enables the reminder.
            newObj.hasPastDueReminder = (indObj.optInt("hasPastDueReminder", 0) == 1);
            newObj.dispatchLatitude = indObj.optDouble("dispatchLatitude", 0.0);
            newObj.dispatchLongitude = indObj.optDouble("dispatchLongitude", 0.0);
            newObj.dispatchStreetAddress = indObj.isNull("dispatchStreetAddress")? null: indObj.optString("dispatchStreetAddress");
            newObj.isManualStreetAddress = (indObj.optInt("isManualStreetAddress", 0) == 1);
            newObj.pickedUpS3SignatureFileName = indObj.isNull("pickedUpS3SignatureFileName")? null: indObj.optString("pickedUpS3SignatureFileName");
            newObj.pickedUpSignatureDate = indObj.optLong("pickedUpSignatureDate", 0L);
            newObj.pickedUpLocalSignatureFileName = indObj.isNull("pickedUpLocalSignatureFileName")? null: indObj.optString("pickedUpLocalSignatureFileName");
            newObj.pickedUpSignerName = indObj.isNull("pickedUpSignerName")? null: indObj.optString("pickedUpSignerName");

            // One IVTLocation is added per array element, in response order.
            filledArray.add(newObj);
        }

        // An empty response array yields an empty list, which getNextObjectGroup passes on as an
        // empty group.
        return filledArray;
    }
}
