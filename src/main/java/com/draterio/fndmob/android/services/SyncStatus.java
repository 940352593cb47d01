/*
 * Declares the integer codes a sync run reports and the callback interface that receives them. The
 * codes are listed out of numeric order, but together they cover 0 through 22, each exactly once.
 */
package com.draterio.fndmob.android.services;

import android.support.annotation.IntDef;
import android.support.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface SyncStatus {

    @IntDef({STATUS_IDLE, STATUS_STARTED, STATUS_FINISHED, STATUS_DOWNLOADING, STATUS_UPLOADING, STATUS_NOTHING_TO_UPLOAD,
            STATUS_RECEIVED, STATUS_WAITING, STATUS_NO_SESSION, STATUS_OFFLINE, STATUS_UNAUTHORIZED, STATUS_SENT,
            STATUS_ERROR, STATUS_RECEIVED_INIT_START, STATUS_RECEIVED_INIT_END, STATUS_RECEIVED_INIT_FAILED,
            STATUS_RECEIVED_INIT_REQUIRED, STATUS_SENDING_INIT_REQUEST, STATUS_RECEIVED_INIT_DATA, STATUS_RECEIVED_PRIMARY_KEY_UPDATE,
            STATUS_NOT_ACTIVATED, STATUS_DISABLED, STATUS_INFORMATION})
    @Retention(RetentionPolicy.SOURCE)
    @interface Status {}

    int STATUS_IDLE = 0;
    int STATUS_STARTED = 1;
    int STATUS_FINISHED = 2;
    int STATUS_DOWNLOADING = 3;
    int STATUS_UPLOADING = 4;
    int STATUS_NOTHING_TO_UPLOAD = 5;
    int STATUS_RECEIVED = 7;
    int STATUS_WAITING = 6;
    int STATUS_NO_SESSION = 11;
    int STATUS_OFFLINE = 9;
    int STATUS_UNAUTHORIZED = 10;
    int STATUS_SENT = 17;
    int STATUS_ERROR = 8;
    int STATUS_RECEIVED_INIT_START = 12;
    int STATUS_RECEIVED_INIT_END = 13;
    int STATUS_RECEIVED_INIT_FAILED = 14;
    int STATUS_RECEIVED_INIT_REQUIRED = 15;
    int STATUS_SENDING_INIT_REQUEST = 20;
    int STATUS_RECEIVED_INIT_DATA = 18;
    int STATUS_RECEIVED_PRIMARY_KEY_UPDATE = 19;
    int STATUS_NOT_ACTIVATED = 21;
    int STATUS_DISABLED = 22;
    int STATUS_INFORMATION = 16;

    /**
     * What data and recordCount hold depends on the status: a table name and record count for
     * STATUS_RECEIVED, message text for STATUS_ERROR, and data may be null.
     */
    interface Listener {
        void onSyncStatus(@Status int status, @Nullable String data, int recordCount);
    }
}
