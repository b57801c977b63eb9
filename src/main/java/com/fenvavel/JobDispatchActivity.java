/*
 * Builds a list of equipment tags from RFID readings or barcode scans and records them as one
 * dispatch job in the local database. Each reading is matched against the tags already listed,
 * then looked up in the database. Tags with an active dispatch record, or with an open entry in a
 * dispatch-type job, go into yellow "already dispatched" groups instead of the list. The menu's
 * dispatch action needs the listed count to match the typed estimate. Dispatch then goes either
 * through a named list entered by the user or through a pre-dispatch job passed in by row id,
 * writing one dispatch record per listed tag.
 */
package com.fenvavel;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fenvavel.barcode.BarcodeDM77ScannerActivity;
import com.fenvavel.barcode.BarcodeFunctionHelper;
import com.fenvavel.barcode.BarcodeListener;
import com.fenvavel.barcode.BarcodeScanResult;
import com.fenvavel.barcode.BarcodeScanScreenType;
import com.fenvavel.bt.IVTRFIDActivity;
import com.fenvavel.dbo.ExtraDispatchGroup;
import com.fenvavel.dbo.IVDispatchTag;
import com.fenvavel.dbo.IVJob;
import com.fenvavel.dbo.IVTEmployee;
import com.fenvavel.dbo.IVTPreDispatchJob;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.dbo.IVTagInJob;
import com.fenvavel.dialog.BasicDialogBuilder;
import com.fenvavel.dialog.LeaveDialogHelper;
import com.fenvavel.ui.ExpandableListViewAlertDialog;
import com.fenvavel.ui.ExtraDispatchTagsExpandableListAdapter;
import com.fenvavel.ui.NameDescriptionRowAdapter;
import com.fenvavel.util.ReaderType;
import com.fenvavel.util.ToolBox;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class JobDispatchActivity extends IVTRFIDActivity implements TextWatcher, BarcodeListener {

  int requestCode = 1;
  /**
   * Expected tag count typed by the operator; 0 means no estimate was entered or the text was not
   * a number. Dispatch needs tagsInView.size() to equal this value exactly.
   */
  int estimate = 0;

  public static int RESULT_FINISHED = 1;
  public static int RESULT_CANCELED = 0;
  int result = JobDispatchActivity.RESULT_CANCELED;

  /**
   * Tags accepted for dispatch, in scan order. The same list backs adapter, so every add must be
   * followed by notifyDataSetChanged.
   */
  private ArrayList<IVTag> tagsInView;
  /**
   * One group per job name, holding tags found in an open dispatch-type job entry. Each group is
   * de-duplicated by RFID number.
   */
  private ArrayList<ExtraDispatchGroup> alreadyDispatchedTags;
  /**
   * Tags that already have an active dispatch record. The group is titled "Dispatched" and kept
   * apart from alreadyDispatchedTags.
   */
  private ExtraDispatchGroup dispatchExtraGroup;
  private NameDescriptionRowAdapter adapter;
  /**
   * While true, handleRFIDMessage drops every reading. Both dispatch paths clear it after writing
   * their records.
   */
  private boolean waitingOnConfirm = false;
  /**
   * Index in tagsInView of the tag matching the latest reading, or -1 when no listed tag matched.
   */
  private int detectedTagRow;
  IVTPreDispatchJob ivtPreDispatchJob;
  IVTEmployee activeEmployee;

  TextView textViewDetectedVsEstimate;
  TextView textViewAlreadyDispatchedTags;
  ImageButton buttonViewAlreadyDispatchedTags;
  ListView listView;

  /**
   * Loads the active employee from the UUID saved in shared preferences. If no match is found,
   * activeEmployee stays null and dispatch records are written without employee fields.
   */
  private void setupActiveEmployee() {
    SharedPreferences prefs = this.getSharedPreferences("FenvavelPrefs", MODE_PRIVATE);
    String employeeUuid = prefs.getString("employeeUUID", "");
    activeEmployee = myDbHelper.esd.queryForEmployeeByUUID(employeeUuid);
  }

  /**
   * Dispatches every listed tag under the pre-dispatch job's name. The only shown callers reach it
   * when ivtPreDispatchJob is non-null.
   */
  private void dispatchPreDispatchJob() {

    String jobName = ivtPreDispatchJob.jobName;
    String jobUUID = ToolBox.generateUUID();
    long currentTimeStamp = System.currentTimeMillis();

    // A minute-resolution timestamp is appended to the name, so the same job dispatched twice
    // within one minute yields an equal name and fails the uniqueness check.
    SimpleDateFormat dt = new SimpleDateFormat("MM-dd-yyyy HH:mm");
    jobName = jobName + " " + dt.format(new Date(currentTimeStamp));

    // The name must not already exist in the JOB table's JOB_NAME column; otherwise nothing is
    // written and the user is told to sync.
    if (myDbHelper.isTableValueUnique("JOB", "JOB_NAME", jobName)) {
      int dispatchCount = 0;
      for (int i = 0; i < tagsInView.size(); i++) {
        IVTag t = tagsInView.get(i);

        // Every record shares jobUUID, the job name and the timestamp, and gets its own UUID, so
        // the records form one job.
        IVDispatchTag dispatchTag = new IVDispatchTag(
            ToolBox.generateUUID(),
            currentTimeStamp,
            -1L,
            t.rfidNumber,
            t.name,
            currentTimeStamp,
            0L,
            IVDispatchTag.STATUS_DISPATCHED,
            jobName,
            jobUUID);

        if (activeEmployee != null) {
          dispatchTag.employeeName = activeEmployee.employeeName;
          dispatchTag.employeeUUID = activeEmployee.cloudUUID;
        }

        // Marks the pre-dispatch job as assigned, stamps it for sync and flags it not clean. This
        // is written back inside the loop, once per listed tag.
        if (ivtPreDispatchJob != null) {
          dispatchTag.preDispatchJobId = ivtPreDispatchJob.cloudUUID;
          ivtPreDispatchJob.hasJobBeenAssigned = 1;
          ivtPreDispatchJob.syncTimestamp = System.currentTimeMillis();
          ivtPreDispatchJob.isClean = false;
          myDbHelper.pdjsd.updateJob(ivtPreDispatchJob);
        }



        myDbHelper.dispatchds.insertDispatchTag(dispatchTag);
        ++dispatchCount;
      }

      waitingOnConfirm = false;

      setResult(RESULT_OK);
      BasicDialogBuilder.showBasicAlertDialog(this,
          "Job Dispatch",
          "Dispatched: " + dispatchCount + " tags to list: " + jobName,
          true);
    } else {
      BasicDialogBuilder.showBasicAlertDialog(this,
          "Job Dispatch",
          "Job Name Error, This job has already been allocated. Please sync.",
          false);
    }


  }

  /**
   * Writes one dispatch record per listed tag under a user-given list name plus a timestamp. An
   * empty or taken name reopens the name dialog with an error message, so the user is asked again
   * until a valid name is given or they cancel.
   */
  private void dispatchTags(String dispatchListName) {
    String jobUUID = ToolBox.generateUUID();
    long currentTimeStamp = System.currentTimeMillis();

    SimpleDateFormat dt = new SimpleDateFormat("MM-dd-yyyy HH:mm");
    // For example, "North" becomes "North " followed by the time in MM-dd-yyyy HH:mm form. The
    // empty check below tests the raw input, not this combined string.
    String listName = dispatchListName + " " + dt.format(new Date(currentTimeStamp));

    if (dispatchListName.length() > 0) {
      if (myDbHelper.isTableValueUnique("JOB", "JOB_NAME", listName)) {
        int dispatchCount = 0;
        for (int i = 0; i < tagsInView.size(); i++) {
          IVTag t = tagsInView.get(i);
          IVDispatchTag dispatchTag= new IVDispatchTag(
              ToolBox.generateUUID(),
              currentTimeStamp,
              -1L,
              t.rfidNumber,
              t.name,
              currentTimeStamp,
              0L,
              IVDispatchTag.STATUS_DISPATCHED,
              listName,
              jobUUID);

          if (activeEmployee != null) {
            dispatchTag.employeeName = activeEmployee.employeeName;
            dispatchTag.employeeUUID = activeEmployee.cloudUUID;
          }

          myDbHelper.dispatchds.insertDispatchTag(dispatchTag);
          ++dispatchCount;
        }

        waitingOnConfirm = false;

        BasicDialogBuilder.showBasicAlertDialog(this,
            "Job Dispatch",
            "Dispatched: " + dispatchCount + " tags to list: " + listName,
            true);

        // The OK result is set after the success dialog is shown, in the reverse order from
        // dispatchPreDispatchJob; both set it only after all records are written.
        setResult(RESULT_OK);
      } else {
        showAskForListNameDialog("List name taken.");
      }
    } else {
      showAskForListNameDialog("Please enter a dispatch list name.");
    }
  }

  /**
   * Shows a text-entry dialog whose confirm button hands the typed name to dispatchTags. Because
   * dispatchTags can call back here, a bad name leads to this dialog being shown again with the
   * new message.
   */
  private void showAskForListNameDialog(String message) {

    LayoutInflater layoutInflaterAndroid = getLayoutInflater();
    View textEntryView = layoutInflaterAndroid.inflate(R.layout.dialog_text_entry, null);

    final EditText nameText = (EditText) textEntryView.findViewById(R.id.name);

    TextView messageTextView = (TextView) textEntryView.findViewById(R.id.message);
    messageTextView.setText(message);

    SweetAlertDialog textEntryDialog = new SweetAlertDialog(this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
        .setTitleText("Input Dispatch List Name")
        .setCustomImage(R.drawable.invisiicon72)
        .setConfirmText("Ok!")
        .setCancelText("Cancel")
        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
          @Override
          public void onClick(SweetAlertDialog sweetAlertDialog) {
            final String nameString = nameText.getText().toString();
            dispatchTags(nameString);
            sweetAlertDialog.dismissWithAnimation();
          }
        }).setCancelButton("Cancel", new SweetAlertDialog.OnSweetClickListener() {
          @Override
          public void onClick(SweetAlertDialog sDialog) {
            sDialog.dismissWithAnimation();
          }
        }).setCustomView(textEntryView);

    // Not cancelable, so back or an outside touch cannot dismiss it; only the two buttons close
    // it.
    textEntryDialog.setCancelable(false);
    textEntryDialog.show();

  }

  /**
   * Warns that already-dispatched tags were seen. Confirming takes the same path as a normal
   * dispatch, by list name or by pre-dispatch job, and the extra tags are not written.
   */
  private void showExtraDispatchTagsConfirmDialog() {

    LayoutInflater layoutInflaterAndroid = getLayoutInflater();
    View textEntryView = layoutInflaterAndroid.inflate(R.layout.dialog_text, null);

    TextView messageText = (TextView) textEntryView.findViewById(R.id.message);
    messageText.setText("Invisi-Tag has detected tags that have already been dispatched/checked out. Press the information button for a list of tags. \n If you wish to continue with dispatching press ok. \n Otherwise go back to job pickup and check in those tags.");

    SweetAlertDialog textEntryDialog = new SweetAlertDialog(this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
        .setTitleText("Dispatched Tags Detected")
        .setCustomImage(R.drawable.invisiicon72)
        .setConfirmText("Ok!")
        .setCancelText("Cancel")
        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
          @Override
          public void onClick(SweetAlertDialog sweetAlertDialog) {
            if (ivtPreDispatchJob == null) {
              showAskForListNameDialog("Input a job name to dispatch.");
            } else {
              dispatchPreDispatchJob();
            }
            sweetAlertDialog.dismissWithAnimation();
          }
        }).setCancelButton("Cancel", new SweetAlertDialog.OnSweetClickListener() {
          @Override
          public void onClick(SweetAlertDialog sDialog) {
            sDialog.dismissWithAnimation();
          }
        }).setCustomView(textEntryView);

    textEntryDialog.setCancelable(false);
    textEntryDialog.show();


  }

  /**
   * Handles one RFID reading. A tag already listed is ignored, and a number unknown to the
   * database is ignored. A tag with an active dispatch record goes to dispatchExtraGroup, and a
   * tag in an open dispatch-type job goes to alreadyDispatchedTags. Any other tag is added to the
   * list and the count is refreshed.
   */
  @Override
  public void handleRFIDMessage(String rfid, int rssi) {

    if (!waitingOnConfirm) {
      detectedTagRow = -1;

      // The loop does not break, so with duplicate RFID numbers the last matching index wins; only
      // -1 versus not -1 matters below.
      for(int i = 0; i < tagsInView.size(); ++i){
        IVTag _t = tagsInView.get(i);

        if(_t.rfidNumber.equalsIgnoreCase(rfid)){
          detectedTagRow = i;
        }
      }

      if(detectedTagRow == -1) {
        IVTag tag = myDbHelper.tagsd.queryForTagByRFID(rfid);

        if(tag != null){
          IVDispatchTag activeDispatch = myDbHelper.dispatchds.isTagCurrentlyDispatched(tag.rfidNumber);
          if(activeDispatch == null){
            ArrayList<IVTagInJob> tijs = myDbHelper.tijsd.queryForTagsInJobByRFID(rfid);

            if (tijs.size() != 0) {
              boolean alreadyAddedToList = false;
              for(IVTagInJob tij : tijs){
                // A job entry whose end date is before its start date, in a job of dispatch type,
                // is treated as still dispatched. The first such entry decides the group and the
                // loop stops there.
                if(tij.endDate < tij.startDate) {
                  if(tij.getJobObject(myDbHelper).jobType == IVJob.JOB_TYPE_DISPATCH) {
                    addTIJToAlreadyDispatchedTags(tij);
                    alreadyAddedToList = true;
                    break;
                  }
                }
              }

              if(!alreadyAddedToList) {
                tagsInView.add(tag);
                adapter.notifyDataSetChanged();
                updateItemCountViewText();
              }
            } else {
              tagsInView.add(tag);
              adapter.notifyDataSetChanged();
              updateItemCountViewText();
            }
          } else {
            addDispatchTagToAlreadyDispatchedTags(activeDispatch);
          }
        }
      }
    }
  }

  @Override
  public void deviceConnected() {
    showConnectionSuccessfullDialog();
  }

  /**
   * Adds the entry's tag to the group titled with the entry's job name, creating that group if
   * none matches. After the loop, alreadyAddedToList means "a matching group was found", whether
   * or not the tag was new to it. For example, scanning tag A of job "Site 1" twice leaves one
   * group "Site 1" holding A once.
   */
  private void addTIJToAlreadyDispatchedTags(IVTagInJob tij){
     boolean alreadyAddedToList = false;

    for(int j = 0; j < alreadyDispatchedTags.size(); ++j){
      ExtraDispatchGroup d = alreadyDispatchedTags.get(j);
        if(d.title.equals(tij.getJobObject(myDbHelper).jobName)){
          for(int i = 0; i < d.extraTagsScanned.size(); ++i){
            IVTag t = d.extraTagsScanned.get(i);
            if(tij.getTagObject(myDbHelper).rfidNumber.equals(t.rfidNumber)){
              alreadyAddedToList = true;
              break;
            }
          }
          if(!alreadyAddedToList) {
            d.extraTagsScanned.add(tij.getTagObject(myDbHelper));
            updateItemCountViewText();
          }
          // Set even when the tag was a duplicate, so the code below does not create a second
          // group with the same title.
          alreadyAddedToList = true;
          break;
        }
      }

    if(!alreadyAddedToList){
      ExtraDispatchGroup d = new ExtraDispatchGroup(tij.getJobObject(myDbHelper).jobName);
      d.extraTagsScanned.add(tij.getTagObject(myDbHelper));
      alreadyDispatchedTags.add(d);
      updateItemCountViewText();
    }
  }

  /**
   * Adds the tag from an active dispatch record to dispatchExtraGroup unless a tag with the same
   * RFID number is already there.
   */
  private void addDispatchTagToAlreadyDispatchedTags(IVDispatchTag dt){
    boolean alreadyAddedToList = false;

    for(int i = 0; i < dispatchExtraGroup.extraTagsScanned.size(); ++i){
      IVTag t = dispatchExtraGroup.extraTagsScanned.get(i);
      if(dt.rfidNumber.equals(t.rfidNumber)){
        alreadyAddedToList = true;
        break;
      }
    }

    if(!alreadyAddedToList){
      // Only the RFID number and name come from the dispatch record; the other constructor values
      // are fixed placeholders, since no stored tag row is read here.
      IVTag t = new IVTag(-1L, dt.rfidNumber, dt.tagName, "", 0L);
      dispatchExtraGroup.extraTagsScanned.add(t);
      updateItemCountViewText();
    }

  }


  @Override
  public void onCreate(Bundle savedInstanceState) {

    // Window features must be requested before content is added, so this comes before
    // super.onCreate and setContentView.
    getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

    super.onCreate(savedInstanceState);

    Intent returnIntent = new Intent();
    // A canceled result is set first, so leaving without dispatching reports cancellation; both
    // dispatch paths replace it with RESULT_OK.
    setResult(JobAllocationActivity.RESULT_CANCELED, returnIntent);

    gs = (GlobalState) getApplication();
    myDbHelper = gs.getDbHelper();
    // An "_id" extra selects a pre-dispatch job row. Without it, ivtPreDispatchJob stays null and
    // dispatch asks for a list name instead.
    long passedId = getIntent().getLongExtra("_id", -1L);

    if (passedId != -1L) {
      ivtPreDispatchJob = myDbHelper.pdjsd.queryForJob(passedId);
    }

    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    setContentView(R.layout.job_dispatch);

    setupReadRangeBar();

    tagsInView = new ArrayList<IVTag>();
    alreadyDispatchedTags = new ArrayList<ExtraDispatchGroup>();
    dispatchExtraGroup = new ExtraDispatchGroup("Dispatched");
    dispatchExtraGroup.listViewColor = Color.YELLOW;

    // The adapter holds a reference to tagsInView itself, so it must be created after the list and
    // sees every later add.
    adapter = new NameDescriptionRowAdapter(getLayoutInflater(), this, R.id.desView, tagsInView, readerType);
    listView = (ListView) findViewById(R.id.tagDispatchList);
    listView.setAdapter(adapter);

    textViewAlreadyDispatchedTags = (TextView) findViewById(R.id.textViewAlreadyDispatchedTags);
    textViewDetectedVsEstimate = (TextView) findViewById(R.id.textViewDetectedVsEstimate);
    buttonViewAlreadyDispatchedTags = (ImageButton) findViewById(R.id.buttonViewAlreadyDispatchedTags);
    buttonViewAlreadyDispatchedTags.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showExtraTagsDialog();
      }
    });
    // Disabled until updateItemCountViewText finds at least one already-dispatched tag.
    buttonViewAlreadyDispatchedTags.setEnabled(false);

    EditText editTextEstimate = (EditText) findViewById(R.id.estimate);
    editTextEstimate.addTextChangedListener(this);

    setupActiveEmployee();

    Button buttonBarcode = (Button)  findViewById(R.id.buttonBarcode);

    if(readerType == ReaderType.BARCODE){
      buttonBarcode.setEnabled(true);
      buttonBarcode.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The scanner screen gets the current listed count and the estimate as its starting
          // numbers, so its display matches this screen.
          Intent i = new Intent(JobDispatchActivity.this, BarcodeDM77ScannerActivity.class);
          i.putExtra("StartingNumber1", tagsInView.size());
          i.putExtra("StartingNumber2", estimate);
          i.putExtra("ScanScreen", BarcodeScanScreenType.BARCODE_SCAN_SCREEN_TYPE_DISPATCH.ordinal());
          startActivity(i);
        }
      });
    } else {
      buttonBarcode.setEnabled(false);
    }

    // Registers this activity to receive barcodeRead calls from the global state. onDestroy clears
    // the registration, so reads are not routed to a destroyed activity.
    gs.setCurrentBarcodeListener(this);

    updateItemCountViewText();

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    gs.setCurrentBarcodeListener(null);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.dispatch_menu, menu);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      case R.id.buttonDispatch:
        // Dispatch proceeds only when at least one tag is listed and the count equals the
        // estimate. For example, 3 tags with estimate 5, or 2 tags with no estimate, both give
        // "Did not find estimated equipment."
        if (tagsInView.size() == 0) {
          showEquipmentScanDialog("Scan at least one equipment.");
        } else if (estimate == tagsInView.size()) {
          // Already-dispatched tags require an explicit confirmation before dispatch continues.
          if(getAlreadyDispatchedTagsSum() > 0){
            showExtraDispatchTagsConfirmDialog();
          } else {
          if (ivtPreDispatchJob == null) {
            showAskForListNameDialog("Input a job name and dispatch.");
          } else {
              dispatchPreDispatchJob(); // using predispatch job
            }
          }
        } else {
          showEquipmentScanDialog("Did not find estimated equipment.");
        }
        return true;
      case android.R.id.home:
        // Leaving with listed tags shows a warning first instead of discarding them silently.
        if(tagsInView.size() > 0){
          LeaveDialogHelper.showLeaveNotification(JobDispatchActivity.this);
        } else {
          JobDispatchActivity.this.finish();
        }
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  private void showEquipmentScanDialog(String message) {
    SweetAlertDialog sd = new SweetAlertDialog(this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
        .setCustomImage(R.drawable.invisiicon72)
        .setTitleText(message)
        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
          @Override
          public void onClick(SweetAlertDialog sDialog) {
            sDialog.dismissWithAnimation();
          }
        });
    sd.show();
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {

  }

  /**
   * Re-parses the estimate on every edit. Empty or non-numeric text resets it to 0. A negative
   * number is stored as it is.
   */
  @Override
  public void afterTextChanged(Editable s) {
    String e = s.toString();

    try {
      estimate = Integer.parseInt(e);
      updateItemCountViewText();
    } catch (Exception e2) {
      estimate = 0;
      updateItemCountViewText();
    }

  }

  /**
   * Refreshes the count label and the already-dispatched indicator. Examples: estimate 0 with 0
   * tags shows "0" on gray; estimate 3 with 3 tags shows "3/3" on green; estimate 3 with 2 tags
   * shows "2/3" on red; estimate 0 with 2 tags shows "2" on red. A negative estimate matches
   * neither branch, so the text keeps its previous value.
   */
  public void updateItemCountViewText() {
    if ((estimate == 0)) {
      String countText = "" + tagsInView.size();
      textViewDetectedVsEstimate.setText(countText);
    } else if (estimate > 0) {
      String countText = tagsInView.size() + "/" + estimate;
      textViewDetectedVsEstimate.setText(countText);
    }

    if (tagsInView.size() == estimate) {
      if (tagsInView.size() != 0) {
        textViewDetectedVsEstimate.setBackgroundColor(Color.GREEN);
      } else {
        textViewDetectedVsEstimate.setBackgroundColor(getResources().getColor(R.color.darker_gray));
      }
    } else {
      textViewDetectedVsEstimate.setBackgroundColor(Color.RED);
    }

    if(getAlreadyDispatchedTagsSum() > 0){
      Drawable dd = buttonViewAlreadyDispatchedTags.getDrawable();
      // mutate gives this button its own drawable state, so the color filter does not tint other
      // users of the same drawable resource.
      dd = dd.mutate();
      dd.setColorFilter(getResources().getColor(android.R.color.holo_red_dark), PorterDuff.Mode.SRC_IN);
      buttonViewAlreadyDispatchedTags.setEnabled(true);
      buttonViewAlreadyDispatchedTags.setImageDrawable(dd);
      textViewAlreadyDispatchedTags.setBackgroundColor(Color.YELLOW);
      textViewAlreadyDispatchedTags.setText("" + getAlreadyDispatchedTagsSum());
    } else {
      Drawable dd = buttonViewAlreadyDispatchedTags.getDrawable();
      dd = dd.mutate();
      dd.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
      buttonViewAlreadyDispatchedTags.setEnabled(false);
      buttonViewAlreadyDispatchedTags.setImageDrawable(dd);
      textViewAlreadyDispatchedTags.setBackgroundColor(ResourcesCompat.getColor(getResources(), android.R.color.darker_gray, null));
      textViewAlreadyDispatchedTags.setText("" + getAlreadyDispatchedTagsSum());
    }

  }

  /**
   * Counts all extra tags: the sum of every job group's size plus dispatchExtraGroup's size. For
   * example, groups of 1 and 3 plus 2 active dispatches give 6.
   */
  public int getAlreadyDispatchedTagsSum(){
    int count = 0;
    for(int i = 0; i < alreadyDispatchedTags.size(); ++i){
      ExtraDispatchGroup dg = alreadyDispatchedTags.get(i);
      count += dg.extraTagsScanned.size();
    }
    count += dispatchExtraGroup.extraTagsScanned.size();
    return count;
  }

  /**
   * Shows the extra tags in an expandable list, with a header of "job-group tags / active-dispatch
   * tags". For example, groups of 1 and 3 with 2 active dispatches show "4 / 2".
   */
  public void showExtraTagsDialog(){
    LayoutInflater inflater = this.getLayoutInflater();

    View dialogView = inflater.inflate(R.layout.dialog_extra_dispatch_tags, null);

    TextView inViewTextView = (TextView) dialogView.findViewById(R.id.textViewInViewDispatched);
    String num = dispatchExtraGroup.extraTagsScanned.size()+"";
    int tagNum = 0;

    for(int i = 0; i < alreadyDispatchedTags.size(); ++i){
      ExtraDispatchGroup dg = alreadyDispatchedTags.get(i);
      tagNum += dg.extraTagsScanned.size();
    }
    num = tagNum + " / " + num;

    // Sorts the groups in place using ExtraDispatchGroup's own ordering, so the stored list order
    // changes too.
    Collections.sort(alreadyDispatchedTags);
    inViewTextView.setText(num);

    ExpandableListView listViewAlready = (ExpandableListView) dialogView.findViewById(R.id.listViewDispatch);

    ExtraDispatchTagsExpandableListAdapter adapter = new ExtraDispatchTagsExpandableListAdapter(alreadyDispatchedTags, dispatchExtraGroup, getLayoutInflater());
    adapter.setChildTextSize(14f);
    adapter.setGroupTextSize(18f);

    listViewAlready.setAdapter(adapter);

    // Expands one more group than alreadyDispatchedTags holds, to cover dispatchExtraGroup, which
    // is passed to the adapter beside the list.
    for(int i = 0; i < alreadyDispatchedTags.size() + 1; ++i){
      listViewAlready.expandGroup(i);
    }

    ExpandableListViewAlertDialog expandableListViewAlertDialog =
        new ExpandableListViewAlertDialog(
            this,
            dialogView,
            "OK!",
            null,
            listViewAlready,
            null,
            null,
            "Already Dispatched Tags",
            null);

    expandableListViewAlertDialog.show();

  }

  /**
   * Barcode version of handleRFIDMessage. The tag is found by barcode, then checked by its RFID
   * number. It returns a message with the current count and estimate for the scanner screen, and
   * plays the scan sound in every case except one. When the barcode matches a tag already listed,
   * it returns null with no sound. It is not gated by waitingOnConfirm.
   */
  @Override
  public BarcodeScanResult barcodeRead(String barcodeData) {
    detectedTagRow = -1;
    boolean alreadyAddedToList;

    for(int i = 0; i < tagsInView.size(); ++i){
      IVTag _t = tagsInView.get(i);

      if(_t.barcode.equalsIgnoreCase(barcodeData)){
        detectedTagRow = i;
      }
    }

    BarcodeScanResult barcodeScanResult = null;
    if(detectedTagRow == -1) {
      IVTag tag = myDbHelper.tagsd.queryForTagByBarcode(barcodeData);

      if(tag != null){
        IVDispatchTag activeDispatch = myDbHelper.dispatchds.isTagCurrentlyDispatched(tag.rfidNumber);
        if(activeDispatch == null){
          ArrayList<IVTagInJob> tijs = myDbHelper.tijsd.queryForTagsInJobByRFID(tag.rfidNumber);

          if (tijs.size() != 0) {
            alreadyAddedToList = false;
            for(IVTagInJob tij : tijs){
              // Same open-entry rule as the RFID path: end before start, in a dispatch-type job,
              // marks the tag as already dispatched.
              if(tij.endDate < tij.startDate) {
                if(tij.getJobObject(myDbHelper).jobType == IVJob.JOB_TYPE_DISPATCH) {
                  alreadyAddedToList = true;
                  BarcodeFunctionHelper.playBarcodeScannedSound(this);
                  addTIJToAlreadyDispatchedTags(tij);
                  String message = "Already dispatched tag: " + tag.name + "\nBarcode Scanned: " + tag.barcode;
                  barcodeScanResult = new BarcodeScanResult(message, tagsInView.size(), estimate);
                  break;
                }
              }
            }

            if(!alreadyAddedToList) {
              tagsInView.add(tag);
              adapter.notifyDataSetChanged();
              updateItemCountViewText();
              String message = "Tag Scanned: " + tag.name + "\nBarcode Scanned: " + tag.barcode;
              barcodeScanResult = new BarcodeScanResult(message, tagsInView.size(), estimate);
              BarcodeFunctionHelper.playBarcodeScannedSound(this);
            }
          } else {
            tagsInView.add(tag);
            adapter.notifyDataSetChanged();
            updateItemCountViewText();
            String message = "Tag Scanned: " + tag.name + "\nBarcode Scanned: " + tag.barcode;
            barcodeScanResult = new BarcodeScanResult(message, tagsInView.size(), estimate);
            BarcodeFunctionHelper.playBarcodeScannedSound(this);
          }
        } else {
          addDispatchTagToAlreadyDispatchedTags(activeDispatch);
          String message = "Already dispatched tag: " + tag.name + "\nBarcode Scanned: " + tag.barcode;
          barcodeScanResult = new BarcodeScanResult(message, tagsInView.size(), estimate);
          BarcodeFunctionHelper.playBarcodeScannedSound(this);
        }
      } else {
        // A barcode with no tag row is reported but not added anywhere.
        String message = "Unassigned barcode: " + barcodeData;
        barcodeScanResult = new BarcodeScanResult(message, tagsInView.size(), estimate);
        BarcodeFunctionHelper.playBarcodeScannedSound(this);
      }
    }

    return barcodeScanResult;
  }

  /**
   * Mirrors the toolbar home button, warning before leaving when tags are listed.
   */
  @Override
  public void onBackPressed() {
    if(tagsInView.size() > 0){
      LeaveDialogHelper.showLeaveNotification(JobDispatchActivity.this);
    } else {
      super.onBackPressed();
    }
  }
}
