/*
 * Collects RFID tags read by the reader into an on-screen list, then saves them as a new fixed
 * job. Control starts when the base RFID activity reports a connection: deviceConnected shows a
 * confirm dialog, which opens the job-name prompt, and the name chosen there is stored on newJob.
 * Each tag message is then looked up in the database and appended to tagsInView, which the adapter
 * shows. Pressing the create button writes newJob and one tag-in-job row per listed tag, and
 * confirming the result dialog closes the activity.
 */
package com.fenvavel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fenvavel.bt.IVTRFIDActivity;
import com.fenvavel.dbo.IVJob;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.dbo.IVTagInJob;
import com.fenvavel.ui.NameDescriptionRowAdapter;
import com.fenvavel.util.ToolBox;

import java.util.ArrayList;
import java.util.Objects;

public class ActivityCreateJobScan extends IVTRFIDActivity
{
    /**
     * Built over tagsInView; notifyDataSetChanged is called after each addition so new rows
     * appear.
     */
    private NameDescriptionRowAdapter adapter;
    /**
     * Tags accepted so far, in scan order, with no two sharing an RFID number (compared ignoring
     * case); its size is the count shown and the set saved by createJob.
     */
    private ArrayList<IVTag> tagsInView;

    private TextView textViewScanNumber;
    private Chronometer runTime;
    private Button buttonCreateJob;
    private Button buttonCancel;

    ListView listView;

    /**
     * Job being built: created in onCreate, named by the name dialog, and given its real row id
     * when createJob inserts it.
     */
    IVJob newJob;

    /**
     * While true, incoming tag messages are ignored entirely.
     */
    private boolean waitingOnConfirm = false;

    @Override
    public void handleRFIDMessage(String tag, int rssi)
    {
        if ( !waitingOnConfirm )
        {
            // Scans the whole list; any case-insensitive match, e.g. a read of "ab12" while "AB12"
            // is listed, leaves index non-negative so the read is dropped.
            int index = -1;
            for(int i = 0; i < tagsInView.size();i++)
            {
                if( tagsInView.get(i).rfidNumber.equalsIgnoreCase(tag))
                {
                    index = i;
                }
            }
            if(index == -1)
            {
                IVTag tempTag = myDbHelper.tagsd.queryForTagByRFID(tag); //get tag from RFID
                // RFID numbers not found in the tag table are ignored, so unknown tags never
                // appear in the list or the count.
                if(tempTag!=null)
                {
                    tagsInView.add(tempTag);

                    adapter.notifyDataSetChanged();

                    textViewScanNumber.setText ( "Scanned: " + tagsInView.size() );
                }
            }
        }
    }

    @Override
    public void deviceConnected()
    {
        SweetAlertDialog connectedDialog = new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText("Connection established!")
                .setConfirmText("Ok!")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
                {
                    @Override
                    public void onClick(SweetAlertDialog sDialog)
                    {
                        //Once we're connected we can move on. Close the dialog

                        //Now ask user for the job name
                        showAskForListNameDialog("");

                        sDialog.dismissWithAnimation();
                    }
                });
        // Non-cancelable, so Back or an outside tap cannot skip the confirm and the naming step
        // that follows it.
        connectedDialog.setCancelable(false);
        connectedDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before any content is set, so this runs ahead of
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);

        // gs and myDbHelper are inherited fields and must be set here before the adapter is built
        // or any tag lookup reaches the database.
        gs = (GlobalState) getApplication();
        myDbHelper = gs.getDbHelper();

        // Keeps the screen on for the whole scan session.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_create_job_scan);

        setupReadRangeBar();

        tagsInView = new ArrayList<>();
        // readerType is inherited and passed through unchanged to the row adapter.
        adapter = new NameDescriptionRowAdapter(getLayoutInflater(), this,  R.id.desView , tagsInView, readerType);

        listView = (ListView)findViewById(R.id.listView);
        listView.setAdapter(adapter);

        textViewScanNumber = (TextView)findViewById(R.id.textViewScanNumber);

        runTime = (Chronometer)findViewById(R.id.chronometerRunTime);

        // Times the scan session from the moment the screen opens.
        runTime.start();

        buttonCreateJob = (Button)findViewById(R.id.buttonCreateJob);
        buttonCreateJob.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                createJob();
            }
        });

        buttonCancel = (Button)findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel leaves without writing anything; the job is only inserted in createJob.
                finish();
            }
        });

        // Row id -1 and an empty name are placeholders: the name dialog fills jobName and
        // createJob replaces rowId with the inserted row's id.
        newJob = new IVJob(-1, "",0,0,IVJob.JOB_TYPE_FIXED, ToolBox.generateUUID(),System.currentTimeMillis());
    }

    /**
     * Example: with three tags listed, one job row and three tag-in-job rows are inserted and the
     * dialog reports "3 tag(s) added into job: ..."; with an empty list nothing is written and the
     * user is asked to scan first.
     */
    private void createJob()
    {
        if(tagsInView.size() > 0)
        {
            int tagsAdded = 0;
            try
            {
                // The job is inserted first because each link row needs its generated row id.
                newJob.rowId = myDbHelper.jobsd.insertJob(newJob);

                for(int i =0; i < tagsInView.size();i++)
                {
                    long tagIntID = tagsInView.get(i).rowId;
                    String tagUUID = tagsInView.get(i).cloudUUID;

                    // Each link stores both the local row ids and the cloud UUIDs of tag and job,
                    // plus a fresh UUID and timestamp of its own.
                    IVTagInJob newTagInJob = new IVTagInJob(ToolBox.generateUUID(),System.currentTimeMillis(),tagIntID,newJob.rowId,0L,0L,tagUUID,newJob.cloudUUID);

                    myDbHelper.tijsd.insertTagInJob(newTagInJob);

                    tagsAdded++;
                }
            }
            catch(Exception er)
            {
                // Any failure during the inserts stops the loop, reports an error and finishes the
                // activity; the return skips the success dialog.
                er.printStackTrace();

                showTagAdditionDialog("ERROR: Tag addition failed");

                finish();

                return;
            }

            if(tagsAdded > 0 )
            {
                showTagAdditionDialog(tagsAdded + " tag(s) added into job: " + newJob);
            }
        }
        else
        {
            showScanTagsDialog("Please scan some tags to\n add to this job.");
        }
    }

    /**
     * Confirming this dialog closes the activity, ending the scan session.
     */
    private void showTagAdditionDialog(String message)
    {
        new SweetAlertDialog(this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                .setCustomImage(R.drawable.invisiicon72)
                .setTitleText("Job Assignment")
                .setContentText(message)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
                {
                    @Override
                    public void onClick(SweetAlertDialog sDialog)
                    {
                        finish();

                        sDialog.dismissWithAnimation();
                    }
                })
                .show();
    }

    /**
     * Unlike the addition dialog, confirming only dismisses it, so the user can keep scanning.
     */
    private void showScanTagsDialog(String message)
    {
        new SweetAlertDialog(this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                .setCustomImage(R.drawable.invisiicon72)
                .setTitleText("Job Assignment")
                .setContentText(message)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
                {
                    @Override
                    public void onClick(SweetAlertDialog sDialog)
                    {
                        sDialog.dismissWithAnimation();
                    }
                })
                .show();
    }

    //This function will spawn up an alert dialog asking the
    //user to input the name of the job list
    private void showAskForListNameDialog(String errorMessage)
    {
        LayoutInflater inflater = getLayoutInflater();
        // Each call inflates a fresh layout, so a retry starts with an empty field and shows the
        // given error text above it; the first call passes an empty message.
        View alertLayout = inflater.inflate(R.layout.dialog_text_entry, null);

        final EditText nameText = (EditText) alertLayout.findViewById(R.id.name);

        TextView messageText = (TextView) alertLayout.findViewById(R.id.message);

        messageText.setText(errorMessage);

        SweetAlertDialog jobNameDialog = new SweetAlertDialog(this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                .setTitleText("Input New Job Name")
                .setCustomImage(R.drawable.invisiicon72)
                .setConfirmText("Ok!")
                .setCancelText("Cancel")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
                {
                    @Override
                    public void onClick(SweetAlertDialog sDialog)
                    {
                        String enteredName = nameText.getText().toString();

                        // An empty name, or one already present in JOB_NAME of the JOB table,
                        // reopens the prompt with an error while this dialog is dismissed anyway,
                        // so prompting repeats until a unique non-empty name is given or the user
                        // cancels.
                        if (enteredName.length() > 0)
                        {
                            boolean jobNameUnique = myDbHelper.isTableValueUnique("JOB", "JOB_NAME", enteredName);

                            if (jobNameUnique)
                            {
                                //Name is unique, give it to the job
                                newJob.jobName = enteredName;

                            }
                            else
                            {
                                showAskForListNameDialog("Job name taken.");
                            }
                        }
                        else
                        {
                            showAskForListNameDialog("Please enter a job name.");
                        }

                        sDialog.dismissWithAnimation();
                    }
                })
                .setCancelButton("Cancel", new SweetAlertDialog.OnSweetClickListener()
                {
                    @Override
                    public void onClick(SweetAlertDialog sDialog)
                    {
                        // Cancelling the name prompt abandons the whole job creation.
                        finish();
                    }
                })
                .setCustomView(alertLayout);

        // Not cancelable, so the prompt can only be left through Ok or Cancel.
        jobNameDialog.setCancelable(false);

        jobNameDialog.show();

        //Now open the keyboard manually!
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // requireNonNull throws if the input method service is unavailable; SHOW_FORCED opens the
        // keyboard without the field being tapped first.
        Objects.requireNonNull(imm).toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
    }
}
