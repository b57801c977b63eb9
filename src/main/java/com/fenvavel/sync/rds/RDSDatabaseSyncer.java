/*
 * Synchronizes one account's local database with the cloud for one reader device, and calls
 * external PSA integration scripts. syncDatabase runs a fixed sequence: PSA script calls chosen by
 * appType, then tags, employees, jobs and tags-in-jobs, then push-only reports and dispatch
 * entries, then pre-dispatch jobs, locations and their history, more PSA scripts, tag types and
 * readers. Each two-way step first downloads cloud rows changed since a timestamp, page by page,
 * and applies those whose syncTimestamp is strictly newer. It then compares local rows with the
 * cloud by cloudUUID and queues pushes where the local row is newer or missing, flushing the queue
 * at PUSH_LIST_LIMIT and again at the end. Each step increments its own counters, which
 * buildSyncNotification reads to build a text summary.
 */
package com.fenvavel.sync.rds;

import android.database.Cursor;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVDispatchTag;
import com.fenvavel.dbo.IVJob;
import com.fenvavel.dbo.IVJobInstance;
import com.fenvavel.dbo.IVTEmployee;
import com.fenvavel.dbo.IVTLocation;
import com.fenvavel.dbo.IVTPreDispatchJob;
import com.fenvavel.dbo.IVTReader;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.dbo.IVTagInJob;
import com.fenvavel.dbo.IVTagInJobInstance;
import com.fenvavel.dbo.TagType;
import com.fenvavel.sync.IVTSyncProgress;
import com.fenvavel.sync.SyncMessageCreationManager;
import com.fenvavel.sync.SyncProgressUpdater;
import com.fenvavel.sync.SyncType;
import com.fenvavel.util.ToolBox;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class RDSDatabaseSyncer {


    /**
     * Each PSA_ URL is requested by one psaSync method with the account id appended as the
     * accountId query parameter. The response body is only logged, never parsed or stored.
     */
    public static final String PSA_PREDISPATCH_JOBS = "https://integration.example/integration/psa_test.php";
    public static final String PSA_EQUIPMENT = "https://integration.example/integration/psa_add_equipment.php";
    public static final String PSA_EMPLOYEES = "https://integration.example/integration/psa_sync_employee.php";
    public static final String PSA_EQUIPMENT_LOCATION = "https://integration.example/integration/psa_sync_dispatch_jobs.php";
    public static final String PSA_LOCATION = "https://integration.example/integration/psa_sync_location.php";
    public static final String PSA_STOCK_LOCATION = "https://integration.example/integration/psa_sync_stock_locations.php";
    public static final String PSA_LOCATION_MOVEMENT = "https://integration.example/integration/psa_sync_location_movement.php";

    public static final int RESULT_OK = 1;
	public static final int RESULT_ERROR = -1;
	
	/**
	 * accountID is passed to every cloud helper, used as the Firebase topic name in syncDatabase,
	 * and appended to each PSA URL.
	 */
	String accountID;
	/**
	 * readerId identifies this device to the cloud helpers and is added to the cleanUUIDList of
	 * most objects that are pushed or downloaded.
	 */
	String readerId;

	/**
	 * Local store. Every sync step reads and writes through its per-entity data sources, such as
	 * tagsd, jobsd, tijsd, esd and dataSourceLocation.
	 */
	protected DataBaseHelper myDbHelper;

	/**
	 * Lower bound for the changed-since queries and cloud fetches of every step; the constructor
	 * sets it to 0 on a full sync. extraSyncTimestamp is used only in syncTagsNew, where the
	 * earlier of the two timestamps applies.
	 */
	long lastSyncTime;
    long extraSyncTimestamp;

	/**
	 * Per-run counters. Each sync step increments its own group, and buildSyncNotification turns
	 * the non-zero ones into summary lines. After construction, only jobInstancesAddedCloud is
	 * reset again, by syncJobInstanceList, so a second syncDatabase call on the same instance adds
	 * to the earlier totals.
	 */
	private int tagsChanged;
	private int tagsChangedCloud;
	private int tagsAdded;
	private int tagsAddedCloud;
	private int tagsAutoChanged;
	private int tagsDeleted;
	/**
	 * Incremented by the tag, job, tag-in-job, dispatch and job-instance steps. It is only logged
	 * and never enters buildSyncNotification.
	 */
	private int tagsCheckedClean;
	
	/**
	 * Passed to every not-synced query so the data sources can return all rows on a full sync. It
	 * also makes the constructor zero lastSyncTime.
	 */
	boolean isFullSync;
	
	private int jobsChanged;
	private int jobsAdded;
	private int jobsChangedCloud;
	private int jobsAddedCloud;
	private int jobsAutoChanged;
	private int jobsDeleted;
	
	private int tijChanged;
	private int tijAdded;
	private int tijChangedCloud;
	private int tijAddedCloud;

	private int tijNotAdded;
	
	private int tijMerges;
	
	private int jobInstancesAddedCloud;

	private int tagInjobInstancesAddedCloud;
	
	private int dispatchAddedCloud;

    private int employeesAdded;
    private int employeesChanged;
    private int employeesDeleted;
    private int employeesChangedCloud;

    private int locationsAdded;
    private int locationsChanged;
    private int locationsDeleted;
    private int locationsChangedCloud;

    private int predispatchJobsAdded;
    private int predispatchJobsChanged;
    private int predispatchJobsDeleted;
    private int predispatchJobsChangedCloud;

    /**
     * May be null; updateSyncProgress checks it before each call.
     */
    private SyncProgressUpdater syncProgressUpdater;
    /**
     * Used only to build the RDSTagTypeCloudHelper in syncTagTypes.
     */
    String typesGroupName;

    /**
     * Chooses which PSA scripts syncDatabase calls. A value of 5 selects the location,
     * stock-location and location-movement scripts; any other value selects the pre-dispatch-jobs
     * and equipment-location scripts.
     */
    int appType;

    /**
     * Checked only at the end of syncDatabase, where a NOTIFICATION sync skips sending the sync
     * message.
     */
    SyncType syncType;
    long lastSyncTimeReports;

	/**
	 * Stores the run settings and zeroes the counters. No network or database work happens until
	 * syncDatabase is called.
	 */
	public RDSDatabaseSyncer(boolean isFullSync, String readerId,
                             String accountID, DataBaseHelper myDbHelper,
                             SyncProgressUpdater uiSyncProgressUpdater, long lastSyncTime, long extraSyncTimestamp, String typesGroupName, SyncType syncType, int appType) {
		super();

		this.isFullSync = isFullSync;
		this.readerId = readerId;
		this.accountID = accountID;
        this.lastSyncTime = lastSyncTime;
        this.extraSyncTimestamp = extraSyncTimestamp;
        this.typesGroupName = typesGroupName;
        this.syncType = syncType;
        this.appType = appType;

        // A full sync uses 0 as the since-time, so every timestamp filter below starts from the
        // beginning. Example: a lastSyncTime of 5000 with isFullSync true becomes 0.
        if(this.isFullSync) {
            this.lastSyncTime = 0;
        }

		this.myDbHelper = myDbHelper;
		this.syncProgressUpdater = uiSyncProgressUpdater;
		
		this.tagsChanged = 0;
		this.tagsChangedCloud = 0;
		this.tagsAdded = 0;
		this.tagsAddedCloud = 0;
		this.tagsAutoChanged = 0;
		this.tagsDeleted = 0;
		this.tagsCheckedClean = 0;
		
		this.jobsChanged = 0;
		this.jobsAdded = 0;
		this.jobsChangedCloud = 0;
		this.jobsAddedCloud = 0;
		this.jobsAutoChanged = 0;
		this.jobsDeleted = 0;
		
		this.tijChanged = 0;
		this.tijAdded = 0;
		this.tijChangedCloud = 0;
		this.tijAddedCloud = 0;
		this.tijMerges = 0;
		
		this.jobInstancesAddedCloud = 0;
		this.tagInjobInstancesAddedCloud = 0;
		
		this.dispatchAddedCloud = 0;

        this.employeesAdded = 0;
        this.employeesChanged = 0;
        this.employeesDeleted = 0;
        this.employeesChangedCloud = 0;

        this.locationsAdded = 0;
        this.locationsChanged = 0;
        this.locationsDeleted = 0;
        this.locationsChangedCloud = 0;

        this.predispatchJobsAdded = 0;
        this.predispatchJobsChanged = 0;
        this.predispatchJobsDeleted = 0;
	}

    /**
     * Runs every step in a fixed order and returns true when all of them finish. A JSONException
     * or IOException from any step skips the remaining steps and returns false, but rows already
     * written locally or flushed to the cloud stay as they are. startTime is used only for the
     * run-time logs and the closing sync message.
     */
    public boolean syncDatabase(long startTime) {

		Log.d("IVT", "Last Sync Time: " + lastSyncTime);
		
        updateSyncProgress(IVTSyncProgress.IVT_SYNC_STARTED);
		
		try {

            // The topic subscription runs asynchronously. The listener logs the same text whether
            // or not the task succeeded, and the sync does not wait for it to complete.
            if(accountID != null) {
                FirebaseMessaging.getInstance().subscribeToTopic(accountID)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        String msg = "Registered for sync notifications";
                        Log.d("Sync", msg);
                    }
                });
            }

            // When appType is 5 the run starts with the PSA location script and then the
            // stock-location script; any other value calls the pre-dispatch-jobs script and
            // reports IVT_SYNC_PSA_JOBS progress instead. The PSA methods catch their own
            // IOException, so a failed script never aborts the sync.
            if(this.appType == 5) {
                psaSyncLocations();
            } else {
                psaSyncPredispatchJobs();

                updateSyncProgress(IVTSyncProgress.IVT_SYNC_PSA_JOBS);

            }

            if(this.appType == 5) {
                psaSyncStockLocations();
            }

		    // Tags and jobs run before tags-in-jobs. syncTagsInJobsNew only inserts a downloaded
		    // link when both its tag and its job can already be found locally by UUID, so tags and
		    // jobs downloaded in this run become available to the links.
		    syncTagsNew();
			
			Log.d("Sync", "Tags sync'd");
			
			updateSyncProgress(IVTSyncProgress.IVT_SYNC_TAGS_SYNCED);

			long tagTime  = System.currentTimeMillis();
			
			Log.d("IVT", "Tag Sync run time in millis: " + (tagTime - startTime));


            syncEmployees();

            updateSyncProgress(IVTSyncProgress.IVT_SYNC_EMPLOYEES_SYNCED);

            Log.d("Sync", "Employees synced");

            syncJobs();
			
			updateSyncProgress(IVTSyncProgress.IVT_SYNC_JOBS_SYNCED);

			Log.d("Sync", "Jobs synced");
			
			syncTagsInJobsNew();
			
			Log.d("Sync", "TagInJobs synced");
			
			updateSyncProgress(IVTSyncProgress.IVT_SYNC_TAGS_IN_JOB_SYNCED);

            // Both checks return true without touching any data, and their results are ignored.
            checkJobComplete();
            checkJobOpen();

            // Job instances, tag-in-job instances and dispatch tags are push-only. Local rows
            // changed since lastSyncTime, or all rows on a full sync, are marked clean and queued,
            // and nothing is downloaded for them.
            syncJobInstanceList();
			
			Log.d("Sync", "JobInstanceList synced");
			
			syncTagInJobInstanceList();
			
			Log.d("Sync", "TagInJobInstanceList synced");
			
			updateSyncProgress(IVTSyncProgress.IVT_SYNC_REPORTS_SYNCED);

            syncDispatchList();

            Log.d("Sync", "Dispatch List synced");
			
			updateSyncProgress(IVTSyncProgress.IVT_SYNC_DISPATCH_SYNCED);


            syncPreDispatchJobs();


			// The run-time log measures up to this point, so the location, PSA, tag-type and
			// reader steps that follow are not included in the logged time.
			long tempTime = System.currentTimeMillis();
			
			updateSyncProgress(IVTSyncProgress.IVT_SYNC_PRE_DISPATCH_JOBS);
			
			Log.d("IVT", "Sync run time in millis: " + (tempTime - startTime));
			
			Log.d("IVT SYNC", "CHECKED ITEMS: " + this.tagsCheckedClean);

            // Locations are synced two-way, then their history rows are pushed one-way. The PSA
            // employee and equipment scripts are called next for every app type.
            syncEquipmentLocation();
			
			syncEquipmentLocationHistory();

            psaSyncEmployee();
            psaSyncEquipment();

            // When appType is 5 the location-movement script is called; any other value calls the
            // equipment-location script.
            if(this.appType == 5) {
                psaSyncLocationMovement();
            } else {
                psaSyncEquipmentLocation();
            }

            // Tag types are replaced from the cloud and readers are pushed last. An exception here
            // still makes the method return false, even though every earlier step has already
            // written its data.
            syncTagTypes();
            syncReaders();

            // Skipped when the sync was started with SyncType.NOTIFICATION. Otherwise
            // SyncMessageCreationManager sends a message for this account with the run's start
            // time.
            if(this.syncType != SyncType.NOTIFICATION) {
                SyncMessageCreationManager.sendSyncMessage(accountID, startTime);
            }

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
	}

    /**
     * Requests the pre-dispatch-jobs PSA script for this account and logs its response body; the
     * result is not stored or parsed. The other psaSync methods below follow the same pattern with
     * their own URL.
     */
    private void psaSyncPredispatchJobs() {

        String url = PSA_PREDISPATCH_JOBS + "?accountId=" + accountID;
        URL scriptUrl;
        try {
            scriptUrl = new URL(url);

            // openConnection does not send anything yet; the GET request goes out when
            // getInputStream is called below.
            HttpURLConnection connection = (HttpURLConnection)scriptUrl.openConnection();

            // For an HTTP error status, getInputStream throws an IOException, which the catch
            // turns into a stack trace, so the sync continues with its next step.
            InputStream in = new BufferedInputStream(connection.getInputStream());

            // The body is read only for a 200 response; other success codes are passed over
            // silently.
            if(connection.getResponseCode() == 200) {
                String response = ToolBox.readStream(in);

                Log.d("SYNC", "PSA Script: " + response);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same request-and-log pattern for the equipment script, called for every app type.
     */
    private void psaSyncEquipment() {
        String url = PSA_EQUIPMENT + "?accountId=" + accountID;
        URL scriptUrl;
        try {
            scriptUrl = new URL(url);

            HttpURLConnection connection = (HttpURLConnection)scriptUrl.openConnection();

            InputStream in = new BufferedInputStream(connection.getInputStream());

            if(connection.getResponseCode() == 200) {
                String response = ToolBox.readStream(in);

                Log.d("SYNC", "PSA Script: " + response);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern for the employee script, called for every app type after the location history
     * push.
     */
    private void psaSyncEmployee() {
        String url = PSA_EMPLOYEES + "?accountId=" + accountID;
        URL scriptUrl;
        try {
            scriptUrl = new URL(url);

            HttpURLConnection connection = (HttpURLConnection)scriptUrl.openConnection();

            InputStream in = new BufferedInputStream(connection.getInputStream());

            if(connection.getResponseCode() == 200) {
                String response = ToolBox.readStream(in);

                Log.d("SYNC", "PSA Script: " + response);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern for the equipment-location script; syncDatabase calls it only when appType is
     * not 5.
     */
    private void psaSyncEquipmentLocation() {
        String url = PSA_EQUIPMENT_LOCATION + "?accountId=" + accountID;
        URL scriptUrl;
        try {
            scriptUrl = new URL(url);

            HttpURLConnection connection = (HttpURLConnection)scriptUrl.openConnection();

            InputStream in = new BufferedInputStream(connection.getInputStream());

            if(connection.getResponseCode() == 200) {
                String response = ToolBox.readStream(in);

                Log.d("SYNC", "PSA Script: " + response);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern for the location script, which is the first PSA call in syncDatabase when
     * appType is 5.
     */
    private void psaSyncLocations() {
        String url = PSA_LOCATION + "?accountId=" + accountID;
        URL scriptUrl;
        try {
            scriptUrl = new URL(url);

            HttpURLConnection connection = (HttpURLConnection)scriptUrl.openConnection();

            InputStream in = new BufferedInputStream(connection.getInputStream());

            if(connection.getResponseCode() == 200) {
                String response = ToolBox.readStream(in);

                Log.d("SYNC", "PSA Script: " + response);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern for the stock-location script, called right after psaSyncLocations when appType
     * is 5.
     */
    private void psaSyncStockLocations() {
        String url = PSA_STOCK_LOCATION + "?accountId=" + accountID;
        URL scriptUrl;
        try {
            scriptUrl = new URL(url);

            HttpURLConnection connection = (HttpURLConnection)scriptUrl.openConnection();

            InputStream in = new BufferedInputStream(connection.getInputStream());

            if(connection.getResponseCode() == 200) {
                String response = ToolBox.readStream(in);

                Log.d("SYNC", "PSA Script: " + response);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern for the location-movement script, which syncDatabase calls in place of
     * psaSyncEquipmentLocation when appType is 5.
     */
    private void psaSyncLocationMovement() {
        String url = PSA_LOCATION_MOVEMENT + "?accountId=" + accountID;
        URL scriptUrl;
        try {
            scriptUrl = new URL(url);

            HttpURLConnection connection = (HttpURLConnection)scriptUrl.openConnection();

            InputStream in = new BufferedInputStream(connection.getInputStream());

            if(connection.getResponseCode() == 200) {
                String response = ToolBox.readStream(in);

                Log.d("SYNC", "PSA Script: " + response);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a newline-separated summary of this instance's counters: a Local Changes section,
     * then a Cloud Changes section, each listing only the non-zero counters. Example: with
     * jobsAdded 2 and tagsAddedCloud 1, the result is the lines Local Changes:, Jobs added: 2,
     * Cloud Changes: and Tags added to cloud: 1, each ending in a newline.
     */
    public String buildSyncNotification() {

		String syncMessage;
		
		// The sections are built only when the sum of these counters is positive; otherwise the
		// fixed up-to-date message is returned. Counters outside this sum, such as the location
		// counters and tijNotAdded, are still printed once the sum is positive.
		if((jobsAdded + jobsChanged + 
			tagsChanged + tagsAdded + 
			tijChanged + tijAdded +
			tijMerges +
			tagsChangedCloud + tagsAddedCloud +
			tagsAutoChanged + jobsChangedCloud + 
			jobsAddedCloud + jobsAutoChanged + 
			tijChangedCloud + tijAddedCloud +
			jobInstancesAddedCloud + 
			dispatchAddedCloud +
			tagsDeleted + jobsDeleted +
            employeesAdded + employeesChanged + employeesDeleted +
            predispatchJobsAdded + predispatchJobsChanged + predispatchJobsDeleted +
            this.employeesChangedCloud
            ) > 0) {
			
			syncMessage = "";

			
			// Both branches write the Local Changes header, so it appears exactly once even when
			// no local counter is above zero.
			if(jobsChanged > 0) {
				syncMessage += "Local Changes: \n";
				syncMessage += "Jobs updated: " + jobsChanged + "\n";
			} else {
				syncMessage += "Local Changes: \n";
			}

			if(jobsAdded > 0) {
				syncMessage += "Jobs added: " + jobsAdded + "\n";
			}
			if(tagsChanged > 0) {
				syncMessage += "Tags updated: " + tagsChanged + "\n";
			}
			if(tagsAdded > 0) {
				syncMessage += "Tags added: " + tagsAdded + "\n";
			}
			if(tijChanged > 0) {
				syncMessage += "Tags In Jobs updated: " + tijChanged + "\n";
			}
			if(tijAdded > 0) {
				syncMessage += "Tags In Jobs added: " + tijAdded + "\n";
			}
			if(tijMerges > 0) {
				syncMessage += "Tags In Jobs merged: " + tijMerges + "\n";
			}
			if(tijNotAdded > 0) {
				syncMessage += "Tags In Jobs not added: " + tijNotAdded + "\n";
			}

            if(employeesAdded > 0) {
                syncMessage += "Employees Added: " + employeesAdded + "\n";
            }
            if(employeesChanged > 0) {
                syncMessage += "Employees Changed: " + employeesChanged + "\n";
            }
            if(employeesDeleted > 0) {
                syncMessage += "Employees Deleted: " + employeesDeleted + "\n";
            }

            if(locationsAdded > 0) {
                syncMessage += "Locations Added: " + locationsAdded + "\n";
            }
            if(locationsChanged > 0) {
                syncMessage += "Locations Changed: " + locationsChanged + "\n";
            }
            if(locationsDeleted > 0) {
                syncMessage += "Locations Deleted: " + locationsDeleted + "\n";
            }

			// The Cloud Changes header is always written in this branch, even when every cloud
			// counter is zero.
			syncMessage += "Cloud Changes: \n";
			
			if(tagsChangedCloud > 0) {
				syncMessage += "Tags updated in cloud: " + tagsChangedCloud + "\n";
			}

			if(tagsAddedCloud > 0) {
				syncMessage += "Tags added to cloud: " + tagsAddedCloud + "\n";
			}

			if(tagsAutoChanged > 0) {
				syncMessage += "Tags conflicts fixed: " + tagsAutoChanged + "\n";
			}

			if(tagsDeleted > 0) {
				syncMessage += "Tags Deleted: " + tagsDeleted + "\n";
			}

			if(jobsChangedCloud > 0) {
				syncMessage += "Jobs updated in cloud: " + jobsChangedCloud + "\n";
			}

			if(jobsAddedCloud > 0) {
				syncMessage += "Jobs added to cloud: " + jobsAddedCloud + "\n";
			}

			if(jobsAutoChanged > 0) {
				syncMessage += "Jobs name conflicts: " + jobsAutoChanged + "\n";
			}
			if(jobsDeleted > 0) {
				syncMessage += "Jobs deleted: " + jobsDeleted + "\n";
			}

			if(tijChangedCloud > 0) {
				syncMessage += "Tags In Jobs updated in cloud: " + tijChangedCloud + "\n";
			}

			if(tijAddedCloud > 0) {
				syncMessage += "Tags In Jobs added to cloud: " + tijAddedCloud + "\n";
			}
			if(jobInstancesAddedCloud > 0) {
				syncMessage += "Job Reports pushed to cloud : " + jobInstancesAddedCloud + "\n";
			}
			if(dispatchAddedCloud > 0) {
				syncMessage += "Dispatch entries pushed to cloud : " + dispatchAddedCloud + "\n";
			}

            if(predispatchJobsAdded > 0) {
                syncMessage += "Pre-Dispatch Jobs Added: " + predispatchJobsAdded + "\n";
            }
            if(predispatchJobsChanged > 0) {
                syncMessage += "Pre-Dispatch Jobs Changed: " + predispatchJobsChanged + "\n";
            }
            if(predispatchJobsDeleted > 0) {
                syncMessage += "Pre-Dispatch Jobs Deleted: " + predispatchJobsDeleted + "\n";
            }

            if(predispatchJobsChangedCloud > 0) {
                syncMessage += "Pre-Dispatch Jobs Updated In Cloud: " + predispatchJobsChangedCloud + "\n";
            }

            if(this.employeesChangedCloud > 0) {
                syncMessage += "Employess Updated In Cloud: " + this.employeesChangedCloud + "\n";
            }

            if(this.locationsChangedCloud > 0) {
                syncMessage += "Locations Updated In Cloud: " + this.locationsChangedCloud + "\n";
            }
		} else {
			syncMessage = "No sync needed! Database up to date.";
		}
		
		return syncMessage;
	}

	/**
	 * Two-way tag sync in two passes. The download pass applies cloud rows changed since the
	 * window start to local tags. The upload pass reads local tags not yet synced in batches of
	 * 1000, looks up their UUIDs in the cloud with one call per batch, and queues pushes where the
	 * local side is newer or missing. Always returns true; failures arrive as exceptions.
	 */
	public boolean syncTagsNew() throws JSONException, IOException {

        // The window starts at the earlier of the two timestamps. Example: a lastSyncTime of 5000
        // and an extraSyncTimestamp of 3000 give 3000, so tags changed between 3000 and 5000 are
        // examined again. On a full sync lastSyncTime is 0.
        long syncDateToUse = Math.min(this.extraSyncTimestamp, this.lastSyncTime);

		RDSTagCloudHelper cloudHelper = new RDSTagCloudHelper(this.accountID, this.readerId);
		
        // Reused for every page; the initial capacity of 100 is only a sizing hint.
        ArrayList<IVTag> remoteObjectGroup = new ArrayList<IVTag>(100);
		
		int offset = 0;

        // download the cloud changes first
		do {

            // Pages are requested at offsets 0, 1000, 2000 and so on. The do-while stops after the
            // first fetch that leaves the group empty, so even an account with no changes costs
            // one request.
            cloudHelper.getNextObjectGroup(remoteObjectGroup, syncDateToUse, offset);

            int tagSize = remoteObjectGroup.size();
			
			for(int k = 0; k < tagSize; k++) {

				IVTag cloudTag = remoteObjectGroup.get(k);
					
				IVTag localTag = this.myDbHelper.tagsd.queryForTagByUUID(cloudTag.cloudUUID);
				
				// Matching is by cloudUUID only; a cloud tag with no local row goes to the insert
				// branch below.
				if(localTag != null) {
					
					if(cloudTag.isDeleted) {

                        this.myDbHelper.tagsd.deleteTag(localTag);
						this.tagsDeleted = this.tagsDeleted + 1;
						
					} else {

                        // The cloud copy wins only when it is strictly newer; equal timestamps
                        // leave the local row alone. The cloud's syncTimestamp also becomes
                        // extraFieldsTimestamp, and the row is marked clean.
                        if(localTag.syncTimestamp < cloudTag.syncTimestamp) {

                            localTag.name = cloudTag.name;
                            localTag.rfidNumber = cloudTag.rfidNumber;
                            localTag.cloudUUID = cloudTag.cloudUUID;
                            localTag.syncTimestamp = cloudTag.syncTimestamp;
                            localTag.isClean = true;

                            localTag.barcode = cloudTag.barcode;
                            localTag.equipmentType = cloudTag.equipmentType;
                            localTag.equipmentNotes = cloudTag.equipmentNotes;
                            localTag.extraFieldsTimestamp = cloudTag.syncTimestamp;
					
                            this.myDbHelper.tagsd.updateTag(localTag);

                            this.tagsChanged = this.tagsChanged + 1;
                        }

                        // Location fields carry their own timestamp and are compared separately,
                        // so one tag can be written and counted twice. Example: a cloud
                        // syncTimestamp of 200 against a local 100, and a location timestamp of 50
                        // against 40, give two updateTag calls and add 2 to tagsChanged.
                        if(localTag.latestLocationTimestamp < cloudTag.latestLocationTimestamp) {
                            localTag.latestLocationName = cloudTag.latestLocationName;
                            localTag.latestLocationTimestamp = cloudTag.latestLocationTimestamp;
                            localTag.latestLocationUUID = cloudTag.latestLocationUUID;

                            this.myDbHelper.tagsd.updateTag(localTag);

                            this.tagsChanged = this.tagsChanged + 1;
                        }
                    }
					
				} else {

					// A tag that is deleted in the cloud and unknown locally is skipped. New tags
					// are counted before insertOrIgnore runs, so an ignored insert still adds to
					// tagsAdded.
					if(!cloudTag.isDeleted) {

                        this.tagsAdded = this.tagsAdded + 1;

                        this.myDbHelper.tagsd.insertOrIgnore(cloudTag);
                    }
				}
			}
			
			// The offset advances by a fixed 1000, whatever number of rows the page returned.
			offset += 1000;
			
		} while (remoteObjectGroup.size() > 0);

		// The upload pass uses the same window as the download pass. Rows updated above now carry
		// the cloud's timestamp, so if this query returns them they compare equal and nothing is
		// pushed for their main fields.
		Cursor unSyncedCursor = this.myDbHelper.tagsd.queryForTagsNotSynced(this.isFullSync, syncDateToUse);
        ArrayList<IVTag> localObjectGroup = new ArrayList<IVTag>(10);

		// Placeholder so that localTag is never null before the first batch; it is overwritten for
		// each row.
		IVTag localTag = new IVTag(-1, "", "", "", 0);

		// An empty cursor reports isAfterLast, so the loop body never runs. Otherwise each pass
		// parses up to 1000 rows, and the loop ends once the cursor rests on its last row.
		while(!unSyncedCursor.isLast() && !unSyncedCursor.isAfterLast()) {

            localObjectGroup.clear();
            this.myDbHelper.tagsd.parseTagsFromCursor(unSyncedCursor, localObjectGroup, 1000);
			
			int groupSize = localObjectGroup.size();

            // One cloud lookup per batch, keyed by cloudUUID; a missing key means the tag is not
            // in the cloud.
            HashMap<String, IVTag> uuidDictionaryOutput = cloudHelper.getObjectsWithUUIDArray(localObjectGroup);
			
			for(int k = 0; k < groupSize; k++) {
				localTag = localObjectGroup.get(k);

                IVTag cloudTag = uuidDictionaryOutput.get(localTag.cloudUUID);
				boolean isFound = cloudTag != null;
				
				if(isFound) {
					
					// only push the difference!
					
					if(!cloudTag.isDeleted) {
						
                        IVTag objectToPush = null;
                        // Local wins only when the cloud row is strictly older. The pushed copy
                        // carries all local fields and a cleanUUIDList that holds only this
                        // reader.
                        if(cloudTag.syncTimestamp < localTag.syncTimestamp) {
                            // local wins
                            objectToPush = new IVTag(localTag.rowId, localTag.rfidNumber, localTag.name, localTag.cloudUUID, localTag.syncTimestamp);
                            objectToPush.cleanUUIDList.clear();
                            objectToPush.cleanUUIDList.add(this.readerId);

                            objectToPush.barcode = localTag.barcode;
                            objectToPush.equipmentType = localTag.equipmentType;
                            objectToPush.equipmentNotes = localTag.equipmentNotes;
                            objectToPush.extraFieldsTimestamp = localTag.syncTimestamp;

                            objectToPush.latestLocationName = localTag.latestLocationName;
                            objectToPush.latestLocationTimestamp = localTag.latestLocationTimestamp;
                            objectToPush.latestLocationUUID = localTag.latestLocationUUID;

							this.tagsCheckedClean = this.tagsCheckedClean + 1;
							this.tagsChangedCloud = this.tagsChangedCloud + 1;
						}

                        // a newer local location is pushed on top of the cloud fields
                        if(cloudTag.latestLocationTimestamp < localTag.latestLocationTimestamp) {

                            // When only the location is newer locally, the push starts from the
                            // cloud's fields, so only the location fields differ from what the
                            // cloud already holds. Example: a cloud syncTimestamp of 300 against a
                            // local 100, with locations at 40 and 90, pushes the cloud name,
                            // barcode and notes together with the local location.
                            if(objectToPush == null) {
                                objectToPush = new IVTag(cloudTag.rowId, cloudTag.rfidNumber, cloudTag.name, cloudTag.cloudUUID, cloudTag.syncTimestamp);
                                objectToPush.cleanUUIDList.clear();
                                objectToPush.cleanUUIDList.add(this.readerId);

                                objectToPush.barcode = cloudTag.barcode;
                                objectToPush.equipmentType = cloudTag.equipmentType;
                                objectToPush.equipmentNotes = cloudTag.equipmentNotes;
                                objectToPush.extraFieldsTimestamp = cloudTag.syncTimestamp;
                            }

                            objectToPush.latestLocationName = localTag.latestLocationName;
                            objectToPush.latestLocationTimestamp = localTag.latestLocationTimestamp;
                            objectToPush.latestLocationUUID = localTag.latestLocationUUID;
                        }

                        // Nothing is pushed when the cloud's main and location timestamps are both
                        // equal to or newer than the local ones.
                        if(objectToPush != null) {
                            cloudHelper.pushObject(objectToPush);

                            // Flushes once the queue grows past PUSH_LIST_LIMIT, that is, on the
                            // first push beyond it. The final flush after the loops sends whatever
                            // is left.
                            if (cloudHelper.getPushListSize() > RDSCloudHelper.PUSH_LIST_LIMIT) {
                                cloudHelper.flushPushList();
                            }
                        }
					} else {
						// deleted in cloud, delete local
						this.myDbHelper.tagsd.deleteTag(localTag);
						
						// A local tag whose cloud row is marked deleted is removed locally, even
						// if the local copy is newer.
						this.tagsDeleted = this.tagsDeleted + 1;
					}
				} else {
					// not found in cloud
					// push it up!
					this.tagsAddedCloud = this.tagsAddedCloud + 1;
					
					// Tags missing from the cloud are pushed with all local fields, including
					// location, and counted as added to the cloud.
					IVTag objectToPush = new IVTag(localTag.rowId, localTag.rfidNumber, localTag.name, localTag.cloudUUID, localTag.syncTimestamp);
	                objectToPush.cleanUUIDList.add(this.readerId);

                    objectToPush.barcode = localTag.barcode;
                    objectToPush.equipmentType = localTag.equipmentType;
                    objectToPush.equipmentNotes = localTag.equipmentNotes;
                    objectToPush.extraFieldsTimestamp = localTag.syncTimestamp;
                    objectToPush.latestLocationName = localTag.latestLocationName;
                    objectToPush.latestLocationTimestamp = localTag.latestLocationTimestamp;
                    objectToPush.latestLocationUUID = localTag.latestLocationUUID;

                    this.tagsCheckedClean = this.tagsCheckedClean + 1;

					cloudHelper.pushObject(objectToPush);

                    if(cloudHelper.getPushListSize() > RDSCloudHelper.PUSH_LIST_LIMIT) {
                        cloudHelper.flushPushList();
                    }
				}
			}
		}
		
		Log.d("IVT SYNC", "CHECKED TAGS: " + this.tagsCheckedClean);
		
		unSyncedCursor.close();

        // The final flush sends whatever is still queued below the limit; without it, the last
        // partial batch would never reach the cloud.
        cloudHelper.flushPushList();
		
		return true;
	}

    /**
     * Two-way employee sync. The download pass uses lastSyncTime only. The upload pass compares
     * every local employee with the cloud, not just changed ones, and all its pushes wait for one
     * flush at the end.
     */
    private boolean syncEmployees() throws JSONException, IOException {
        RDSEmployeeDatabaseHelper cloudHelper = new RDSEmployeeDatabaseHelper(this.accountID, this.readerId);

        ArrayList<IVTEmployee> cloudObjectGroup = new ArrayList<IVTEmployee>();
        int offset = 0;

        do {

            cloudHelper.getNextObjectGroup(cloudObjectGroup, this.lastSyncTime, offset);

            for(int k = 0; k < cloudObjectGroup.size(); k++) {

                IVTEmployee cloudEmployee = cloudObjectGroup.get(k);

                IVTEmployee localEmployee = this.myDbHelper.esd.queryForEmployeeByUUID(cloudEmployee.cloudUUID);

                // Deleted cloud employees are removed locally if present; deleted ones that are
                // unknown locally are ignored.
                if(cloudEmployee.isDeleted) {
                    if(localEmployee != null) {
                        this.myDbHelper.esd.deleteEmployee(localEmployee);
                        this.employeesDeleted++;
                    }
                } else {
                    if (localEmployee == null) {
                        // Insert failures are caught and logged per employee, so one bad row does
                        // not stop the page; employeesAdded is not increased for it.
                        try {
                            cloudEmployee.rowID = this.myDbHelper.esd.insertEmployee(cloudEmployee);
                            this.employeesAdded++;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        // The cloud copy wins only when strictly newer; the copied fields include
                        // pin, deviceId and the scan flags.
                        if (cloudEmployee.syncTimestamp > localEmployee.syncTimestamp) {
                            try {
                                localEmployee.employeeName = cloudEmployee.employeeName;
                                localEmployee.companyID = cloudEmployee.companyID;
                                localEmployee.cloudUUID = cloudEmployee.cloudUUID;
                                localEmployee.syncTimestamp = cloudEmployee.syncTimestamp;
                                localEmployee.pin = cloudEmployee.pin;
                                localEmployee.deviceId = cloudEmployee.deviceId;
                                localEmployee.barCodeEnabled = cloudEmployee.barCodeEnabled;
                                localEmployee.manualScanEnabled = cloudEmployee.manualScanEnabled;

                                this.myDbHelper.esd.updateEmployee(localEmployee);
                                this.employeesChanged++;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }
            }
            offset += 1000;

        } while(cloudObjectGroup.size() > 0);

        // Every local employee is checked, so the cost of this pass grows with the whole table
        // rather than with the number of changes.
        ArrayList<IVTEmployee> localEmployees = this.myDbHelper.esd.queryForAllEmployees();

        HashMap<String, IVTEmployee> uuidDictionaryOutput = cloudHelper.getObjectsWithUUIDArray(localEmployees);

        for(int k = 0; k < localEmployees.size(); k++) {
            IVTEmployee localEmployee = localEmployees.get(k);

            IVTEmployee cloudEmployee = uuidDictionaryOutput.get(localEmployee.cloudUUID);
            boolean isFound = cloudEmployee != null;

            if(isFound) {

                if(!cloudEmployee.isDeleted) {
                    // A strictly newer local employee is queued as it is and counted as changed in
                    // the cloud; a strictly newer cloud row is copied down again; equal timestamps
                    // do nothing.
                    if(cloudEmployee.syncTimestamp < localEmployee.syncTimestamp) {

                        this.employeesChangedCloud++;

                        cloudHelper.pushObject(localEmployee);

                    } else {
                        if (cloudEmployee.syncTimestamp > localEmployee.syncTimestamp) {
                            try {
                                localEmployee.employeeName = cloudEmployee.employeeName;
                                localEmployee.companyID = cloudEmployee.companyID;
                                localEmployee.cloudUUID = cloudEmployee.cloudUUID;
                                localEmployee.syncTimestamp = cloudEmployee.syncTimestamp;
                                localEmployee.pin = cloudEmployee.pin;
                                localEmployee.deviceId = cloudEmployee.deviceId;
                                localEmployee.barCodeEnabled = cloudEmployee.barCodeEnabled;
                                localEmployee.manualScanEnabled = cloudEmployee.manualScanEnabled;

                                this.myDbHelper.esd.updateEmployee(localEmployee);
                                this.employeesChanged++;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // delete local
                    this.myDbHelper.esd.deleteEmployee(localEmployee);

                    this.employeesDeleted++;
                }
            } else {
                // not found in cloud
                cloudHelper.pushObject(localEmployee);
            }
        }

        // A single flush sends every employee push, including the uncounted ones for employees not
        // found in the cloud. This method has no mid-loop PUSH_LIST_LIMIT check.
        cloudHelper.flushPushList();

        return true;
    }
	

    /**
     * Push-only. Each dispatch tag changed since lastSyncTime is marked clean, saved locally,
     * counted and queued, and the queue is flushed whenever it passes PUSH_LIST_LIMIT.
     */
    private boolean syncDispatchList() throws JSONException, IOException {

        ArrayList<IVDispatchTag> unsyncedDispatchList = this.myDbHelper.dispatchds.queryForDispatchTagsNotSynced(this.isFullSync, this.lastSyncTime);

        RDSDispatchCloudHelper cloudHelper = new RDSDispatchCloudHelper(this.accountID, this.readerId);

        if(unsyncedDispatchList.size() > 0) {
            for (int k = 0; k < unsyncedDispatchList.size(); k++) {
                IVDispatchTag localDispatchTag = unsyncedDispatchList.get(k);

                // The local row is saved as clean before its push is flushed.
                localDispatchTag.isClean = true;

                this.myDbHelper.dispatchds.updateDispatchTag(localDispatchTag);

                this.tagsCheckedClean++;

                this.dispatchAddedCloud++;

                cloudHelper.pushObject(localDispatchTag);

                if(cloudHelper.getPushListSize() > RDSCloudHelper.PUSH_LIST_LIMIT) {
                    cloudHelper.flushPushList();
                }
            }
        }

        cloudHelper.flushPushList();

        return true;
	}

	/**
	 * Two-way job sync with name handling. Job names are kept unique in the local JOB table, so a
	 * downloaded job whose name is already held by a job with a different UUID goes through
	 * autoRenameJob instead of a plain insert.
	 */
	private boolean syncJobs() throws JSONException, IOException {
		
		RDSJobCloudHelper cloudHelper = new RDSJobCloudHelper(this.accountID, this.readerId);

		IVJob cloudJob;
		IVJob localJob;

        ArrayList<IVJob> cloudObjectGroup = new ArrayList<IVJob>();

		ArrayList<IVJob> remoteJobsToSync = new ArrayList<IVJob>();

		int offset = 0;

		do {

			cloudHelper.getNextObjectGroup(cloudObjectGroup, this.lastSyncTime, offset);

			for(int k = 0; k < cloudObjectGroup.size(); k++) {

                cloudJob = cloudObjectGroup.get(k);

				localJob = this.myDbHelper.jobsd.queryForJobByUUID(cloudJob.cloudUUID);
				
				if(cloudJob.isDeleted) {
					if(localJob != null) {
						this.myDbHelper.jobsd.deleteJob(localJob);
						this.jobsDeleted = this.jobsDeleted + 1;
					}
				} else {
					if (localJob == null) {
						// check if same name
						
						boolean isJobNameUnique = this.myDbHelper.isTableValueUnique("JOB","JOB_NAME", cloudJob.jobName);
						
						// With a unique name the job is inserted as clean. An exception is logged
						// and the job is skipped without being counted.
						if(isJobNameUnique) {
						
							try {
								cloudJob.isClean = true;
								cloudJob.rowId = this.myDbHelper.jobsd.insertJobOrIgnore(cloudJob);
								this.jobsAdded = this.jobsAdded + 1;
							} catch (Exception e) {
								e.printStackTrace();
							}
						
						} else {
							// same name, different UUID
							// rename one job (last one synced is last modified)
							
							IVJob tempLocalJob = this.myDbHelper.jobsd.queryForJobByName(cloudJob.jobName);
							
							// tempLocalJob is the local job that already holds the name;
							// autoRenameJob decides which side gets the suffix.
							this.autoRenameJob(tempLocalJob, cloudJob);
						}
					} else {
						
						// A strictly newer cloud job overwrites the local fields through
						// copyFieldsFromSyncJob. jobsChanged is counted before the update, so a
						// failed update still counts.
						if(cloudJob.syncTimestamp > localJob.syncTimestamp) {
								
							this.jobsChanged = this.jobsChanged + 1;
								
							try {
								localJob.copyFieldsFromSyncJob(cloudJob);
								this.myDbHelper.jobsd.updateJob(localJob);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}

                // Runs for every downloaded job whichever branch was taken, appending this reader
                // and adding to tagsCheckedClean.
                cloudJob.cleanUUIDList.add(this.readerId);
                this.tagsCheckedClean = this.tagsCheckedClean + 1;
			}
			
			offset += 1000;

		} while(cloudObjectGroup.size() > 0);

		// Only local jobs changed since lastSyncTime, or all jobs on a full sync, are compared in
		// the upload pass, using one cloud lookup for the whole list.
		ArrayList<IVJob> localJobsChangedSinceSyncTime = this.myDbHelper.jobsd.queryForJobsNotSynced(this.isFullSync, this.lastSyncTime);

        HashMap<String, IVJob> localJobsToCompareWithCloudDictionary = cloudHelper.getObjectsWithUUIDArray(localJobsChangedSinceSyncTime);

		int length = localJobsChangedSinceSyncTime.size();
		
		for(int i = 0; i < length; i++) {

			localJob = localJobsChangedSinceSyncTime.get(i);

			boolean isFoundOnCloud = false;

			cloudJob = localJobsToCompareWithCloudDictionary.get(localJob.cloudUUID);
			
			isFoundOnCloud = cloudJob != null;
			
			if(isFoundOnCloud) {
				
				if(cloudJob.isDeleted) {
					
					// A cloud deletion wins over any local edit.
					this.jobsDeleted = this.jobsDeleted + 1;
					
					// delete local
					this.myDbHelper.jobsd.deleteJob(localJob);
					
				} else {
					// update cloud if it is wrong
				
					if(cloudJob.syncTimestamp < localJob.syncTimestamp) {
						
						this.jobsChangedCloud = this.jobsChangedCloud + 1;

                        localJob.cleanUUIDList.clear();
                        // cleanUUIDList is reset so the pushed job lists only this reader.
                        localJob.cleanUUIDList.add(this.readerId);
						
						// add to cloud
					
                        cloudHelper.pushObject(localJob);

                        if(cloudHelper.getPushListSize() > RDSCloudHelper.PUSH_LIST_LIMIT) {
                            cloudHelper.flushPushList();
                        }
					} else {
						
						if(cloudJob.syncTimestamp > localJob.syncTimestamp) {
							
							this.jobsChanged = this.jobsChanged + 1;

							// update local, then go on with the next local job
							try {
								// A strictly newer cloud row is copied down and counted as a local
								// change; equal timestamps fall through and nothing happens.
								localJob.copyFieldsFromSyncJob(cloudJob);
								this.myDbHelper.jobsd.updateJob(localJob);
							} catch (Exception e) {
								e.printStackTrace();
							}
							continue;
						}
					}
				} 
			} else {

				// add to cloud
				
				this.jobsAddedCloud = this.jobsAddedCloud + 1;
				
				// New jobs keep their existing cleanUUIDList, gain this reader, and are then
				// queued.
				localJob.cleanUUIDList.add(this.readerId);
				
				cloudHelper.pushObject(localJob);

                if(cloudHelper.getPushListSize() > RDSCloudHelper.PUSH_LIST_LIMIT) {
                    cloudHelper.flushPushList();
                }
			}
		}

        // The final flush sends anything still queued below the limit.
        cloudHelper.flushPushList();
		
		return true;
	}

	/**
	 * Resolves a name clash between a local job and a downloaded job with a different UUID. A
	 * renamed job gets the current time as its syncTimestamp and isClean false, so it looks like a
	 * fresh local change.
	 */
	private void autoRenameJob(IVJob tempLocalJob, IVJob cloudJob) {
		
		// Whichever job has the newer syncTimestamp is renamed; on equal timestamps the cloud job
		// is renamed. In the local branch the local row is renamed and the cloud job is then
		// inserted under its own name.
		if(tempLocalJob.syncTimestamp > cloudJob.syncTimestamp) {
			// change local name
			
			String newName = tempLocalJob.jobName;
			
			// Appends (1) until the name is free, so each further clash adds another suffix.
			// Example: with Pump and Pump(1) both taken, Pump becomes Pump(1)(1). The loop starts
			// from the clashing name, which the caller has just found taken, so at least one
			// suffix is added.
			while(!this.myDbHelper.isTableValueUnique("JOB", "JOB_NAME", newName)) {
				newName = newName + "(1)";
			}
			
			tempLocalJob.jobName = newName;
			tempLocalJob.syncTimestamp = System.currentTimeMillis();
			tempLocalJob.isClean = false;
			
			this.myDbHelper.jobsd.updateJob(tempLocalJob);

			// Once the local job has been renamed, the downloaded job keeps its own name and is
			// inserted as clean.
			cloudJob.isClean = true;
			this.myDbHelper.jobsd.insertJobOrIgnore(cloudJob);
			
		} else {
			// change cloud job name
			
			String newName = cloudJob.jobName;
			
			while(!this.myDbHelper.isTableValueUnique("JOB", "JOB_NAME", newName)) {
				newName = newName + "(1)";
			}
			
			cloudJob.jobName = newName;
			cloudJob.syncTimestamp = System.currentTimeMillis();
			cloudJob.isClean = false;
			// The renamed downloaded job is stored with an empty cleanUUIDList and the new name.
			cloudJob.cleanUUIDList.clear();
			
			this.myDbHelper.jobsd.insertJobOrIgnore(cloudJob);
		}
		
	}

	/**
	 * Null-safe wrapper, so a sync can run without a UI listener.
	 */
	private void updateSyncProgress(IVTSyncProgress progress) {
		if(this.syncProgressUpdater != null)
			this.syncProgressUpdater.updateSyncProgress(progress);
	}
	
	/**
	 * Two-way tag-in-job sync. Downloaded links are matched to local ones by their tag and job
	 * UUIDs, not by the link's own UUID. The upload pass then reads unsynced local links in
	 * batches of 1000 and matches them by cloudUUID, and each local link it handles is saved as
	 * clean.
	 */
	private boolean syncTagsInJobsNew() throws JSONException, IOException {

        ArrayList<IVTagInJob> cloudObjectGroup = new ArrayList<IVTagInJob>(100);

		RDSTagJobCloudHelper cloudHelper = new RDSTagJobCloudHelper(this.accountID, this.readerId);

        IVTagInJob cloudTagInJob;

		int offset = 0;

		do {

            cloudHelper.getNextObjectGroup(cloudObjectGroup, this.lastSyncTime, offset);



			for(int k = 0; k < cloudObjectGroup.size(); k++) {

				cloudTagInJob = cloudObjectGroup.get(k);
				
				// The lookup is by the pair of tag UUID and job UUID, so a cloud link that has a
				// different UUID for an existing pair is still found here.
				IVTagInJob existingTagInJob = this.myDbHelper.tijsd.queryForTagInJobByForeignUUIDs(cloudTagInJob.foreignTagUUID, cloudTagInJob.foreignJobUUID);
				
				if(existingTagInJob == null) {
					// add the tij to local
					
					IVTag foundTag = this.myDbHelper.tagsd.queryForTagByUUID(cloudTagInJob.foreignTagUUID);
					IVJob foundJob = this.myDbHelper.jobsd.queryForJobByUUID(cloudTagInJob.foreignJobUUID);
					
					// Links whose tag or job is not present locally are skipped without a counter.
					// The local row ids are filled in from the found tag and job before the
					// insert.
					if(foundTag != null && foundJob != null) {

                        cloudTagInJob.tagRowId = foundTag.rowId;
                        cloudTagInJob.jobRowId = foundJob.rowId;

                        cloudTagInJob.isClean = true;
						
						// add to db
						
						long newTijRowId = this.myDbHelper.tijsd.insertTagInJobOrIgnore(cloudTagInJob);
						
						// A return of -1 from the insert-or-ignore call is not counted as added.
						if(newTijRowId != -1) {
							this.tijAdded = this.tijAdded + 1;
						}
					}
				} else {

                    if(!cloudTagInJob.cloudUUID.equals(existingTagInJob.cloudUUID)) {

                        // Same pair but a different link UUID: the pair is handed to mergeTIJ, and
                        // this method changes no counter and no local row for it.
                        this.mergeTIJ(existingTagInJob, cloudTagInJob);

                    } else {
						// same tag uuid, same job uuid

                        if(cloudTagInJob.syncTimestamp < existingTagInJob.syncTimestamp) {
                            // need to edit cloud!

                            cloudTagInJob.cleanUUIDList.clear();
                            // Local strictly newer: the local dates, detected flag and picked-up
                            // employee are copied onto the downloaded object, with this reader as
                            // its only clean entry, and counted as a cloud change. The object is
                            // not queued for a push in this loop.
                            cloudTagInJob.cleanUUIDList.add(this.readerId);

                            cloudTagInJob.startDate = existingTagInJob.startDate;
                            cloudTagInJob.endDate = existingTagInJob.endDate;
                            cloudTagInJob.syncTimestamp = existingTagInJob.syncTimestamp;
                            cloudTagInJob.detected = existingTagInJob.detected;

                            cloudTagInJob.pickedUpEmployeeUUID = existingTagInJob.pickedUpEmployeeUUID;
                            cloudTagInJob.pickedUpEmployeeName = existingTagInJob.pickedUpEmployeeName;

                            this.tijChangedCloud++;
                        } else {
                            if(cloudTagInJob.syncTimestamp > existingTagInJob.syncTimestamp) {
                                // need to edit local

                                existingTagInJob.startDate = cloudTagInJob.startDate;
                                // Cloud strictly newer: the same fields are copied onto the local
                                // link, which is then saved as clean.
                                existingTagInJob.endDate = cloudTagInJob.endDate;
                                existingTagInJob.syncTimestamp = cloudTagInJob.syncTimestamp;
                                existingTagInJob.detected = cloudTagInJob.detected;

                                existingTagInJob.pickedUpEmployeeUUID = cloudTagInJob.pickedUpEmployeeUUID;
                                existingTagInJob.pickedUpEmployeeName = cloudTagInJob.pickedUpEmployeeName;

                                existingTagInJob.isClean = true;

                                // put the changes on local
                                this.myDbHelper.tijsd.updateTagInJob(existingTagInJob);

                                this.tijChanged++;
                            }
                        }
                    }
				}


                // Appended for every downloaded link, after any clear above.
                cloudTagInJob.cleanUUIDList.add(this.readerId);

                this.tagsCheckedClean = this.tagsCheckedClean + 1;

			}

            offset += 1000;

            // The logged count is the offset, so it rises by 1000 per page whatever number of rows
            // came back.
            Log.d("Sync", "Synced: " + offset + " tags in jobs so far.");

		} while(cloudObjectGroup.size() > 0);

        // Placeholder instance, overwritten for each row in the upload loop.
        IVTagInJob localTagInJob = new IVTagInJob("", 0,-1, -1, 0 , 0, "", "");

		Cursor tagsInJobCursor = this.myDbHelper.tijsd.queryForTagsInJobsNotSynced(this.isFullSync, this.lastSyncTime);

		int tagsSyncedcount = 0;

        ArrayList<IVTagInJob> localTagInJobsToSync = new ArrayList<IVTagInJob>(10);

		// Same cursor pattern as the tag upload: an empty cursor skips the loop, and each pass
		// parses up to 1000 rows.
		while(!tagsInJobCursor.isLast() && !tagsInJobCursor.isAfterLast()) {

            localTagInJobsToSync.clear();

            this.myDbHelper.tijsd.parseTagInJobsFromCursor(tagsInJobCursor, localTagInJobsToSync, 1000);

            HashMap<String, IVTagInJob> uuidDictionaryOutput = cloudHelper.getObjectsWithUUIDArray(localTagInJobsToSync);


            int size = localTagInJobsToSync.size();
			
			for(int k = 0; k < size; k++) {
				localTagInJob = localTagInJobsToSync.get(k);
				
				cloudTagInJob = uuidDictionaryOutput.get(localTagInJob.cloudUUID);
						
				if(cloudTagInJob != null) {

                    if(cloudTagInJob.cloudUUID.equals(localTagInJob.cloudUUID)) {
                        if(cloudTagInJob.syncTimestamp < localTagInJob.syncTimestamp) {
							// need to edit cloud!

                            localTagInJob.cleanUUIDList.clear();
                            // Local strictly newer: the link is pushed with this reader as its
                            // only clean entry.
                            localTagInJob.cleanUUIDList.add(this.readerId);
                            cloudHelper.pushObject(localTagInJob);

							if(cloudHelper.getPushListSize() > RDSCloudHelper.PUSH_LIST_LIMIT) {
                                cloudHelper.flushPushList();
                            }

                            this.tagsCheckedClean++;

							this.tijChangedCloud++;
						} else {
							if(cloudTagInJob.syncTimestamp > localTagInJob.syncTimestamp) {
								// need to edit local

								localTagInJob.startDate = cloudTagInJob.startDate;
								// Cloud strictly newer: the dates, detected flag and picked-up
								// employee are copied down.
								localTagInJob.endDate = cloudTagInJob.endDate;
								localTagInJob.syncTimestamp = cloudTagInJob.syncTimestamp;
								localTagInJob.detected = cloudTagInJob.detected;
								
                                localTagInJob.pickedUpEmployeeUUID = cloudTagInJob.pickedUpEmployeeUUID;
                                localTagInJob.pickedUpEmployeeName = cloudTagInJob.pickedUpEmployeeName;
								
								localTagInJob.isClean = true;
								
								// put the changes on local
								this.myDbHelper.tijsd.updateTagInJob(localTagInJob);
																
								this.tijChanged++;

							}
						}
					}

				} else {

                    // Missing from the cloud: the link is queued with this reader added to its
                    // existing cleanUUIDList and counted as added to the cloud.
                    localTagInJob.cleanUUIDList.add(readerId);

					this.tagsCheckedClean++;
					
					cloudHelper.pushObject(localTagInJob);

                    if(cloudHelper.getPushListSize() > RDSCloudHelper.PUSH_LIST_LIMIT) {
                        cloudHelper.flushPushList();
                    }
                    this.tijAddedCloud++;
					
				}

				// Every local link in the batch is saved as clean whichever branch ran, including
				// equal timestamps where nothing else changed.
				localTagInJob.isClean = true;

                this.myDbHelper.tijsd.updateTagInJob(localTagInJob);
				
			}


            // Counts the rows actually parsed, unlike the download log, which counts offsets.
            tagsSyncedcount += localTagInJobsToSync.size();

            Log.d("Sync", "Synced up " + tagsSyncedcount + " tags in jobs.");

		} 

        // Final flush for pushes still below the limit; the cursor is closed after it.
        cloudHelper.flushPushList();
		
		tagsInJobCursor.close();
	
		return true;
	}

    /**
     * Push-only. Job instances changed since lastSyncTime are marked clean, saved locally and
     * queued. jobInstancesAddedCloud is reset to 0 first, so the notification shows only this
     * call's count.
     */
    private boolean syncJobInstanceList() throws JSONException, IOException {

        ArrayList<IVJobInstance> unsyncedJobInstances = this.myDbHelper.jobisd.queryForJobInstanceNotSynced(this.isFullSync, this.lastSyncTime);

        this.jobInstancesAddedCloud = 0;

        RDSJobInstanceCloudHelper cloudHelper = new RDSJobInstanceCloudHelper(this.accountID, readerId);

        int size = unsyncedJobInstances.size();

        for(int i = 0; i < size; i++) {
            IVJobInstance jobInstance = unsyncedJobInstances.get(i);

            jobInstance.isClean = true;

            this.myDbHelper.jobisd.updateJob(jobInstance);

            this.jobInstancesAddedCloud++;

            this.tagsCheckedClean++;

            cloudHelper.pushObject(jobInstance);

            // This step flushes when the queue reaches PUSH_LIST_LIMIT, one push earlier than the
            // steps that test for more than the limit. Example: with a limit of 50, this step
            // flushes at 50 queued objects, while syncJobs flushes at 51.
            if(cloudHelper.getPushListSize() >= RDSCloudHelper.PUSH_LIST_LIMIT) {
                cloudHelper.flushPushList();
            }

        }

        cloudHelper.flushPushList();

        return true;
	}

    /**
     * Push-only. Walks the unsynced tag-in-job-instance cursor with moveToNext, saving each row as
     * clean and queueing it; no counter records these pushes.
     */
    private boolean syncTagInJobInstanceList() throws JSONException, IOException {

        Cursor cursor = this.myDbHelper.tijisd.getAllUnsyncedTIJICursor(this.isFullSync, this.lastSyncTime);

        RDSTagJobInstanceCloudHelper cloudHelper = new RDSTagJobInstanceCloudHelper(this.accountID, this.readerId);

        IVTagInJobInstance tagInJobInstance;

        while(cursor.moveToNext()) {

            tagInJobInstance = this.myDbHelper.tijisd.parseTagInJobInstanceFromCursor(cursor);

            tagInJobInstance.isClean = true;

            this.myDbHelper.tijisd.updateTagInJobInstance(tagInJobInstance);

            cloudHelper.pushObject(tagInJobInstance);

            if(cloudHelper.getPushListSize() >= RDSCloudHelper.PUSH_LIST_LIMIT) {
                cloudHelper.flushPushList();
            }
        }

        cloudHelper.flushPushList();

        cursor.close();

		return true;
	}

    /**
     * Two-way location sync with the same shape as syncEmployees: download changes since
     * lastSyncTime, then compare every local location in one cloud lookup and queue pushes for a
     * single flush at the end.
     */
    private boolean syncEquipmentLocation() throws JSONException, IOException {

        RDSLocationCloudHelper cloudHelper = new RDSLocationCloudHelper(this.accountID, this.readerId);

        ArrayList<IVTLocation> cloudObjectGroup = new ArrayList<IVTLocation>();
        int offset = 0;

        do {

            cloudHelper.getNextObjectGroup(cloudObjectGroup, this.lastSyncTime, offset);

            for(int k = 0; k < cloudObjectGroup.size(); k++) {

                IVTLocation cloudLocation = cloudObjectGroup.get(k);

                IVTLocation localLocation = this.myDbHelper.dataSourceLocation.queryByUUID(cloudLocation.cloudUUID);

                if(cloudLocation.isDeleted) {
                    if(localLocation != null) {
                        this.myDbHelper.dataSourceLocation.delete(localLocation);
                        this.locationsDeleted++;
                    }
                } else {
                    if (localLocation == null) {
                        // New cloud locations are inserted, and the returned row id is stored on
                        // the object.
                        cloudLocation.rowID = this.myDbHelper.dataSourceLocation.insert(cloudLocation);
                        this.locationsAdded++;
                    } else {
                        // Cloud strictly newer: every field is copied, including the signature,
                        // past-due and dispatch address data. isDeleted is copied too, but it is
                        // always false here because deleted rows took the branch above.
                        if(cloudLocation.syncTimestamp > localLocation.syncTimestamp) {

                            localLocation.isDeleted = cloudLocation.isDeleted;
                            localLocation.cloudUUID = cloudLocation.cloudUUID;
                            localLocation.employeeCloseUUID = cloudLocation.employeeCloseUUID;
                            localLocation.employeeOpenUUID = cloudLocation.employeeOpenUUID;
                            localLocation.endTimestamp = cloudLocation.endTimestamp;
                            localLocation.locationName = cloudLocation.locationName;
                            localLocation.locationType = cloudLocation.locationType;
                            localLocation.startTimestamp = cloudLocation.startTimestamp;

                            localLocation.syncTimestamp = cloudLocation.syncTimestamp;

                            localLocation.notes = cloudLocation.notes;
                            localLocation.allocatedLocalSignatureFileName = cloudLocation.allocatedLocalSignatureFileName;
                            localLocation.allocatedS3SignatureFileName = cloudLocation.allocatedS3SignatureFileName;
                            localLocation.allocatedSignatureDate = cloudLocation.allocatedSignatureDate;
                            localLocation.allocatedSignerName = cloudLocation.allocatedSignerName;
                            localLocation.pastDueTime = cloudLocation.pastDueTime;
                            localLocation.hasPastDueReminder = cloudLocation.hasPastDueReminder;

                            localLocation.dispatchLatitude = cloudLocation.dispatchLatitude;
                            localLocation.dispatchLongitude = cloudLocation.dispatchLongitude;
                            localLocation.dispatchStreetAddress = cloudLocation.dispatchStreetAddress;
                            localLocation.isManualStreetAddress = cloudLocation.isManualStreetAddress;

                            localLocation.pickedUpS3SignatureFileName = cloudLocation.pickedUpS3SignatureFileName;
                            localLocation.pickedUpSignatureDate = cloudLocation.pickedUpSignatureDate;
                            localLocation.pickedUpLocalSignatureFileName = cloudLocation.pickedUpLocalSignatureFileName;

                            this.myDbHelper.dataSourceLocation.update(localLocation);
                            this.locationsChanged++;
                        }
                    }
                }
            }
            offset += 1000;

        } while (cloudObjectGroup.size() > 0);

        ArrayList<IVTLocation> localLocations = this.myDbHelper.dataSourceLocation.queryForAll();

        HashMap<String, IVTLocation> uuidDictionaryOutput = cloudHelper.getObjectsWithUUIDArray(localLocations);

        for(int k = 0; k < localLocations.size(); k++) {
            IVTLocation localLocation = localLocations.get(k);

            IVTLocation cloudLocation = uuidDictionaryOutput.get(localLocation.cloudUUID);
            boolean isFound = cloudLocation != null;

            if(isFound) {

                if(!cloudLocation.isDeleted) {
                    // A strictly newer local location is queued and counted; a strictly newer
                    // cloud row is copied down with the same field list; equal timestamps do
                    // nothing.
                    if(cloudLocation.syncTimestamp < localLocation.syncTimestamp) {

                        this.locationsChangedCloud++;
                        cloudHelper.pushObject(localLocation);
                    } else {
                        if(cloudLocation.syncTimestamp > localLocation.syncTimestamp) {
                            localLocation.isDeleted = cloudLocation.isDeleted;
                            localLocation.cloudUUID = cloudLocation.cloudUUID;
                            localLocation.employeeCloseUUID = cloudLocation.employeeCloseUUID;
                            localLocation.employeeOpenUUID = cloudLocation.employeeOpenUUID;
                            localLocation.endTimestamp = cloudLocation.endTimestamp;
                            localLocation.locationName = cloudLocation.locationName;
                            localLocation.locationType = cloudLocation.locationType;
                            localLocation.startTimestamp = cloudLocation.startTimestamp;

                            localLocation.syncTimestamp = cloudLocation.syncTimestamp;

                            localLocation.notes = cloudLocation.notes;
                            localLocation.allocatedLocalSignatureFileName = cloudLocation.allocatedLocalSignatureFileName;
                            localLocation.allocatedS3SignatureFileName = cloudLocation.allocatedS3SignatureFileName;
                            localLocation.allocatedSignatureDate = cloudLocation.allocatedSignatureDate;
                            localLocation.allocatedSignerName = cloudLocation.allocatedSignerName;
                            localLocation.pastDueTime = cloudLocation.pastDueTime;
                            localLocation.hasPastDueReminder = cloudLocation.hasPastDueReminder;

                            localLocation.dispatchLatitude = cloudLocation.dispatchLatitude;
                            localLocation.dispatchLongitude = cloudLocation.dispatchLongitude;
                            localLocation.dispatchStreetAddress = cloudLocation.dispatchStreetAddress;
                            localLocation.isManualStreetAddress = cloudLocation.isManualStreetAddress;

                            localLocation.pickedUpS3SignatureFileName = cloudLocation.pickedUpS3SignatureFileName;
                            localLocation.pickedUpSignatureDate = cloudLocation.pickedUpSignatureDate;
                            localLocation.pickedUpLocalSignatureFileName = cloudLocation.pickedUpLocalSignatureFileName;

                            this.myDbHelper.dataSourceLocation.update(localLocation);
                            this.locationsChanged++;
                        }
                    }
                } else {
                    // delete local
                    this.myDbHelper.dataSourceLocation.delete(localLocation);

                    // A location deleted in the cloud is removed locally and counted.
                    this.locationsDeleted++;


                }
            } else {
                // not found in cloud
                cloudHelper.pushObject(localLocation);


            }
        }

        // Locations missing from the cloud were queued above without a counter; all pushes go out
        // in this one flush.
        cloudHelper.flushPushList();

        return true;
    }


    /**
     * Push-only. History rows from the unsynced cursor are parsed and queued one by one. Unlike
     * the other push-only steps, nothing here marks them clean.
     */
    private boolean syncEquipmentLocationHistory() throws JSONException, IOException {

        Cursor cursor = this.myDbHelper.dataSourceLocationHistory.getAllUnsyncedCursor(this.isFullSync, this.lastSyncTime);

        RDSLocationHistoryCloudHelper cloudHelper = new RDSLocationHistoryCloudHelper(this.accountID, this.readerId);

        while(cursor.moveToNext()) {
            cloudHelper.pushObject(this.myDbHelper.dataSourceLocationHistory.parseFromCursor(cursor));

            if(cloudHelper.getPushListSize() >= RDSCloudHelper.PUSH_LIST_LIMIT) {
                cloudHelper.flushPushList();
            }
        }

        cloudHelper.flushPushList();

        cursor.close();

        return true;
    }

    /**
     * Two-way pre-dispatch job sync that uses the paged download of the other steps and the
     * tag-style batched upload pass.
     */
    private boolean syncPreDispatchJobs() throws JSONException, IOException {

        ArrayList<IVTPreDispatchJob> cloudObjectGroup = new ArrayList<IVTPreDispatchJob>(100);

        RDSPreDispatchJobsCloudHelper cloudHelper = new RDSPreDispatchJobsCloudHelper(this.accountID, this.readerId);

        IVTPreDispatchJob cloudJob;
        IVTPreDispatchJob localJob;

        int offset = 0;

        do {

            cloudHelper.getNextObjectGroup(cloudObjectGroup, this.lastSyncTime, offset);

            for(int k = 0; k < cloudObjectGroup.size(); k++) {

                cloudJob = cloudObjectGroup.get(k);

                localJob = this.myDbHelper.pdjsd.queryForJobByUUID(cloudJob.cloudUUID);

                if(cloudJob.isDeleted) {
                    if(localJob != null) {
                        this.myDbHelper.pdjsd.deleteJob(localJob);
                        this.predispatchJobsDeleted = this.predispatchJobsDeleted + 1;
                    }
                } else {
                    if (localJob == null) {
                        // New cloud jobs are counted even when insertOrIgnore skips them.
                        this.myDbHelper.pdjsd.insertJobOrIgnore(cloudJob);
                        this.predispatchJobsAdded = this.predispatchJobsAdded + 1;
                    } else {
                        // Cloud strictly newer: the name, number, assignment flag, integration id
                        // and jobUUID are copied.
                        if(cloudJob.syncTimestamp > localJob.syncTimestamp) {

                            localJob.jobName = cloudJob.jobName;
                            localJob.syncTimestamp = cloudJob.syncTimestamp;
                            localJob.hasJobBeenAssigned = cloudJob.hasJobBeenAssigned;
                            localJob.integrationID = cloudJob.integrationID;
                            localJob.jobNumber = cloudJob.jobNumber;
                            localJob.isDeleted = cloudJob.isDeleted;
                            localJob.jobUUID = cloudJob.jobUUID;

                            this.myDbHelper.pdjsd.updateJob(localJob);
                            this.predispatchJobsChanged = this.predispatchJobsChanged + 1;
                        }
                    }
                }
            }

            offset += 1000;

        } while (cloudObjectGroup.size() > 0);

        // The upload pass reads unsynced local rows 1000 per batch, with the same cursor pattern
        // as the tag upload.
        Cursor cursor = this.myDbHelper.pdjsd.queryForAllUnsynced(this.isFullSync, this.lastSyncTime);

        ArrayList<IVTPreDispatchJob> localObjectGroup = new ArrayList<IVTPreDispatchJob>(10);

        while(!cursor.isLast() && !cursor.isAfterLast()) {

            localObjectGroup.clear();

            this.myDbHelper.pdjsd.parsePreDispatchJobsFromCursor(cursor, localObjectGroup, 1000);

            int groupSize = localObjectGroup.size();

            HashMap<String, IVTPreDispatchJob> uuidDictionaryOutput = cloudHelper.getObjectsWithUUIDArray(localObjectGroup);

            for(int k = 0; k < groupSize; k++) {
                localJob = localObjectGroup.get(k);

                cloudJob = uuidDictionaryOutput.get(localJob.cloudUUID);
                boolean isFound = cloudJob != null;

                if(isFound) {

                    if(!cloudJob.isDeleted) {

                        // A strictly newer local job is queued without a counter and without a
                        // limit check; these pushes wait for a later check or the final flush.
                        if(cloudJob.syncTimestamp < localJob.syncTimestamp) {

                            cloudHelper.pushObject(localJob);
                        } else {


                            if(cloudJob.syncTimestamp > localJob.syncTimestamp) {

                                localJob.jobName = cloudJob.jobName;
                                localJob.syncTimestamp = cloudJob.syncTimestamp;
                                localJob.hasJobBeenAssigned = cloudJob.hasJobBeenAssigned;
                                localJob.integrationID = cloudJob.integrationID;
                                localJob.jobNumber = cloudJob.jobNumber;
                                localJob.isDeleted = cloudJob.isDeleted;
                                localJob.jobUUID = cloudJob.jobUUID;

                                this.myDbHelper.pdjsd.updateJob(localJob);

                                this.predispatchJobsChanged = this.predispatchJobsChanged + 1;
                            }
                        }


                    } else {
                        // deleted in cloud, delete local

                        this.myDbHelper.pdjsd.deleteJob(localJob);

                        // A local job whose cloud row is deleted is removed and counted.
                        this.predispatchJobsDeleted = this.predispatchJobsDeleted + 1;
                    }
                } else {
                    // not found in cloud
                    // push it up!

                    cloudHelper.pushObject(localJob);
                    // Only this missing-from-cloud branch checks the push-list limit.
                    if(cloudHelper.getPushListSize() > RDSCloudHelper.PUSH_LIST_LIMIT) {
                        cloudHelper.flushPushList();
                    }
                }
            }
        }

        cloudHelper.flushPushList();

        cursor.close();

        return true;
    }

    /**
     * Push-only. Readers changed since lastSyncTime are queued, with a flush whenever the queue
     * reaches PUSH_LIST_LIMIT; they are not marked clean here.
     */
    private boolean syncReaders() throws JSONException, IOException {

        ArrayList<IVTReader> unsyncedReaders = this.myDbHelper.dataSourceReader.queryForObjectsNotSynced(this.isFullSync, this.lastSyncTime);

        RDSReaderCloudHelper cloudHelper = new RDSReaderCloudHelper(this.accountID, this.readerId);

        // add them to the cloud

        for(int i = 0; i < unsyncedReaders.size(); i++) {

            cloudHelper.pushObject(unsyncedReaders.get(i));

            if(cloudHelper.getPushListSize() >= RDSCloudHelper.PUSH_LIST_LIMIT) {
                cloudHelper.flushPushList();
            }

        }

        cloudHelper.flushPushList();

        return true;
    }

    /**
     * Replaces the local tag types with the cloud list for typesGroupName.
     */
    public boolean syncTagTypes() throws JSONException, IOException {

        ArrayList<TagType> cloudObjectGroup = new ArrayList<TagType>(100);

        RDSTagTypeCloudHelper cloudHelper = new RDSTagTypeCloudHelper(this.accountID, this.readerId, this.typesGroupName);

        // Only one group, at offset 0, is fetched, so no types beyond what this single call
        // returns are loaded.
        cloudHelper.getNextObjectGroup(cloudObjectGroup, this.lastSyncTime, 0);

        // The table is cleared only after the fetch, so a fetch that throws keeps the old types.
        this.myDbHelper.dataSourceTagType.clearTable();

        for(int k = 0; k < cloudObjectGroup.size(); k++) {
            TagType cloudTag = cloudObjectGroup.get(k);

            // Each fetched type is inserted after the clear, so the table holds only the fetched
            // group.
            this.myDbHelper.dataSourceTagType.insertTagType(cloudTag);
        }

        return true;

    }

    private boolean checkJobOpen() {
        return true;
    }

    private boolean checkJobComplete() {
        return true;
    }

    private void mergeTags(IVTag localTag, IVTag cloudTag) {
    }

    private void autoRenameTagEdit(IVTag localTag) {
    }
    
    private void autoRenameTag(IVTag localTag, IVTag cloudTag) {
	}
    
    private void mergeTIJ(IVTagInJob localTagInJob, IVTagInJob cloudTagInJob) {
    }

}
