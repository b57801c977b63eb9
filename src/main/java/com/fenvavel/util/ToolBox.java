/*
 * Builds CSV and text reports from job records held in the database. It writes them to a reports
 * folder on external storage or to app-private storage, and adds small helpers for UUIDs,
 * preferences, stream reading and list indicator placement. Both dispatch-job exporters fetch a
 * job's tag rows through the helper, compute billed hours per row the same way and write one
 * quoted CSV line per tag; one overwrites a per-job file, the other appends to a per-day log. The
 * external-storage writers return null or false when storage is not mounted, so callers must check
 * the result.
 */
package com.fenvavel.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.ExpandableListView;

import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVDispatchTag;
import com.fenvavel.dbo.IVJob;
import com.fenvavel.dbo.IVJobInstance;
import com.fenvavel.dbo.IVTagInJob;
import com.fenvavel.dbo.IVTagInJobInstance;
import com.opencsv.CSVWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class ToolBox
{    
    /**
     * Preferences file name: the upper-cased constant plus "_PREFS". Changing it leaves previously
     * saved preferences unreachable.
     */
    private static final String SHARED_PREFS = "invisitagrestorationcloud".toUpperCase(Locale.ENGLISH) + "_PREFS";
   
    @SuppressLint("SimpleDateFormat")
	public static File outputDispatchJobToTempFile(IVJob ivJob, DataBaseHelper dbHelper) throws IOException
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat ("MM-dd-yyyy HH:mm");
        SimpleDateFormat fileDateFormat = new SimpleDateFormat ("MM-dd-yyyy_HH-mm");
        ArrayList<IVTagInJob> tagsInJobList = dbHelper.tijsd.queryForTagsInJob(ivJob);
        
        String storageState = Environment.getExternalStorageState();
        
        // The file name keeps at most the first 108 characters of the job name, so a 200-character
        // name contributes only its 108-character prefix.
        String useForLogName = ivJob.jobName;
        if(ivJob.jobName.length() > 108){
        	useForLogName = ivJob.jobName.substring(0, 108);
        }
        
        // Slashes become underscores so the name is not read as a subdirectory path. The check
        // looks at the full name, but the replacement runs on the possibly truncated copy.
        if(ivJob.jobName.contains("/")) useForLogName = useForLogName.replace("/", "_");
       
        // Nothing is written and null is returned unless external storage is mounted.
        if(storageState.equals(Environment.MEDIA_MOUNTED))
        {        	
        	String jobEndDate = "";
        	
        	// A zero end time marks a job still running, so the file gets the In_Progress suffix
        	// instead of an end date.
        	if(ivJob.jobEndTime != 0){
        		jobEndDate = fileDateFormat.format(ivJob.jobEndTime);
        	}else{
        		jobEndDate = "In_Progress";
        	}
        	       	
        	
        	String fileName = useForLogName+"_"+jobEndDate+".csv";
        	
        	File reportsDir = new File(Environment.getExternalStorageDirectory()+"/invistagreports/");
        	reportsDir.mkdirs();
        	
        	File reportFile = new File(Environment.getExternalStorageDirectory()+"/invistagreports/"+fileName);
        	// The append flag is false, so an earlier report with the same job name and end time
        	// is overwritten.
        	FileWriter fileWriter = new FileWriter(reportFile, false);

            fileWriter.append("\"Description\",\"RFID Number\",\"Start Time\",\"End Time\",\"Bill Hours\",\"Job Name\"\r\n");
            
            
            for(int i = 0; i < tagsInJobList.size(); i ++)
            {
                IVTagInJob tagInJob = tagsInJobList.get(i);
                String description = tagInJob.getTagObject(dbHelper).name;
                String rfidNumber = tagInJob.getTagObject(dbHelper).rfidNumber;
                String startTime = dateFormat.format(new Date(tagInJob.startDate));
                String endTime = tagInJob.endDate != 0 ? dateFormat.format(new Date(tagInJob.endDate)) : "In Progress";               
                double billedHours = 0;
                
                // Open rows are billed up to the current time, and rows ending at or before their
                // start bill zero. For example, a 90-minute span is 5,400,000 ms, and 5,400,000 /
                // 3,600,000 gives 1.5 hours.
                if(tagInJob.endDate == 0)
                	billedHours = ((double)(System.currentTimeMillis() - tagInJob.startDate)) / 3600000;
                else if(tagInJob.endDate <= tagInJob.startDate){
                	billedHours = 0;
                }else{
                	billedHours = ((double)(tagInJob.endDate - tagInJob.startDate)) / 3600000;
                }
                
                // This pattern prints at most two decimals and drops trailing zeros: 1.3333 prints
                // as 1.33, and 2.0 prints as 2.
                DecimalFormat df = new DecimalFormat("#.##");
                // Embedded double quotes are doubled so that each quoted CSV field stays intact.
                String jobName = ivJob.jobName.replace("\"", "\"\"");
                fileWriter.append("\""+description.replace("\"", "\"\"")+"\",\""+rfidNumber+"\",\""+startTime+"\",\""+endTime+"\",\""+df.format(billedHours)+"\",\""+jobName+"\"\r\n");                
            }
            
            fileWriter.flush();
            fileWriter.close(); 
        
            return reportFile;

        }
        
        return null;
    }
    
    @SuppressLint("SimpleDateFormat")
	public static File outputDispatchJobToFile(IVJob ivJob, DataBaseHelper dbHelper) throws IOException
    {
        Date date = new Date();
        SimpleDateFormat fileDateFormat = new SimpleDateFormat ("MM-dd-yyyy");
        String fileDate = fileDateFormat.format(date);
        ArrayList<IVTagInJob> tagsInJobList = dbHelper.tijsd.queryForTagsInJob(ivJob);
        
        String storageState = Environment.getExternalStorageState();
        
        if(storageState.equals(Environment.MEDIA_MOUNTED))
        {        	

        	// The name holds only today's date, so every dispatch job exported on the same day
        	// lands in one shared log file.
        	String fileName = "dispatch_job_log_"+fileDate+".csv";
        	
        	File reportsDir = new File(Environment.getExternalStorageDirectory()+"/invistagreports/");
        	reportsDir.mkdirs();
        	
        	File reportFile = new File(Environment.getExternalStorageDirectory()+"/invistagreports/"+fileName);
        	// Existence must be checked before the FileWriter is opened, because opening creates
        	// the file. Checking afterwards would always find the file present, and the header
        	// would never be written.
        	boolean exists = reportFile.exists();
        	// Append mode adds this job's rows after any rows already written earlier that day.
        	FileWriter fileWriter = new FileWriter(reportFile, true);
        	
        	if(!exists) 
        		fileWriter.append("\"Description\",\"RFID Number\",\"Start Time\",\"End Time\",\"Bill Hours\",\"Job Name\"\r\n");
        	for(int i = 0; i < tagsInJobList.size(); i ++)
            {
                IVTagInJob tagInJob = tagsInJobList.get(i);
                String description = tagInJob.getTagObject(dbHelper).name;
                String rfidNumber = tagInJob.getTagObject(dbHelper).rfidNumber;
                SimpleDateFormat dateFormat = new SimpleDateFormat ("MM-dd-yyyy HH:mm");
                String startTime = dateFormat.format(new Date(tagInJob.startDate));
                String endTime = tagInJob.endDate != 0 ? dateFormat.format(new Date(tagInJob.endDate)) : "In Progress";               
                double billedHours = 0;
                
                if(tagInJob.endDate == 0)
                	billedHours = ((double)(System.currentTimeMillis() - tagInJob.startDate)) / 3600000;
                else if(tagInJob.endDate <= tagInJob.startDate){
                	billedHours = 0;
                }else{
                	billedHours = ((double)(tagInJob.endDate - tagInJob.startDate)) / 3600000;
                }
                
                DecimalFormat df = new DecimalFormat("#.##");
                String jobName = ivJob.jobName.replace("\"", "\"\"");
                fileWriter.append("\""+description.replace("\"", "\"\"")+"\",\""+rfidNumber+"\",\""+startTime+"\",\""+endTime+"\",\""+df.format(billedHours)+"\",\""+jobName+"\"\r\n");                
            }
            
            fileWriter.flush();
            fileWriter.close(); 
        
            return reportFile;

        }
        
        return null;
    }
    
    @SuppressLint("SimpleDateFormat")
	public static String outputFixedJobToTempFile(Context context, DataBaseHelper dbHelper, IVJobInstance ivJobInstance) throws IOException
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat ("MM-dd-yyyy HH:mm");
        SimpleDateFormat dateFormatFile = new SimpleDateFormat ("MM-dd-yyyy_HH-mm");
        // The job's scan time, formatted with underscores and dashes, becomes the file-name
        // suffix.
        String scanTimeDisplay = dateFormatFile.format(ivJobInstance.jobScanTime);
        
        String useForLogName = ivJobInstance.jobName;
        // The limit here is 112 characters, not the 108 used for dispatch job names.
        if(ivJobInstance.jobName.length() > 112){
        	useForLogName = ivJobInstance.jobName.substring(0, 112);
        }        
        
        if(ivJobInstance.jobName.contains("/")) useForLogName = useForLogName.replace("/", "_");
     
        String fileName = useForLogName + "_" + scanTimeDisplay + ".csv";
        
        // The CSV is built in memory by the opencsv writer, which quotes every field and escapes
        // embedded quotes itself.
        StringWriter writer = new StringWriter();
        CSVWriter csvWriter = new CSVWriter(writer);
        
        csvWriter.writeNext(new String[]{"Description", "RFID", "Scan Time", "Detected", "Assigned Job Name", "Scanned In Job"});
        
    	String scanDate = "";
    	String detected = "N";
    	// Every row shares the single scan time of the job instance.
    	scanDate = dateFormat.format(ivJobInstance.jobScanTime);
    	String assignedJobName = ivJobInstance.jobName;
    	ArrayList<IVTagInJobInstance> allTags = ivJobInstance.getTagsInJobInstance(dbHelper);
    	
        for(int i = 0; i < allTags.size(); i ++)
        {
            IVTagInJobInstance tagInJobInstance = ivJobInstance.getTagsInJobInstance(dbHelper).get(i);
           
            // Detected tags are marked Y and missing ones N.
            detected = tagInJobInstance.detected ? "Y" : "N";
           
            assignedJobName = ivJobInstance.jobName;
            
            // Extra tags belong to another job: they are marked A, and the assigned name comes
            // from that job. If the UUID lookup returns null, the name stays this instance's job
            // name.
            if(tagInJobInstance.isExtraTag){
            	IVJob assignedJob = dbHelper.jobsd.queryForJobByUUID(tagInJobInstance.otherJobUUID);
            	if(assignedJob != null) assignedJobName = assignedJob.jobName;
            	detected = "A";
            }
            
            csvWriter.writeNext(new String[]{tagInJobInstance.tagName, tagInJobInstance.tagRFID , scanDate, detected  , assignedJobName, ivJobInstance.jobName});
        }

        // The file goes to app-private internal storage, replacing any file of the same name. Only
        // the name is returned, so callers reopen it through a Context.
        FileOutputStream fop = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        fop.write(writer.toString().getBytes());
        fop.close();
        
        return fileName;        
    }
    
    @SuppressLint("SimpleDateFormat")
	public static boolean outputDispatchListToFile(ArrayList<IVDispatchTag> dispatchList) throws IOException
    {  	
    	boolean success = false;
        Date date = new Date();
        // The header timestamp reads as weekday, day, month and year, then "at", then time and
        // zone offset.
        String formattedDate = new SimpleDateFormat("EEE, d MMM yyyy 'at' HH:mm:ss Z").format(date);
        
        String storageState = Environment.getExternalStorageState();
        
        if(storageState.equals(Environment.MEDIA_MOUNTED))
    	{              	
        	File reportsDir = new File(Environment.getExternalStorageDirectory()+"/invistagreports/");
        	reportsDir.mkdirs();
        	
        	File reportFile = new File(Environment.getExternalStorageDirectory()+"/invistagreports/return_log.txt");
        	
        	String fileBuilder = "";
        	
        	// Each call adds one block: this header line, then one "name,rfid" line per tag.
        	fileBuilder += "Equipment returned to the warehouse " + " at " + formattedDate + "\r\n";
        	
        	for(int i = 0; i < dispatchList.size(); i ++){        		
        		fileBuilder += dispatchList.get(i).tagName + "," + dispatchList.get(i).rfidNumber + "\r\n";
        	}
        	
        	// A trailing blank line separates this block from the next one appended to
        	// return_log.txt.
        	fileBuilder += "\r\n";

        	// Append mode keeps every earlier return block. The method reports false only when
        	// storage is not mounted; write errors propagate as IOException.
        	FileWriter fileWriter = new FileWriter(reportFile, true);
        	
            fileWriter.append(fileBuilder);
            
            fileWriter.flush();
            fileWriter.close();   		
    		
    		success = true;       		
    	}

        return success;
    }
    
    public static String generateUUID()
    {
		// Returns a random UUID in its standard 36-character text form.
		return UUID.randomUUID().toString();
    }
    
    public static SharedPreferences getSharedPreferences(Context context)
	{
		// Private mode keeps the preferences readable only by this app.
		return context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
	}
    
	public static String readStream(InputStream stream)
	{
		StringBuilder builder = new StringBuilder();
		try
		{
			// Try-with-resources closes the reader, and with it the caller's stream, even when
			// reading fails.
			try(BufferedReader reader = new BufferedReader(new InputStreamReader(stream)))
			{
				String line;
				while((line = reader.readLine()) != null)
				{
					// readLine strips line terminators and nothing is added between lines, so
					// input "a\nb" comes back as "ab".
					builder.append(line);
				}
			}
		}
		catch(IOException ex)
		{
			// On an IOException the error is only printed, and the text read up to that point is
			// still returned.
			ex.printStackTrace();
		}
		
		return builder.toString();
	}
	
	@SuppressLint("NewApi")
	public static void setGroupIndicatorToRight(Activity activity, ExpandableListView expandableListView)
	{
	    DisplayMetrics dm = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	    int width = dm.widthPixels;
	    // The indicator is placed 50 to 10 density-scaled units in from the right edge. On a
	    // 1080-pixel-wide screen with density 3 this gives bounds of 1080-150 = 930 and 1080-30 =
	    // 1050.
	    expandableListView.setIndicatorBoundsRelative(width - ToolBox.getDipsFromPixel(50, activity), width - ToolBox.getDipsFromPixel(10, activity));
	}
	
	@SuppressLint("NewApi")
	public static void setGroupIndicatorToRight(Context context, Window w, ExpandableListView expandableListView)
	{
	    DisplayMetrics dm = new DisplayMetrics();
	    // This overload is the same as the Activity one, but it takes the display from the given
	    // Window's window manager.
	    w.getWindowManager().getDefaultDisplay().getMetrics(dm);
	    int width = dm.widthPixels;
	    expandableListView.setIndicatorBoundsRelative(width - ToolBox.getDipsFromPixel(50, context), width - ToolBox.getDipsFromPixel(10, context));
	}
	
	public static int getDipsFromPixel(float pixels, Context context)
	{
		final float scale = context.getResources().getDisplayMetrics().density;

		// Multiplies by the screen density and adds 0.5 before truncating, which rounds to the
		// nearest pixel. For example, 50 at density 1.5 gives 75.5, which truncates to 75.
		return (int) (pixels * scale + 0.5f);

	}	
	
}
