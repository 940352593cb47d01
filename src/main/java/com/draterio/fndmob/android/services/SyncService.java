/*
 * Runs sync and initialization requests one at a time on a background looper thread, and passes
 * each status the processor reports to a list of listeners. onStartCommand and the binder's start
 * methods post messages to the handler. SyncProcessController handles each message while holding a
 * partial wake lock, then calls stopSelf with the message's arg1. Binder callers add and remove
 * listeners from their own threads while the handler thread iterates the list, which is why it is
 * a copy-on-write list. On Android O and later, the service runs in the foreground under a channel
 * created with IMPORTANCE_NONE.
 */
package com.draterio.fndmob.android.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.draterio.fndmob.android.R;
import com.draterio.fndmob.android.data.ApplicationParamLoader;
import com.draterio.fndmob.android.data.ClientKeysMapper;
import com.draterio.fndmob.android.data.DynamicEntityAttributeMetaLoader;
import com.draterio.fndmob.android.system.Authenticator;
import com.draterio.fndmob.android.system.IfsMobileSecurity;
import com.draterio.fndmob.android.touchapps.services.IfsServices;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.database.MobileApplication;
import com.dorravo.architecture.utilities.LogManager;
import com.dorravo.architecture.utilities.MetrixPublicCache;
import com.dorravo.architecture.utilities.SettingsHelper;
import com.dorravo.architecture.utilities.User;

import java.util.concurrent.CopyOnWriteArrayList;

public final class SyncService extends Service {

    private static final String TAG = SyncService.class.getSimpleName();

    /**
     * Used both as the foreground notification id and, converted with String.valueOf, as the
     * notification channel id.
     */
    final int NOTIFY_ID = 123;

    /**
     * Message codes read by SyncProcessController.handleMessage; any other code does no work but
     * still releases the wake lock and calls stopSelf.
     */
    static final int MSG_START_SYNC = 1;
    static final int MSG_START_INIT = 2;

    private Handler handler;
    private SyncProcessController controller;
    /**
     * Held only while a single message is being handled, from the acquire to the release in
     * handleMessage.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Only assigned on Android O and later, because only that branch needs it.
     */
    private NotificationManager notifManager;

    /**
     * The thread, controller and handler are built here, before any start command or bind can post
     * a message. Listeners are called in the order they are added, so init flags are saved before
     * the broadcasting listener, added last, notifies receivers.
     */
    @SuppressLint("InvalidWakeLockTag")
    @Override
    public void onCreate() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SyncServiceWakeLock");
        // Background priority keeps sync work from competing with the UI thread; this looper is
        // quit in onDestroy.
        HandlerThread syncThread = new HandlerThread("SyncServiceThread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        syncThread.start();

        controller = new SyncProcessController();
        // The controller is the handler's callback, so every posted message is handled by its
        // handleMessage on syncThread.
        handler = new Handler(syncThread.getLooper(), controller);

        controller.addListener(new MetrixStateListener(getApplicationContext()));
        controller.addListener(new IfsStateListener());
        controller.addListener(new LoggingListener(getApplicationContext()));
        controller.addListener(new RefreshCacheListener());
        controller.addListener(new SyncStateBroadcastingListener(getApplicationContext()));


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notifManager == null) {
                notifManager = (NotificationManager) getSystemService
                        (Context.NOTIFICATION_SERVICE);
            }
            // The channel persists once created, so it is looked up first and created only when it
            // is missing.
            NotificationChannel mChannel = notifManager.getNotificationChannel(String.valueOf(NOTIFY_ID));


            if (mChannel == null) {
                mChannel = new NotificationChannel(String.valueOf(NOTIFY_ID), getString(R.string.SyncServiceNotificationTitle), NotificationManager.IMPORTANCE_NONE);

                notifManager.createNotificationChannel(mChannel);
            }
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, String.valueOf(NOTIFY_ID));

            builder.setContentTitle(getString(R.string.SyncServiceNotificationTitle))
                    .setSmallIcon(android.R.drawable.ic_popup_sync)
                    .setContentText(getString(R.string.SyncServiceNotificationContent)).setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setTicker(getString(R.string.SyncServiceNotificationTitle));

            final Notification notification = builder.build();
            // Uses the same id as the channel, so this notification belongs to the channel created
            // above.
            startForeground(NOTIFY_ID,notification);
        }
    }

    /**
     * Each start request becomes one MSG_START_SYNC. The startId in arg1 lets handleMessage call
     * stopSelf(startId), so the service stops only after the newest start request has been
     * handled. START_NOT_STICKY means the system does not recreate the service after killing it
     * unless start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        Message msg = handler.obtainMessage(MSG_START_SYNC);
        msg.arg1 = startId;
        msg.arg2 = flags;
        handler.sendMessage(msg);
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new binder on each bind. The binder is an inner class, so it reaches this
        // service's handler and controller.
        return new SyncServiceBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Quitting the looper drops messages still queued; a message already being handled runs to
        // completion.
        handler.getLooper().quit();
        super.onDestroy();
    }

    /**
     * For messages posted here, arg1 keeps its default of 0, so handleMessage passes 0 to stopSelf
     * rather than a start id.
     */
    public class SyncServiceBinder extends Binder {
        public void startInitialization(){
            Message msg = handler.obtainMessage(MSG_START_INIT);
            handler.sendMessage(msg);
        }

        public void startSync(){
            Message msg = handler.obtainMessage(MSG_START_SYNC);
            handler.sendMessage(msg);
        }

        /**
         * Calls the processor directly from the caller's thread, not through the handler, so it
         * can act while a run is blocking the sync thread.
         */
        public void stop(){
            controller.stopSync();
        }

        /**
         * Also read directly, so a caller can poll the status while a run is in progress.
         */
        public @SyncStatus.Status int getSyncStatus(){
            return controller.getSyncStatus();
        }

        /**
         * Because the list is copy-on-write, a listener added during a dispatch misses that status
         * and receives only later ones.
         */
        void addProcessListener(SyncStatus.Listener listener){
            controller.addListener(listener);
        }

        void removeProcessListener(SyncStatus.Listener listener){
            controller.removeListener(listener);
        }

    }

    /**
     * Handles messages on the sync thread and owns the listener list that SyncProcessor reports
     * into.
     */
    private final class SyncProcessController implements Handler.Callback {

        /**
         * Written from binder callers' threads and iterated on the sync thread; each iteration
         * walks a snapshot, so concurrent add or remove does not disturb a dispatch.
         */
        private CopyOnWriteArrayList<SyncStatus.Listener> listeners = new CopyOnWriteArrayList<>();
        /**
         * Every status is forwarded to the current listeners. The processor takes the current
         * session at the start of each run.
         */
        private SyncProcessor syncProcessor = new SyncProcessor(
                getApplicationContext(), new SyncStatus.Listener() {
            @Override
            public void onSyncStatus(int status, String data, int recordCount) {
                // Dispatch runs on whatever thread SyncProcessor reports from, in the order the
                // listeners were added.
                for (SyncStatus.Listener listener : listeners) {
                    listener.onSyncStatus(status, data, recordCount);
                }
            }
        }, IfsServices.getSession()
        );

        @Override
        public boolean handleMessage(Message msg) {
            // Keeps the CPU awake while the processor call below runs synchronously on this
            // thread.
            wakeLock.acquire();

            switch (msg.what) {
                case MSG_START_SYNC:
                    // Blocks this thread until the run returns, so a later queued message waits
                    // for it.
                    syncProcessor.startSync();
                    break;
                case MSG_START_INIT:
                    // Scheduling periodic sync only on STATUS_RECEIVED_INIT_END means a failed
                    // initialization never schedules it.
                    final SyncStatus.Listener scheduleSyncListener = new SyncStatus.Listener() {
                        @Override
                        public void onSyncStatus(int status, String data, int recordCount) {
                            if (status == SyncStatus.STATUS_RECEIVED_INIT_END) {
                                SyncManager.startScheduledSync(getApplicationContext());
                            }
                        }
                    };
                    // Registered just for this call and removed right after startInitialization
                    // returns, so it sees only statuses reported during this initialization run.
                    addListener(scheduleSyncListener);
                    syncProcessor.startInitialization();
                    removeListener(scheduleSyncListener);
                    break;
            }
            wakeLock.release();

            //Stop the service once this request has been handled
            stopSelf(msg.arg1);
            // Returning true marks the message as consumed, so the Handler does not also pass it
            // to its own handleMessage.
            return true;
        }

        void addListener(SyncStatus.Listener listener){
            listeners.add(listener);
        }

        void removeListener(SyncStatus.Listener listener){
            listeners.remove(listener);
        }

        /**
         * Delegates to the processor, which holds the status of the current or last run.
         */
        int getSyncStatus(){
            return syncProcessor.getStatus();
        }

        void stopSync(){
            syncProcessor.stopSync();
        }
    }

    /**
     * Reacts to session and location concerns. The location listener restart at STATUS_FINISHED
     * happens only after this listener has seen the param table or the user info table received.
     */
    private static class IfsStateListener implements SyncStatus.Listener {

        private boolean recheckLocationService;

        @Override
        public void onSyncStatus(int status, String data, int recordCount) {
            switch (status) {
                case SyncStatus.STATUS_FINISHED:
                    if (recheckLocationService){
                        Authenticator.startLocationListenerIfNeeded(MobileApplication.getAppContext());
                    }
                    break;
                case SyncStatus.STATUS_RECEIVED:
                    // Calling equalsIgnoreCase on the literal means a null data value simply does
                    // not match.
                    if ("mobile_application_param".equalsIgnoreCase(data)
                            || "mobile_user_info".equalsIgnoreCase(data)){
                        recheckLocationService = true;
                    }
                    break;
                case SyncStatus.STATUS_UNAUTHORIZED:
                    // With no session, the unauthorized status has no effect here; otherwise
                    // re-authentication is flagged before the session is deauthenticated.
                    IfsServices session = IfsServices.getSession();
                    if (session != null){
                        session.setReAuthRequired(true);
                        session.deauthenticate();
                    }
                    break;
            }
        }
    }

    /**
     * Keeps in-memory loaders and caches in step with the tables a run just wrote; for
     * STATUS_RECEIVED, data names the table.
     */
    private static class RefreshCacheListener implements SyncStatus.Listener {

        @Override
        public void onSyncStatus(int status, @Nullable String data, int recordCount) {
            if (status == SyncStatus.STATUS_RECEIVED) {
                if ("mobile_application_param".equalsIgnoreCase(data)) {
                    ApplicationParamLoader.getInstance().notifyDataSetChanged();
                } else if ("entity_attribute_meta".equalsIgnoreCase(data)) {
                    DynamicEntityAttributeMetaLoader.getInstance().notifyDataSetChanged();
                } else if ("mobile_client_security".equalsIgnoreCase(data)){
                    LogManager.getInstance().debug("Clear Ifs Mobile Security Cache");
                    IfsMobileSecurity.getInstance().clear();
                }
            } else if (status == SyncStatus.STATUS_RECEIVED_INIT_DATA) {
                // The table definitions can change with init data, so they are cached again after
                // it arrives.
                MobileApplication.saveTableDefinitionToCache();
            } else if (status == SyncStatus.STATUS_RECEIVED_PRIMARY_KEY_UPDATE) {
                ClientKeysMapper.getInstance().reloadKeys();
            }else if (status == SyncStatus.STATUS_RECEIVED_INIT_END) {
                // Sets the user once initialization has finished loading data.
                User.setUser();
            }
        }
    }

    /**
     * Logs each status at a level that matches it; STATUS_IDLE and STATUS_WAITING fall through the
     * switch and are not logged.
     */
    private static class LoggingListener implements SyncStatus.Listener {

        private Context context;
        private LogManager logManager;

        LoggingListener(Context context) {
            this.context = context.getApplicationContext();
            this.logManager = LogManager.getInstance(context);
        }

        @Override
        public void onSyncStatus(int status, String data, int recordCount) {
            switch (status) {
                case SyncStatus.STATUS_STARTED:
                    logManager.info(context.getString(R.string.SyncStarted));
                    break;
                case SyncStatus.STATUS_FINISHED:
                    logManager.info(context.getString(R.string.SyncEnded));
                    break;
                case SyncStatus.STATUS_DOWNLOADING:
                    logManager.info(context.getString(R.string.Download));
                    break;
                case SyncStatus.STATUS_UPLOADING:
                    logManager.info(context.getString(R.string.Upload));
                    break;
                case SyncStatus.STATUS_NOTHING_TO_UPLOAD:
                    logManager.info(context.getString(R.string.NoMessagesToUpload));
                    break;
                case SyncStatus.STATUS_RECEIVED:
                    // The message is formatted from the table name in data and the number of
                    // records received.
                    logManager.debug(context.getString(R.string.ReceivedData, data, recordCount));
                    break;
                case SyncStatus.STATUS_NO_SESSION:
                    logManager.info(context.getString(R.string.NoSession));
                    break;
                case SyncStatus.STATUS_OFFLINE:
                    logManager.info(context.getString(R.string.DeviceOffline));
                    break;
                case SyncStatus.STATUS_UNAUTHORIZED:
                    logManager.error(context.getString(R.string.UserIsNotAuthorised));
                    break;
                case SyncStatus.STATUS_INFORMATION:
                    logManager.info(data);
                    break;
                case SyncStatus.STATUS_SENT:
                    // A positive count gets a debug entry with the count; zero or a negative count
                    // gets an info entry with the name only.
                    if (recordCount > 0) {
                        logManager.debug(context.getString(R.string.SentWithNameAndRecordCount, data, recordCount));
                    } else {
                        logManager.info(context.getString(R.string.SentWithName, data));
                    }
                    break;
                case SyncStatus.STATUS_ERROR:
                    logManager.error(data);
                    break;
                case SyncStatus.STATUS_DISABLED:
                    logManager.error(data);
                    break;
                case SyncStatus.STATUS_NOT_ACTIVATED:
                    logManager.error(data);
                    break;
                case SyncStatus.STATUS_RECEIVED_INIT_START:
                    logManager.info(context.getString(R.string.InitializationStarted));
                    break;
                case SyncStatus.STATUS_RECEIVED_INIT_END:
                    logManager.info(context.getString(R.string.InitializationEnded));
                    break;
                case SyncStatus.STATUS_RECEIVED_INIT_FAILED:
                    logManager.error(context.getString(R.string.InitializationFailed));
                    break;
                case SyncStatus.STATUS_RECEIVED_INIT_REQUIRED:
                    logManager.info(context.getString(R.string.InitializationRequested));
                    break;
                case SyncStatus.STATUS_SENDING_INIT_REQUEST:
                    logManager.info(context.getString(R.string.SendingInitializationRequest));
                    break;
                case SyncStatus.STATUS_RECEIVED_INIT_DATA:
                    logManager.info("Init data message received");
                    break;
                case SyncStatus.STATUS_RECEIVED_PRIMARY_KEY_UPDATE:
                    logManager.info("Primary key update received");
                    break;
            }
        }
    }

    /**
     * Records initialization progress in settings and in the public cache. When
     * MetrixPublicCache.instance is null, every status is ignored, including the init-required
     * database write.
     */
    private static class MetrixStateListener implements SyncStatus.Listener {

        private Context context;

        MetrixStateListener(Context context) {
            this.context = context;
        }

        private static final String INIT_ERROR = "INIT_ERROR";
        private static final String INIT_STARTED = "INIT_STARTED";

        @Override
        public void onSyncStatus(int status, String data, int recordCount) {

            if (MetrixPublicCache.instance != null) {
                switch (status) {
                    case SyncStatus.STATUS_RECEIVED_INIT_START:
                        SettingsHelper.saveInitStatus(context, true);
                        // Each key is removed before it is added so the new value replaces any
                        // stale one.
                        MetrixPublicCache.instance.removeItem(INIT_ERROR);
                        MetrixPublicCache.instance.removeItem(INIT_STARTED);
                        MetrixPublicCache.instance.addItem(INIT_STARTED, true);
                        break;
                    case SyncStatus.STATUS_RECEIVED_INIT_END:
                        SettingsHelper.saveInitStatus(context, false);
                        MetrixPublicCache.instance.removeItem(INIT_STARTED);
                        MetrixPublicCache.instance.addItem(INIT_STARTED, false);
                        break;
                    case SyncStatus.STATUS_RECEIVED_INIT_FAILED:
                        // The error text is kept until the next STATUS_RECEIVED_INIT_START clears
                        // it.
                        MetrixPublicCache.instance.addItem(INIT_ERROR, data);
                        SettingsHelper.saveInitStatus(context, false);
                        MetrixPublicCache.instance.removeItem(INIT_STARTED);
                        MetrixPublicCache.instance.addItem(INIT_STARTED, false);
                        break;
                    case SyncStatus.STATUS_RECEIVED_INIT_REQUIRED:
                        // Stores an APP_INIT_REQUIRED parameter with the value 'true', then
                        // notifies the loader so cached parameters are read again.
                        final String sql = "INSERT OR REPLACE INTO mobile_application_param (parameter, value) values ('APP_INIT_REQUIRED', 'true')";
                        MetrixDatabaseManager.executeSql(sql);
                        ApplicationParamLoader.getInstance().notifyDataSetChanged();
                        break;
                }
            }
        }
    }

    /**
     * Turns selected statuses into local broadcasts. Progress statuses are sent without data;
     * failure statuses also carry data, which the logging listener treats as the error text.
     */
    private static class SyncStateBroadcastingListener implements SyncStatus.Listener {

        private Context context;

        SyncStateBroadcastingListener(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        public void onSyncStatus(int status, @Nullable String data, int recordCount) {
            switch (status) {
                case SyncStatus.STATUS_STARTED:
                case SyncStatus.STATUS_FINISHED:
                case SyncStatus.STATUS_RECEIVED_INIT_REQUIRED:
                    LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(SyncManager.OnSyncReceiver.getOnSyncBroadcastIntent(status));
                    break;
                case SyncStatus.STATUS_UNAUTHORIZED:
                case SyncStatus.STATUS_NOT_ACTIVATED:
                case SyncStatus.STATUS_DISABLED:
                case SyncStatus.STATUS_ERROR:
                    LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(SyncManager.OnSyncReceiver.getOnSyncBroadcastIntent(status, data));
                    break;
            }
        }
    }
}
