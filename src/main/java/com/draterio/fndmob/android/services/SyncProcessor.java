/*
 * Runs a device's two-way sync with the server session: queued outgoing messages are uploaded
 * first, then incoming messages are fetched in batches and each is applied in its own database
 * transaction with a receipt. Every outcome is reported as a numeric status code through setStatus
 * to an optional listener. The volatile proceed flag is shared by the sync loop, the
 * initialization thread and stopSync, so any of them can end the loop. startInitialization posts
 * an initialization request on a background thread while the calling thread polls for the
 * resulting messages. startSync refreshes the chunk size and then uploads and downloads without
 * waiting. Receipts for applied messages go out with the next fetch and are deleted locally once
 * the server answers.
 */
package com.draterio.fndmob.android.services;

import android.content.Context;
import android.util.Log;

import com.draterio.fndmob.android.R;
import com.draterio.fndmob.android.designer.DesignerClientProfile;
import com.draterio.fndmob.android.system.IfsSyncResult;
import com.draterio.fndmob.android.system.IfsSyncResultCallback;
import com.draterio.fndmob.android.touchapps.services.BrokenCause;
import com.draterio.fndmob.android.touchapps.services.CloudException;
import com.draterio.fndmob.android.touchapps.services.IfsMessageHandler;
import com.draterio.fndmob.android.touchapps.services.IfsMessageIn;
import com.draterio.fndmob.android.touchapps.services.IfsMessageOut;
import com.draterio.fndmob.android.touchapps.services.IfsServices;
import com.draterio.fndmob.android.touchapps.services.OfflineException;
import com.draterio.fndmob.android.touchapps.services.UnauthorizedException;
import com.draterio.fndmob.android.touchapps.utilities.IfsHelper;
import com.dorravo.architecture.assistants.MetrixMessageAssistant;
import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.database.MobileApplication;
import com.dorravo.architecture.services.MessageHandler;
import com.dorravo.architecture.utilities.DataField;
import com.dorravo.architecture.utilities.Global;
import com.dorravo.architecture.utilities.LogManager;
import com.dorravo.architecture.utilities.SettingsHelper;
import com.dorravo.architecture.utilities.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main class for handling synchronization.
 */
final class SyncProcessor {

    private static final String TAG = SyncProcessor.class.getSimpleName();

    /**
     * Used as the kilobyte limit for both a download request and an upload batch; startSync may
     * replace it with the DATA_CHUNK_SIZE client parameter.
     */
    private static final int DEFAULT_DATA_CHUNK_SIZE = 40; // KB

    /**
     * Maximum number of messages uploaded in one request.
     */
    private static final int DEFAULT_MAX_UPLOAD_MESSAGE_COUNT = 20;

    /**
     * Error class for a CloudException.
     */
    static final int ERROR_CLASS_COMM = 1;

    /**
     * Error class for a CloudException.
     */
    static final int ERROR_CLASS_BUSINESS = 2;

    /**
     * Error class for a CloudException.
     */
    static final int ERROR_CLASS_TRANSIENT = 3;

    /**
     * May be null, in which case status changes are only stored, never delivered.
     */
    private SyncStatus.Listener listener;
    /**
     * Replaced from IfsServices.getSession() at the start of every run, so a processor built with
     * an older session uses the current sign-in.
     */
    private IfsServices session;
    /**
     * Last code passed to setStatus, readable from other threads through getStatus; 0 means idle
     * and is set both at construction and at the end of every run.
     */
    private volatile int status;
    /**
     * Loop guard shared across threads: any path that clears it ends the download loop at its next
     * check.
     */
    private volatile boolean proceed;
    /**
     * Messages downloaded in the current run; the initialization thread uses a value of zero to
     * decide whether a network failure ends the whole run.
     */
    private volatile int messageCount;
    private Context context;
    private int dataChunkSize;

    SyncProcessor(Context context, SyncStatus.Listener listener, IfsServices session) {
        this.listener = listener;
        this.session = session;
        // The application context is kept because onSyncCompleted casts it to MobileApplication.
        this.context = context.getApplicationContext();

        status = 0;

        dataChunkSize = DEFAULT_DATA_CHUNK_SIZE;
    }

    public int getStatus() {
        return status;
    }

    private void setStatus(int status) {
        this.setStatus(status, null, 0);
    }

    private void setStatus(int status, String message) {
        this.setStatus(status, message, 0);
    }

    /**
     * Every status change passes through here; the listener is called synchronously on whichever
     * thread made the change, which may be the sync thread or the initialization thread.
     */
    private void setStatus(int status, String message, int recordCount) {
        this.status = status;
        if (listener != null) {
            this.listener.onSyncStatus(status, message, recordCount);
        }
    }

    /**
     * Only clears the flag: a network call in progress or the one-second wait is not interrupted,
     * and the loop stops at its next check of proceed.
     */
    void stopSync() {
        proceed = false;
    }

    void startInitialization() {
        this.proceed = true;
        // the session of the current sign-in, which may be newer than the one the service began with
        session = IfsServices.getSession();
        // Reset before the initialization thread starts, so that thread sees zero until the
        // download loop has received messages.
        messageCount = 0;
        DesignerClientProfile.clear();
        // Marks initialization as running; the flag is cleared at the end of the private
        // startSync, whatever the outcome.
        SettingsHelper.saveInitFlag(context, true);

        // Request initialization from the server in the background.
        Thread initThread = new Thread("RequestInitializationThread") {
            @Override
            public void run() {
                try {
                    // Send message
                    setStatus(20);
                    JSONObject initParams = new JSONObject();
                    initParams.put("__device_id", SettingsHelper.getDeviceSequence(context));
                    session.postMessage("Initialization", initParams.toString());
                } catch (JSONException e) {
                    setStatus(8, e.getMessage());
                    proceed = false;
                } catch (UnauthorizedException e) {
                    setStatus(10, e.getMessage());
                    proceed = false;
                } catch (OfflineException e) {
                    setStatus(9, e.getMessage());
                    proceed = false;
                } catch (CloudException e) {
                    // A network failure after messages have already arrived is only logged,
                    // leaving the download loop running; before any message arrives it ends the
                    // run with status 8.
                    if (e.getCause() instanceof IOException) {
                        if (messageCount == 0) {
                            proceed = false;
                            setStatus(8, e.getMessage());
                        }
                        Log.e(SyncProcessor.TAG, "startInitialization(): " + e.getMessage(), e);
                    } else {
                        Log.e(SyncProcessor.TAG, "startInitialization(): " + e.getMessage(), e);
                        // handleCommsBroken reports its own more specific status and clears
                        // proceed; status 8 is used only when no broken-comms cause is found.
                        if (!handleCommsBroken(e)) {
                            setStatus(8, e.getMessage());
                        }
                        proceed = false;
                    }
                }
            }
        };

        initThread.start();
        // The download loop runs on the calling thread with no upload and with waiting switched
        // on, so it keeps polling once a second until INITENDED or INITFAILED arrives or proceed
        // is cleared.
        startSync(false, true);
    }

    /**
     * Regular sync: uploads waiting messages, then downloads until the server has nothing more,
     * without waiting for initialization messages.
     */
    void startSync() {
        messageCount = 0;

        // Refresh chunk size from the client parameters.
        try {
            Double chunkSize = MobileApplication.getParameterReader().getNumericParamValue("DATA_CHUNK_SIZE");
            // A missing value or one below 1 keeps the current size; a fractional value is
            // truncated, so 64.7 becomes 64 KB.
            if (chunkSize != null && chunkSize >= 1) {
                dataChunkSize = chunkSize.intValue();
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error updating chunk size from parameters", ex);
        }

        startSync(true, false);
    }

    /**
     * Blocks the calling thread for the whole run and always ends with status 0.
     */
    private void startSync(boolean uploadWaitingMessages, boolean waitForMessages) {
        this.proceed = true;
        session = IfsServices.getSession();

        /*
         * If the mobile session is not authenticated
         * then we cannot proceed with the sync process.
         */
        if (session == null || !session.isAuthenticated()) {
            // Status 11 means no authenticated session; none of the later steps run because each
            // checks proceed.
            this.setStatus(11);
            this.proceed = false;
        }

        // Status 10 is also used for authorization failures raised during upload and download.
        if (this.proceed && session.reAuthRequired()) {
            this.setStatus(10);
            this.proceed = false;
        }

        if (this.proceed) {
            this.setStatus(1);
        }

        if (this.proceed && uploadWaitingMessages) {
            // While the outgoing queue holds messages in error, nothing is uploaded, but the
            // download still runs.
            if (!MetrixMessageAssistant.errorMessagesExist()) {
                try {
                    this.setStatus(4);
                    // uploadMessages returns false after a comms or transient failure, which stops
                    // the run before any download; a business error returns true so the download
                    // continues.
                    this.proceed = uploadMessages();
                } catch (UnauthorizedException e) {
                    Log.e(TAG, "startSync(): " + e.getMessage(), e);
                    this.setStatus(10, e.getMessage());
                    this.proceed = false;
                } catch (OfflineException e) {
                    Log.e(TAG, "startSync(): " + e.getMessage(), e);
                    this.setStatus(9, e.getMessage());
                    this.proceed = false;
                } catch (CloudException e) {
                    Log.e(TAG, "startSync(): " + e.getMessage(), e);
                    this.setStatus(8, e.getMessage());
                    this.proceed = false;
                }
            }
        }

        // Collects the items that generateSqlStatements registers for every message in this run
        // and is handed to the completion callback at the end.
        final IfsSyncResult syncResult = new IfsSyncResult();

        // Each outer pass drains every available message and then either finishes the run or
        // sleeps and polls again.
        while (this.proceed) {
            try {
                this.setStatus(3);

                while (this.proceed) {
                    // A null result comes from a failure fetchMessages already reported and is
                    // treated the same as an empty batch.
                    ArrayList<IfsMessageIn> messages = fetchMessages();
                    if (messages != null && messages.size() > 0) {
                        messageCount += messages.size();

                        for (int i = 0; i < messages.size() && this.proceed; i++) {
                            IfsMessageIn message = messages.get(i);

                            /*
                             * The message is processed as a SQL transaction.
                             */
                            if (processMessageIn(message, syncResult)) {
                                // Registered items are kept only when the message's transaction
                                // went through; on failure they are discarded and the remaining
                                // messages of the batch are skipped because the loop checks
                                // proceed.
                                syncResult.commitRegisteredItems();
                            } else {
                                this.setStatus(8, context.getString(R.string.SyncFailedToProcessMessage, message.serverMessageId, message.label));
                                syncResult.discardRegisteredItems();
                                this.proceed = false;
                            }

                            if (message.transactionType == MetrixTransactionTypes.PRIMARY_KEY_UPDATE) {
                                this.setStatus(19);
                            }

                            if (message.transactionType == MetrixTransactionTypes.INITREQUIRED) {
                                this.setStatus(15);
                            }

                            // An INITSTARTED message switches on waiting even in a regular
                            // startSync, so an initialization started by the server keeps the loop
                            // polling.
                            if (message.transactionType == MetrixTransactionTypes.INITSTARTED) {
                                this.setStatus(12);
                                waitForMessages = true;
                            }

                            if (message.transactionType == MetrixTransactionTypes.INITDATA) {
                                this.setStatus(18);
                            }

                            // INITENDED and INITFAILED are acted on only while waiting; otherwise
                            // they are applied like any other message.
                            if (waitForMessages && message.transactionType == MetrixTransactionTypes.INITENDED) {
                                this.setStatus(13);
                                waitForMessages = false;
                            }

                            if (waitForMessages && message.transactionType == MetrixTransactionTypes.INITFAILED) {
                                try {
                                    if (message.json != null) {
                                        // The failure text comes from the initialization_ended
                                        // field; a null body or a missing field reports status 14
                                        // with no text.
                                        String text = message.json.getString("initialization_ended");
                                        setStatus(14, text);
                                    } else {
                                        setStatus(14);
                                    }
                                } catch (JSONException e) {
                                    setStatus(14);
                                }

                                this.proceed = false;
                            }
                        }
                    } else {
                        // break out and wait for a second or so before retrying
                        break;
                    }
                }

                if (this.proceed) {
                    // With no wait pending, an empty fetch means everything has been downloaded:
                    // status 2 is reported and the callback runs, which happens only on this path.
                    if (!waitForMessages) {
                        //we have downloaded all the messages from server so we exit the outer loop.
                        this.proceed = false;
                        this.setStatus(2);
                        onSyncCompleted(syncResult);
                    } else {
                        // Status 6 marks the pause between polls while initialization messages are
                        // still expected.
                        this.setStatus(6);
                        // sync process is not completed, we wait for messages
                        Thread.sleep(1000);
                    }
                }
            } catch (UnauthorizedException e) {
                Log.e(TAG, "startSync(): " + e.getMessage(), e);
                setStatus(10, e.getMessage());
                proceed = false;
            } catch (OfflineException e) {
                Log.e(TAG, "startSync(): " + e.getMessage(), e);
                setStatus(9, e.getMessage());
                proceed = false;
            } catch (CloudException e) {
                Log.e(TAG, "startSync(): " + e.getMessage(), e);
                setStatus(8, e.getMessage());
                proceed = false;
            } catch (InterruptedException e) {
                proceed = false;
            }
        }

        setStatus(0);
        // Cleared after every run, including regular syncs, not only after initialization.
        SettingsHelper.saveInitFlag(context, false);
    }

    private void onSyncCompleted(IfsSyncResult syncResult) {
        // Requires the application object to be a MobileApplication; the callback itself is
        // optional.
        MobileApplication mobileApp = (MobileApplication) context;
        IfsSyncResultCallback syncResultCallback = mobileApp.getSyncResultCallback();
        if (syncResultCallback != null) {
            syncResultCallback.onSyncCompleted(syncResult);
        }
    }

    /**
     * @return true if message is processed successfully, false otherwise
     */
    private boolean processMessageIn(IfsMessageIn message, IfsSyncResult syncResult) {
        try {
            try {
                /*
                 * Generate SQL statements from message body.
                 */
                ArrayList<String> sqlStatements = message.generateSqlStatements(syncResult);

                /*
                 * Begin SQL transaction.
                 */
                MetrixDatabaseManager.begintransaction();

                /*
                 * Execute SQL statements in message.
                 */
                if (!MetrixDatabaseManager.executeSqlArray(sqlStatements, message.hasRelatedMessage, false)) {
                    // A failed SQL batch returns false; the finally block still ends the
                    // transaction.
                    return false;
                }

                if (message.transactionType == MetrixTransactionTypes.INSERT
                        || message.transactionType == MetrixTransactionTypes.UPDATE
                        || message.transactionType == MetrixTransactionTypes.DELETE
                        || message.transactionType == MetrixTransactionTypes.OTHER) {
                    // Only data changes report status 7, with the statement count as the record
                    // count, so a message that yields three statements reports 3.
                    setStatus(7, message.label, sqlStatements.size());
                }

                /*
                 * If there is a related message in the mm_message_out table, delete the related message if there is one.
                 */
                if (message.hasRelatedMessage) {

                    // Get the fields needed to delete the transaction log entry.
                    Hashtable<String, String> messageOutFields = MetrixDatabaseManager.getFieldStringValues(
                            "mm_message_out",
                            new String[] {"table_name", "metrix_log_id", "transaction_desc", "transaction_type"},
                            "message_id=" + message.relatedMessageId);

                    MessageHandler.deleteTransLog(messageOutFields);
                    MessageHandler.deleteMessage("mm_message_out", message.relatedMessageId);
                }

                /*
                 * Create a receipt for the message.
                 * If there is a receipt failure, the transaction is not committed.
                 */
                if (!message.createReceipt()) {
                    return false;
                }

                MetrixDatabaseManager.setTransactionSuccessful();
            }
            catch (Exception ex) {
                LogManager.getInstance().error(ex);
                this.setStatus(8, ex.getMessage());

                return false;
            }
        } finally {
            MetrixDatabaseManager.endTransaction();
        }
        return true;
    }

    /**
     * Returns the parsed messages, an empty list when the server sent none, or null after a
     * failure this method has already reported; a network failure is rethrown for startSync to
     * report.
     */
    private ArrayList<IfsMessageIn> fetchMessages() throws CloudException {

        ArrayList<IfsMessageIn> serverMessages = new ArrayList<IfsMessageIn>();
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("__device_id", User.getUser().sequence);

            JSONArray receipts;
            // Receipts of previously applied messages go out with this request, so the server
            // learns of them on the next fetch.
            receipts = IfsMessageHandler.getReceiptsToSend();
            if (receipts.length() > 0) {
                requestBody.put("ReceivedMessageIds", receipts);
            }

            int maxDownloadSizeKb = dataChunkSize;
            IfsServices session = IfsServices.getSession();
            JSONArray response = session.getMessages(requestBody, maxDownloadSizeKb);
            if (response != null) {
                // Local receipts are deleted only after a non-null response, so receipts from a
                // failed request are sent again next time.
                deleteReceipts(receipts);

                for (int i = 0; i < response.length(); i++) {
                    JSONObject serverMessage = response.getJSONObject(i);
                    // Null entries in the response array are skipped rather than parsed.
                    if (serverMessage != null) {
                        IfsMessageIn msg = IfsMessageIn.fromJson(serverMessage);
                        serverMessages.add(msg);
                    }
                }
            }
        } catch (UnauthorizedException ex) {
            this.setStatus(10, ex.getMessage());
            LogManager.getInstance().error(ex);
            serverMessages = null;
        } catch (JSONException ex) {
            this.setStatus(8, ex.getMessage());
            LogManager.getInstance().error(ex);
            serverMessages = null;
        } catch (CloudException ex) {
            // IOException causes are rethrown so startSync reports status 8 and stops; other cloud
            // errors are reported here and yield null.
            if (ex.getCause() instanceof IOException) {
                throw ex;
            }

            if (!handleCommsBroken(ex)) {
                this.setStatus(8, ex.getMessage());
                LogManager.getInstance().error(ex);
            }

            serverMessages = null;
        }

        return serverMessages;
    }

    /**
     * Handles a broken connection. Used by downloading and uploading.
     * @return true if the comms was broken
     */
    private boolean handleCommsBroken(CloudException ex) {
        boolean commsExceptionFound = false;
        BrokenCause brokenCause = IfsHelper.getIsCommsBrokenCause(ex);
        if (brokenCause != null) {
            final String message = brokenCause.cloudException.getMessage();
            if (null != message && message.contains("MOBILE_DEVICE_APP_DISABLED")) {
                setStatus(21, IfsHelper.formatSyncErrorMessage(message));
            } else if (null != message && message.contains("DEVICE_APP_NOT_ACTIVATED")) {
                setStatus(21, IfsHelper.formatSyncErrorMessage(message));
            } else if (null != message && message.contains("DEVICE_DISABLED")) {
                setStatus(22, IfsHelper.formatSyncErrorMessage(message));
            } else if (null != message && message.contains("MOBILE_USER_DISABLED")) {
                setStatus(22, IfsHelper.formatSyncErrorMessage(message));
            } else if (null != message && message.contains("MOBILE_APP_NOT_ENABLED")) {
                setStatus(22, IfsHelper.formatSyncErrorMessage(message));
            } else {
                setStatus(8, IfsHelper.formatSyncErrorMessage(message));
            }
            this.proceed = false;
            commsExceptionFound = true;
        }

        return commsExceptionFound;
    }

    /**
     * Classifies a CloudException as a comms, business or transient error.
     */
    static int getErrorClass(CloudException ex) {
        int errorClass = 2; // Default value
        BrokenCause brokenCause = IfsHelper.getIsCommsBrokenCause(ex);
        if (brokenCause != null) {
            errorClass = ERROR_CLASS_COMM;
        } else if (ex.getErrorType() == 2
                && IfsHelper.isBusinessError(ex.getMessage())) {
            errorClass = ERROR_CLASS_BUSINESS;
        } else {
            errorClass = ERROR_CLASS_TRANSIENT;
        }

        return errorClass;
    }

    /**
     * Groups from getMessagesToSend are uploaded one after another, each split into batches. A
     * JSON error is reported and the next group is tried; authorization, offline and network
     * failures propagate to startSync. A business error marks the group's first message as ERROR,
     * stores the formatted text on its row and returns true, so remaining groups wait for a later
     * run while the download proceeds. Comms and transient errors return false; an empty queue
     * reports status 5.
     */
    private boolean uploadMessages() throws CloudException {
        Map<Integer, ArrayList<IfsMessageOut>> transactionMessages = IfsMessageHandler.getMessagesToSend();
        if (transactionMessages != null && transactionMessages.size() > 0) {
            int lastMsgId = 0;
            for (Map.Entry<Integer, ArrayList<IfsMessageOut>> transMessages : transactionMessages.entrySet()) {
                try {
                    ArrayList<IfsMessageOut> messages = transMessages.getValue();
                    // The first message id of the group is the row marked on a business error.
                    lastMsgId = messages.get(0).message_id;
                    int maxUploadSizeKb = dataChunkSize;
                    uploadMessagesBatched(maxUploadSizeKb, messages);
                } catch (JSONException ex) {
                    LogManager.getInstance().error(ex);
                    setStatus(8, ex.getMessage());
                } catch (OfflineException e) {
                    throw e;
                } catch (UnauthorizedException e) {
                    throw e;
                } catch (CloudException ex) {

                    if (ex.getCause() instanceof IOException) {
                        throw ex;
                    }

                    int errorClass = getErrorClass(ex);
                    switch (errorClass) {
                    case ERROR_CLASS_COMM:
                        handleCommsBroken(ex);
                        return false;

                    case ERROR_CLASS_BUSINESS:
                        MessageHandler.updateMessageStatus("mm_message_out", lastMsgId, Global.MessageStatus.ERROR);
                        final String errorMessage = IfsHelper.formatSyncErrorMessage(ex.getMessage());

                        ArrayList<DataField> updateFields = new ArrayList<DataField>();
                        updateFields.add(new DataField("error_message", errorMessage));
                        MetrixDatabaseManager.updateRow("mm_message_out", updateFields, "message_id=" + lastMsgId);
                        LogManager.getInstance(context).error(ex);
                        setStatus(8, errorMessage);

                        return true; // Proceed with the download.

                    default:
                        if (ex.getMessage() != null) {
                            setStatus(8, IfsHelper.formatSyncErrorMessage(ex.getMessage()));
                        } else {
                            setStatus(8);
                        }

                        return false;
                    }
                }
            }
        } else {
            setStatus(5);
        }

        return true;
    }

    /**
     * Upload messages in batches limited by size and message count. When a limit is reached, the batch is sent and a new
     * one is created with the remaining messages.
     * @param messages the messages to be uploaded
     */
    private void uploadMessagesBatched(int maxUploadSizeKb, ArrayList<IfsMessageOut> messages) throws JSONException, CloudException {

        int batchSize = 0;
        // Local counter for the current batch; it shadows the downloaded-message field of the same
        // name.
        int messageCount = 0;
        ArrayList<IfsMessageOut> batch = new ArrayList<IfsMessageOut>();
        int maxUploadSize = maxUploadSizeKb * 1024;

        while (messages.size() > 0) {

            IfsMessageOut message = messages.get(0);
            int messageSize = message.message.length();

            boolean sendBatch = false;

            // check if the batch should be sent
            if (batch.size() != 0 && (batchSize + messageSize >= maxUploadSize || messageCount >= DEFAULT_MAX_UPLOAD_MESSAGE_COUNT)) {
                sendBatch = true;
            } else { // add to batch
                batch.add(message);
                batchSize += messageSize;
                messageCount++;
                messages.remove(0);
            }

            // The last partial batch is sent once the list is empty; a one-message batch goes out
            // as a single post rather than a multi-post.
            if (messages.size() == 0 || sendBatch) {
                if (batch.size() == 1) { // send the single message on its own
                    uploadMessagesIndividual(batch);
                } else { // a POST with multiple transactions
                    uploadMessagesMulti(batch);
                }

                // clear the batch
                batch.clear();
                batchSize = 0;
                messageCount = 0;
            }
        }
    }

    /**
     * Uploads each message in its own request.
     */
    private void uploadMessagesIndividual(ArrayList<IfsMessageOut> messagesToSend) throws CloudException {

        // Each message is posted to the resource named after its table, with status 4 reported
        // before each post.
        for (IfsMessageOut message : messagesToSend) {
            setStatus(4, message.label);
            IfsServices.getSession().postMessage(captitalizeTableName(message.table_name), message.message);
        }
    }

    /**
     * Messages are grouped under one key per resource name plus "List", so rows of table
     * work_order go into a WorkOrderList array, in batch order. The label joins message labels
     * while it is under 100 characters, so it can run past 100 by one label. Status 17 carries the
     * batch size after the single post succeeds.
     */
    private void uploadMessagesMulti(ArrayList<IfsMessageOut> messagesToSend) throws JSONException, CloudException {

        JSONObject request = new JSONObject();
        StringBuilder sbLabel = new StringBuilder();

        for (IfsMessageOut message : messagesToSend) {
            String resource = captitalizeTableName(message.table_name) + "List";
            JSONArray resourceMessages = request.optJSONArray(resource);
            if (resourceMessages == null) {
                resourceMessages = new JSONArray();
                request.put(resource, resourceMessages);
            }

            resourceMessages.put(new JSONObject(message.message));

            if (sbLabel.length() < 100) {
                if (sbLabel.length() > 0) {
                    sbLabel.append(", ");
                }

                sbLabel.append(message.label);
            }
        }

        IfsServices.getSession().postMessages(request);

        setStatus(17, sbLabel.toString(), messagesToSend.size());
    }

    /**
     * Splits on underscores and upper-cases the first character of each segment with the US
     * locale, so mm_message_out becomes MmMessageOut. Each segment must be non-empty, since
     * substring(0, 1) throws on an empty one.
     */
    private static String captitalizeTableName(String tableName) {
        StringBuilder result = new StringBuilder();
        String[] tokens = tableName.split("_");
        for (String token : tokens) {
            result.append(token.substring(0, 1).toUpperCase(Locale.US));
            result.append(token.substring(1));
        }
        return result.toString();
    }

    /**
     * All receipt rows are deleted in one transaction; a failure reports status 8 but does not
     * stop the sync.
     */
    private void deleteReceipts(JSONArray messageIds) {
        try {
            MetrixDatabaseManager.begintransaction();
            for (int i = 0; i < messageIds.length(); i++) {

                MessageHandler.deleteMessage("mm_message_receipt", messageIds.getInt(i));
            }
            MetrixDatabaseManager.setTransactionSuccessful();
        } catch (Exception e) {
            this.setStatus(8, e.getMessage());
        } finally {
            MetrixDatabaseManager.endTransaction();
        }
    }
}
