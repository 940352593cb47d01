package com.draterio.fndmob.android.system;

/**
 * Implementations should not assume which thread calls onSyncCompleted.
 */
public interface IfsSyncResultCallback {
   /**
    * Execute when the sync is done and the IfsSyncResult is present.
    * This callback might be asynchronous. No assumptions should be
    * made.
    */
   public void onSyncCompleted(IfsSyncResult result);
}
