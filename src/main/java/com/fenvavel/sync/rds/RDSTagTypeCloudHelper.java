/*
 * Fetches the tag types of one named group and turns each JSON element into a TagType with a name
 * and an image location. The constructor keeps the group name in typesGroupName.
 * getNextObjectGroup sends it as the typesGroup query parameter through the two-argument
 * buildRequestForGet defined here, which runs the request through the inherited runRequest.
 */
package com.fenvavel.sync.rds;

import com.fenvavel.dbo.TagType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.HttpUrl;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RDSTagTypeCloudHelper extends RDSCloudHelper<TagType> {

    /**
     * This field is public and not final, so changing it sends later getNextObjectGroup calls to
     * another group.
     */
    public String typesGroupName;

    public RDSTagTypeCloudHelper(String accountId, String readerId, String typesGroup) {
        super(accountId, readerId);
        this.typesGroupName = typesGroup;
    }

    @Override
    public void flushPushList() throws IOException {

    }

    @Override
    public HashMap<String, TagType> getObjectsWithUUIDArray(ArrayList<TagType> pullList) throws IOException {
        HashMap<String, TagType> tagMap = new HashMap<>();
        return tagMap;
    }

    @Override
    public void pushObject(TagType object) throws JSONException {

    }

    @Override
    public void getNextObjectGroup(ArrayList<TagType> objects, long timeLastSync, int rowOffset) throws JSONException, IOException {
        // rowOffset and timeLastSync are not sent, so every call returns the whole group and
        // replaces the list contents.
        String returnString = this.buildRequestForGet("https://rds-api.example/tagtypes", typesGroupName);
        objects.clear();
        objects.addAll(this.getObjectsFromJson(new JSONArray(returnString)));
    }

    @Override
    public ArrayList<TagType> getObjectsFromJson(JSONArray jsonArray) throws JSONException {
        ArrayList<TagType> tagArrayList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            TagType localobj = new TagType();
            localobj.typeName = jsonObject.getString("typeName");
            // The service's imageLocation key fills imageURL. Both keys are required, since
            // getString throws JSONException when one is absent.
            localobj.imageURL = jsonObject.getString("imageLocation");
            tagArrayList.add(localobj);
        }
        return tagArrayList;
    }

    public String buildRequestForGet(String baseUrl, String typesGroup) throws IOException {
        // HttpUrl.parse returns null for a string it cannot read as an http or https URL, so a bad
        // baseUrl ends in a NullPointerException. addQueryParameter encodes the group name, so
        // spaces or ampersands in it stay inside the one parameter.
        HttpUrl.Builder httpbuilder = HttpUrl.parse(baseUrl).newBuilder();
        httpbuilder.addQueryParameter("typesGroup", typesGroup);
        String url = httpbuilder.build().toString();

        // Build and run the request
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        return this.runRequest(request);
    }
}
