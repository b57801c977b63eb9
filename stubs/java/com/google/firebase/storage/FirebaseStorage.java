/*
 * Stand-in for Firebase Storage (cloud file storage, not served here): the bucket is a local
 * folder, named by the system property "fenvavel.storage.dir" (default: "fenvavel-storage" in
 * java.io.tmpdir). An object's path under the bucket is its file's path under the folder.
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    public static final String DIRECTORY_PROPERTY = "fenvavel.storage.dir";

    private final File mDirectory;

    private FirebaseStorage(File directory) {
        mDirectory = directory;
    }

    /** The bucket in the folder the setting names now. */
    public static FirebaseStorage getInstance() {
        String directory = System.getProperty(DIRECTORY_PROPERTY);
        if (directory == null || directory.isEmpty()) {
            directory = new File(System.getProperty("java.io.tmpdir"), "fenvavel-storage").getPath();
        }
        return new FirebaseStorage(new File(directory));
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    File getDirectory() {
        return mDirectory;
    }
}
