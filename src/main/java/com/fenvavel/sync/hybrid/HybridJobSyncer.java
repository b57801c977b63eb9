/*
 * Syncs queued jobs, along with each job's tags and tag-in-job links, between the local database
 * and the cloud. startSync launches one worker thread unless one is already running. That thread
 * logs in, then works through the shared queue from its head, syncing each job's record, tags and
 * links through cloud helpers that queue pushes and flush them at the end of each step. Records
 * are matched by cloudUUID and the side with the larger syncTimestamp wins, except that tags are
 * only ever pushed.
 */
package com.fenvavel.sync.hybrid;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVJob;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.dbo.IVTagInJob;
import com.fenvavel.sync.SyncMessageCreationManager;
import com.fenvavel.sync.rds.RDSJobCloudHelper;
import com.fenvavel.sync.rds.RDSTagCloudHelper;
import com.fenvavel.sync.rds.RDSTagJobCloudHelper;
import com.fenvavel.util.SharedPreferencesHelper;
import com.fenvavel.util.ToolBox;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class HybridJobSyncer {
    
    private Context applicationContext;
    /**
     * Read and written only under this object's monitor; it stays true from thread start until the
     * worker has emptied the queue or failed to log in.
     */
    private boolean isSyncRunning = false;
    
    private DataBaseHelper myDbHelper;
    
    /**
     * Set by login from the server's account_id and used by every cloud helper and by the final
     * sync message.
     */
    private String accountId;
    /**
     * Loaded from preferences by login; a record pushed over an older cloud copy carries it as its
     * only clean entry.
     */
    private String readerId;
    
    /**
     * Each add, read and removal is synchronized by the Vector itself; the job being synced stays
     * at index 0 until it is done.
     */
    private Vector<IVJob> jobQueue;
    
    public HybridJobSyncer(Context applicationContext) {
        jobQueue = new Vector<IVJob>();
        this.applicationContext = applicationContext;
    }
    
    public void addJobToQueue(IVJob job) {
        jobQueue.add(job);
    }
    
    /**
     * Synchronized so that checking and setting the flag form one step: two racing calls start at
     * most one thread.
     */
    public synchronized void startSync() {
        if(!isSyncRunning) {
            isSyncRunning = true;
            Thread newSyncThread = new Thread(new Runnable() {
            	public void run() {
            		runSyncer();
            	}
            });
            newSyncThread.start();
        }
    }
    
    /**
     * On a failed login the queue is left as it was and only the flag is cleared, so those jobs
     * wait for the next startSync.
     */
    private void runSyncer() {
        Log.d("IVT", "Perform Hybrid Sync Called");
        boolean loggedIn = login();
        if(loggedIn) {
            Log.d("IVT", "Logged In");
            myDbHelper = new DataBaseHelper(applicationContext);
            while(jobQueue.size() > 0) {
                // Read, not removed, so the queue stays non-empty while this job is synced.
                IVJob syncJob = jobQueue.get(0);
                long startTime = System.currentTimeMillis();
                Log.d("IVT", "Job Sync Started: " + syncJob.jobName);
                try {
                    // The job record goes first, then tags, then tag links; an exception stops the
                    // later steps for this job, but the job is still removed below and not
                    // retried.
                    syncJob(syncJob);
                    syncTags(syncJob);
                    syncTagsInJob(syncJob);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                long endTime = System.currentTimeMillis();
                Log.d("IVT", "Job Sync Finished: " + (endTime - startTime));
                jobQueue.remove(0);
            }
            SyncMessageCreationManager.sendSyncMessage(accountId, System.currentTimeMillis());
            myDbHelper.close();
        }
        // A job queued after the loop's last check found this sync still running, so it is taken
        // up here.
        synchronized (this) {
            isSyncRunning = false;
            if(loggedIn && jobQueue.size() > 0) {
                // Re-entering a monitor already held is allowed, and the flag was just cleared, so
                // a fresh thread starts.
                startSync();
            }
        }
    }
    
    /**
     * Only app types 3 and 4 log in; any other type, an empty email or password, a non-OK status,
     * an IO error or a response lacking account_id returns false.
     */
    private boolean login() {
        int appType = SharedPreferencesHelper.getAppType(applicationContext);
        if (appType == 4 || appType == 3) {
            readerId = SharedPreferencesHelper.getReaderId(applicationContext);
            String email = SharedPreferencesHelper.getAccountLogin(applicationContext);
            String password = SharedPreferencesHelper.getAccountPassword(applicationContext);
            
            if(!email.equals("") && !password.equals("")) {
                URL loginURL;
                try {
                    // Both values are URL-encoded as UTF-8 so that characters such as & or + in
                    // them do not split the query.
                    String loginURLString = "https://accounts.example/accountManager?email=" + URLEncoder.encode(email, "utf-8") + "&pass=" + URLEncoder.encode(password, "utf-8");
                    loginURL = new URL(loginURLString);
                    HttpURLConnection urlConnection = (HttpURLConnection) loginURL.openConnection();
                    if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream responseStream = urlConnection.getInputStream();
                        String jsonResult = ToolBox.readStream(responseStream);
                        JSONObject loginResponse;
                        loginResponse = new JSONObject(jsonResult);
                        accountId = loginResponse.getString("account_id");
                        return true;
                    }
                } catch (IOException e) {
                    
                } catch (JSONException e) {
                    
                }
            }
        }
        return false;
    }
    
    /**
     * Example: local syncTimestamp 200 against cloud 150 pushes the local job with its clean list
     * reset to this reader; local 150 against cloud 200 copies the cloud fields in and saves
     * locally; equal values change nothing; with no cloud copy the job is pushed with this reader
     * appended.
     */
    private void syncJob(IVJob job) throws JSONException, IOException {
        
        RDSJobCloudHelper jobCloud = new RDSJobCloudHelper(accountId, readerId);
        
        ArrayList<IVJob> pullList = new ArrayList<IVJob>();
        pullList.add(job);
        HashMap<String, IVJob> cloudObject = jobCloud.getObjectsWithUUIDArray(pullList);
        IVJob retrievedObject = cloudObject.get(job.cloudUUID);
        if(retrievedObject != null) {
            if(retrievedObject.syncTimestamp < job.syncTimestamp) {
                job.cleanUUIDList.clear();
                job.cleanUUIDList.add(readerId);
                jobCloud.pushObject(job);
            } else if (retrievedObject.syncTimestamp > job.syncTimestamp){
                try {
                    // A failure while copying or saving is only printed, so tag syncing for this
                    // job still goes ahead.
                    job.copyFieldsFromSyncJob(retrievedObject);
                    myDbHelper.jobsd.updateJob(job);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            job.cleanUUIDList.add(readerId);
            jobCloud.pushObject(job);
        }
        jobCloud.flushPushList();
    }
    
    /**
     * Pushes each non-removed tag that is missing from the cloud or newer than an undeleted cloud
     * copy, in batches of up to 1000; it returns true or throws.
     */
    private boolean syncTags(IVJob job) throws JSONException, IOException {
        
        RDSTagCloudHelper tagCloud = new RDSTagCloudHelper(accountId, readerId);
        
        Cursor cursor = myDbHelper.tagsd.queryForTagsInJobNotRemoved(job);
        
        ArrayList<IVTag> pullList = new ArrayList<IVTag>(50);
        // An empty cursor reports after-last and skips the loop; otherwise each pass relies on
        // parseTagsFromCursor to advance the cursor.
        while(!cursor.isLast() && !cursor.isAfterLast()) {
            pullList.clear();
            myDbHelper.tagsd.parseTagsFromCursor(cursor, pullList, 1000);
            int pulledObjects = pullList.size();
            
            HashMap<String, IVTag> tagList = tagCloud.getObjectsWithUUIDArray(pullList);
            for(int i = 0; i < pulledObjects; i++) {
                IVTag localTag = pullList.get(i);
                IVTag cloudTag = tagList.get(localTag.cloudUUID);
                if(cloudTag != null) {
                    if(!cloudTag.isDeleted && cloudTag.syncTimestamp < localTag.syncTimestamp) {
                        localTag.cleanUUIDList.clear();
                        localTag.cleanUUIDList.add(readerId);
                        tagCloud.pushObject(localTag);
                    }
                } else {
                    localTag.cleanUUIDList.add(readerId);
                    tagCloud.pushObject(localTag);
                }
            }
        }
        
        cursor.close();
        tagCloud.flushPushList();
        return true;
    }
    
    /**
     * Same batch pattern as syncTags with batches of up to 10, but here a newer cloud copy is also
     * applied locally.
     */
    private void syncTagsInJob(IVJob job) throws JSONException, IOException {
        
        RDSTagJobCloudHelper tijCloud = new RDSTagJobCloudHelper(accountId, readerId);
        
        Cursor cursor = myDbHelper.tijsd.queryForTagsInJobCursor(job);
        ArrayList<IVTagInJob> pullList = new ArrayList<IVTagInJob>(50);
        
        while (!cursor.isLast() && !cursor.isAfterLast()) {
            pullList.clear();
            myDbHelper.tijsd.parseTagInJobsFromCursor(cursor, pullList, 10);
            int pulledObjects = pullList.size();
            
            HashMap<String, IVTagInJob> tagInJobList = tijCloud.getObjectsWithUUIDArray(pullList);
            
            for (int i = 0; i < pulledObjects; i++) {
                IVTagInJob localTIJ = pullList.get(i);
                IVTagInJob cloudTIJ = tagInJobList.get(localTIJ.cloudUUID);
                if (cloudTIJ != null) {
                    if (cloudTIJ.cloudUUID.equals(localTIJ.cloudUUID)) {
                        if (cloudTIJ.syncTimestamp < localTIJ.syncTimestamp) {
                            localTIJ.cleanUUIDList.clear();
                            localTIJ.cleanUUIDList.add(readerId);
                            tijCloud.pushObject(localTIJ);
                        } else if (cloudTIJ.syncTimestamp > localTIJ.syncTimestamp) {
                            // Takes the cloud's dates, timestamp, detection and pick-up details,
                            // marks the row clean, then saves it.
                            localTIJ.startDate = cloudTIJ.startDate;
                            localTIJ.endDate = cloudTIJ.endDate;
                            localTIJ.syncTimestamp = cloudTIJ.syncTimestamp;
                            localTIJ.detected = cloudTIJ.detected;
                            localTIJ.pickedUpEmployeeUUID = cloudTIJ.pickedUpEmployeeUUID;
                            localTIJ.pickedUpEmployeeName = cloudTIJ.pickedUpEmployeeName;
                            localTIJ.isClean = true;
                            myDbHelper.tijsd.updateTagInJob(localTIJ);
                        }
                        //ELSE - Sync Timestamps equal, do nothing
                    }
                } else {
                    localTIJ.cleanUUIDList.add(readerId);
                    tijCloud.pushObject(localTIJ);
                }
                
            }
        }

        tijCloud.flushPushList();
        cursor.close();
    }
    
    
}
