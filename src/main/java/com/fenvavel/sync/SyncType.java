/*
 * Kinds of sync handed to RDSDatabaseSyncer; SyncWorker always uses NOTIFICATION.
 */
package com.fenvavel.sync;

public enum SyncType {
    NORMAL,
    BACKGROUND,
    NOTIFICATION;
}
