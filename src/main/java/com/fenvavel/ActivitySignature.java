/*
 * Shows a signature pad either read-only, for a signature whose file names arrive as intent
 * extras, or ready to capture a new one. In capture mode a name dialog sets the signer, and Save
 * writes the drawing as a PNG in a folder on external storage. It then uploads the PNG to Firebase
 * Storage under the same file name. Only a successful upload passes a SignatureResult to the
 * listener kept in GlobalState and finishes with RESULT_OK; a failure just shows a toast, so the
 * user can press Save again.
 */
package com.fenvavel;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.fenvavel.ui.SignatureListener;
import com.fenvavel.ui.SignatureResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class ActivitySignature extends Activity {

    private SignaturePad mSignaturePad;
    private Button mClearButton;
    private Button mSaveButton;
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private StorageReference mStorageRef;
    private String localFileName;
    private String remoteFileName;
    private boolean isAllocation;
    private GlobalState gs;
    public static final String JOB_UUID = "JOB_UUID";
    public static final String IS_ALLOCATION = "IS_ALLOCATION";
    private TextView textViewNameDate;

    /**
     * Stays null until the name dialog is confirmed, or comes from the intent for an existing
     * signature.
     */
    private String signerName; //signers name
    private long signatureTime; //signature time in epoch milliseconds


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The permission request is asynchronous, so setup carries on; a denial only produces a
        // toast in onRequestPermissionsResult.
        verifyStoragePermissions(this);

        setContentView(R.layout.activity_signature);

        FirebaseApp.initializeApp(this);

        gs = (GlobalState) getApplication();

        mStorageRef = FirebaseStorage.getInstance().getReference();

        // First check if we were given an existing signature file
        localFileName  = this.getIntent().getStringExtra("localFileName");
        remoteFileName  = this.getIntent().getStringExtra("remoteFileName");
        // Defaults to 0, the epoch start, when the caller sends no time.
        signatureTime = this.getIntent().getLongExtra("signatureTime", 0);
        signerName = this.getIntent().getStringExtra("signerName");
        // Defaults to true when the extra is missing, and is passed back unchanged in the
        // SignatureResult.
        isAllocation  = this.getIntent().getBooleanExtra(IS_ALLOCATION, true);

        mSignaturePad = (SignaturePad) findViewById(R.id.signature_pad);
        mClearButton = (Button) findViewById(R.id.clear_button);
        mSaveButton = (Button) findViewById(R.id.save_button);
        textViewNameDate = (TextView) findViewById(R.id.textViewNameDate);

        // Either file name switches to read-only mode, but only localFileName is used to load the
        // image, so a remote name alone shows the missing-signature text.
        boolean hasSignature = localFileName != null || remoteFileName != null;

        if(hasSignature){

            mSignaturePad.setEnabled(false);

            Bitmap b = loadBitmapFromLocalFiles();
            if(b != null){
                mSignaturePad.setSignatureBitmap(b);
            }else{
                TextView t = (TextView)findViewById(R.id.textViewMissingSignature);
                t.setVisibility(View.VISIBLE);
            }

            updateNameDateTextView();

        }else {

            // Records the time the screen opened for capture, not the moment Save is pressed.
            signatureTime = System.currentTimeMillis();
            mSignaturePad.setEnabled(true);

            mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
                @Override
                public void onStartSigning() {

                }

                @Override
                public void onSigned() {
                    // Save and Clear follow the pad: they are enabled once a stroke is finished
                    // and disabled again when the pad is cleared.
                    mSaveButton.setEnabled(true);
                    mClearButton.setEnabled(true);
                }

                @Override
                public void onClear() {
                    mSaveButton.setEnabled(false);
                    mClearButton.setEnabled(false);
                }
            });

            mClearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSignaturePad.clear();
                }
            });

            mSaveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Bitmap signatureBitmap = mSignaturePad.getSignatureBitmap();

                    try {

                        // A random UUID name avoids collisions between signatures, and the same
                        // name is reused for the local file and the remote object.
                        File f = getSignatureStorageDir(UUID.randomUUID() + ".png");

                        saveBitmapToPNG(signatureBitmap, f);

                        // Set before the upload so the success callback can put both names into
                        // the SignatureResult.
                        localFileName = f.getName();
                        remoteFileName = f.getName();

                        uploadToGoogleCloud(f);

                    } catch (IOException e) {
                        // On a write failure nothing is uploaded and no message is shown; the
                        // screen stays open with the drawing.
                        e.printStackTrace();
                    }
                }
            });

            // Cancelling this dialog finishes the activity, so a new signature can't be captured
            // without answering it.
            showAskForNameDialog("Input Signer's Name.");

        }


    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        // Only denial is reported; a grant needs no action because later writes just succeed.
        if (requestCode == REQUEST_EXTERNAL_STORAGE) {
            if(!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)){
                Toast.makeText(this, "Cannot write images to external storage", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void updateNameDateTextView(){
        // Formats the time as month-day-year with 24-hour hours and minutes, in the device's
        // default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm");
        // Nothing is shown until a signer name exists, for example before the name dialog is
        // confirmed.
        if(signerName != null){
            String dateSigned = dateFormat.format(new Date(signatureTime));
            textViewNameDate.setText(signerName + " - " + dateSigned);
        }
    }

    /**
     * Creates the signature folder if needed (the mkdirs result is not checked) and returns the
     * path for the given name inside it; the file itself is not created here.
     */
    public File getSignatureStorageDir(String signatureName) {

        // Make sure the signature directory on external storage exists
        File file = new File(Environment.getExternalStorageDirectory() + "/invistagsignature/");
        file.mkdirs();
        file = new File(Environment.getExternalStorageDirectory() + "/invistagsignature/" + signatureName);
        return file;
    }

    private Bitmap loadBitmapFromLocalFiles() {

        Bitmap bitmap = null;

        if(this.localFileName != null) {

            File f1 = getSignatureStorageDir(this.localFileName);

            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // ARGB_8888 keeps the alpha channel, so the transparent background of the saved PNG
            // survives. decodeFile returns null for a missing or unreadable file, which makes the
            // caller show the missing-signature text.
            bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeFile(f1.getPath(), bmOptions);
        }

        return bitmap;
    }

    public void saveBitmapToPNG(Bitmap bitmap, File file) throws IOException {
        // Draws the pad bitmap onto a fresh ARGB_8888 bitmap of the same size that was cleared to
        // transparent, so the PNG has no opaque background.
        Bitmap outBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outBitmap);
        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawBitmap(bitmap, 0f, 0f, null);
        OutputStream stream = new FileOutputStream(file);
        // PNG is lossless, so the quality argument of 80 has no effect.
        outBitmap.compress(Bitmap.CompressFormat.PNG, 80, stream);
        stream.close();
    }


    /**
     * Checks if the app has permission to write to device storage
     * If the app does not has permission then the user will be prompted to grant permissions
     *
     * @param activity
     */
    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permissionWrite = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionWrite != PackageManager.PERMISSION_GRANTED ) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    public void uploadToGoogleCloud(File file){
        // Each upload takes a fresh root reference, and naming the child by file name places the
        // object at the bucket root.
        mStorageRef = FirebaseStorage.getInstance().getReference();
        Uri fileUri = Uri.fromFile(file);
        StorageReference uploadSigRef = mStorageRef.child(file.getName());
        final UploadTask uploadTask = uploadSigRef.putFile(fileUri);

        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                Toast.makeText(ActivitySignature.this, "Signature Saved", Toast.LENGTH_LONG ).show();

                // The listener is optional; with none registered the activity still sets RESULT_OK
                // and finishes.
                SignatureListener onSignatureListener = gs.getCurrentSignatureListener();
                if(onSignatureListener != null){
                     onSignatureListener.signatureCompleted(new SignatureResult(signerName, localFileName, remoteFileName, isAllocation, signatureTime));
                }

                setResult(Activity.RESULT_OK);
                finish();

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                // Handle unsuccessful uploads
                exception.printStackTrace();
                // The activity stays open with the drawing intact so Save can be pressed again,
                // which writes a new file under a new UUID.
                Toast.makeText(ActivitySignature.this, "Error saving signature, please try again.", Toast.LENGTH_LONG ).show();
            }
        });

    }

    /**
     * The confirm button stores the entered text as the signer name, which may be empty, and
     * refreshes the name-date line. The cancel button finishes the activity without saving.
     * setCancelable(false) blocks back-press dismissal, so one of the two buttons must be chosen.
     */
    private void showAskForNameDialog(String question) {

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_text_entry, null);
        final EditText nameText = (EditText) dialogView.findViewById(R.id.name);
        TextView message = (TextView) dialogView.findViewById(R.id.message);
        message.setText(question);

        SweetAlertDialog dialog = new SweetAlertDialog(this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                .setTitleText("Input Signer Name")
                .setCustomImage(R.drawable.invisiicon72)
                .setConfirmText("Ok!")
                .setCancelText("Cancel")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        signerName = nameText.getText().toString();
                        updateNameDateTextView();
                        sDialog.dismissWithAnimation();
                    }
                }).setCancelButton("Cancel", new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                      finish();
                    }
                }).setCustomView(dialogView);
        dialog.setCancelable(false);
        dialog.show();
    }
}
