/*
 * Stand-in for Firebase Storage's StorageReference (not served here): a path in the local folder
 * that stands for the bucket. putFile copies the file there.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {

    private final FirebaseStorage mStorage;
    private final String mPath;

    StorageReference(FirebaseStorage storage, String path) {
        mStorage = storage;
        mPath = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new StorageReference(mStorage, mPath.isEmpty() ? child : mPath + "/" + child);
    }

    /** Upload a file:// URI's file to this path. */
    public UploadTask putFile(Uri uri) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<UploadTask.TaskSnapshot>();
        if (mPath.isEmpty()) {
            source.setException(new IllegalArgumentException("Cannot upload to the bucket's root"));
        } else if (!"file".equals(uri.getScheme()) || uri.getPath() == null) {
            // Only file URIs are taken here, unlike Firebase, whose putFile also reads content
            // URIs through the content resolver.
            source.setException(new IllegalArgumentException("Only file URIs can be uploaded: " + uri));
        } else {
            File target = new File(mStorage.getDirectory(), mPath);
            try {
                File parent = target.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Cannot create " + parent);
                }
                // The copy runs on the calling thread, so the task is already finished when
                // returned, unlike Firebase, which uploads in the background.
                Files.copy(new File(uri.getPath()).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                source.setResult(new UploadTask.TaskSnapshot(this));
            } catch (IOException e) {
                source.setException(e);
            }
        }
        return new UploadTask(source.getTask());
    }
}
