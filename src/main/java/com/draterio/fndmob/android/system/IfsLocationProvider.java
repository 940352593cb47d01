package com.draterio.fndmob.android.system;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * IfsLocationProvider is responsible for keeping up to date location information.
 * 
 * Use {@link IfsLocationProvider#initializeLocationProvider(Context)} to initialize with a context (Activity or Application)
 * Use {@link IfsLocationProvider#destroyLocationProvider(Context)} to unsubscribe from location updates.
 * 
 * Use {@link IfsLocationProvider#getCurrentLocation()} to get the last known best available location.
 * Use {@link IfsLocationProvider#getUpdateMode()} and {@link IfsLocationProvider#setUpdateMode(UpdateMode)} to get/set the update mode.
 * Use {@link IfsLocationProvider#getAppState()} and {@link IfsLocationProvider#setAppState(AppState)} to get/set the apps state.
 * 
 * Definition of update mode:
 *  {@link UpdateMode#OFF} indicates that only passive updates are received.
 *  {@link UpdateMode#CONTINUOUS} requests updates from the network provider.
 *  {@link UpdateMode#CONTINUOUS_WITH_GPS} requests updates from the network provider and turns on GPS.
 *  {@link UpdateMode#CONTINUOUS_WITH_GPS_WHEN_ACTIVE} requests updates from the network provider and turns on GPS only when application is in active state.
 * 
 * Definition of app state:
 *  {@link AppState#ACTIVE} indicates that app is in active state and wants to receive updates as often as possible
 *  {@link AppState#PASSIVE} indicates that the app is in the background. In this mode, updates are requested
 * 	less often and only after a larger change in distance.
 */
public final class IfsLocationProvider {

    private static final String TAG = IfsLocationProvider.class.getSimpleName();

    /**
     * Enum containing update modes of {@link IfsLocationProvider}
     * E.g following modes are:
     *  {@link UpdateMode#OFF}
     *  {@link UpdateMode#CONTINUOUS}
     *  {@link UpdateMode#CONTINUOUS_WITH_GPS}
     *  {@link UpdateMode#CONTINUOUS_WITH_GPS_WHEN_ACTIVE}
     */
    public enum UpdateMode {
        OFF,
        CONTINUOUS,
        CONTINUOUS_WITH_GPS_WHEN_ACTIVE,
        CONTINUOUS_WITH_GPS
    }

    /**
     * Enum containing the state in which app is in:
     *  {@link AppState#ACTIVE}
     *  {@link AppState#PASSIVE}
     */
    public enum AppState {
        ACTIVE,
        PASSIVE,
    }

    /**
     * Bound service that keeps track of the best known location.
     */
    public static class IfsLocationProviderService extends Service {

        private static final String TAG = IfsLocationProviderService.class.getSimpleName();

        /** ACTIVE state default instructs the updater and default values for location services. */
        private static final float ACTIVE_DISTANCE = 0.0f;
        /**
         * Zero interval and zero distance mean updates arrive as often as the provider delivers
         * them.
         */
        private static final int ACTIVE_INTERVAL = 0;

        /** PASSIVE state default instructs the updater and default values for location services. */
        private static final float PASSIVE_DISTANCE = 50.0f;
        /**
         * 1000 * 60 * 5 = 300000 ms, which is five minutes. It is paired with a 50 metre minimum
         * move.
         */
        private static final int PASSIVE_INTERVAL = 1000 * 60 * 5;

        /** Time difference after which a location counts as significantly newer or older */
        private static final int TWO_MINUTES = 1000 * 60 * 2;

        /**
         * Serialises setUpdateMode and setAppState, so a mode or state change and its
         * resubscription happen together.
         */
        private Object stateChangeLock = new Object();
        /**
         * These flags record which listeners are registered, so only those are removed in
         * onDestroy and changeLocationServiceSubscription.
         */
        private boolean networkUpdatesOn;
        private boolean gpsUpdatesOn;
        private Location currentLocation;
        private UpdateMode updateMode;
        private AppState appState;
        private Timer goPassiveTimeout;
        private IfsLocationProviderServiceBinder binder;

        private ServiceLocationListener passiveListener;
        private ServiceLocationListener networkListener;
        private ServiceLocationListener gpsListener;

        /**
         * The service starts OFF and ACTIVE. Until setUpdateMode is called, only passive updates
         * arrive.
         */
        public IfsLocationProviderService() {
            super();
            binder = new IfsLocationProviderServiceBinder();
            updateMode = UpdateMode.OFF;
            appState = AppState.ACTIVE;
            passiveListener = new ServiceLocationListener();
            networkListener = new ServiceLocationListener();
            gpsListener = new ServiceLocationListener();
        }

        @Nullable
        @Override
        public IBinder onBind(Intent intent) {
            return binder;
        }

        @Override
        public boolean onUnbind(Intent intent) {
            return super.onUnbind(intent);
        }

        @Override
        public void onCreate() {

            super.onCreate();

            if (hasLocationServicePermission()) {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // The passive provider delivers fixes that other requests produce, without
                // powering up a provider itself. It is registered once here and kept for the
                // service's lifetime, whatever the mode and state. Its callbacks use this thread's
                // looper, which in onCreate is the main thread.
                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, passiveListener);
            }
        }

        @Override
        public void onDestroy() {
            synchronized (stateChangeLock) {
                if (goPassiveTimeout != null) {
                    goPassiveTimeout.cancel();
                    goPassiveTimeout = null;
                }
            }

            if (hasLocationServicePermission()) {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                locationManager.removeUpdates(passiveListener);

                if (networkUpdatesOn)
                    locationManager.removeUpdates(networkListener);

                if (gpsUpdatesOn)
                    locationManager.removeUpdates(gpsListener);
            }

            super.onDestroy();
        }

        /**
         * Folds the last known network and GPS fixes into the cached location before returning it.
         * Returns null without permission, even if a location was cached, and null when no fix is
         * known.
         */
        protected Location getCurrentLocation() {

            if (!hasLocationServicePermission()) {
                return null;
            } else {

                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                Location currentNetworkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (currentNetworkLocation != null) {
                    if (isBetterLocation(currentNetworkLocation, currentLocation)) {
                        currentLocation = currentNetworkLocation;
                    }
                }

                Location currentGpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (currentGpsLocation != null) {
                    if (isBetterLocation(currentGpsLocation, currentLocation)) {
                        currentLocation = currentGpsLocation;
                    }
                }
            }

            return currentLocation;
        }

        protected void setUpdateMode(UpdateMode mode) {

            if (!hasLocationServicePermission()) {
                Log.e(TAG, "setUpdateMode(): Can't change update mode since app doesn't have permissions to receive location updates");
            } else {
                synchronized (stateChangeLock) {
                    // Resubscribes only when the mode actually changes.
                    if (this.updateMode != mode) {
                        this.updateMode = mode;
                        changeLocationServiceSubscription();
                    }
                }
            }
        }

        protected UpdateMode getUpdateMode() {
            return this.updateMode;
        }

        protected void setAppState(final AppState state) {

            if (!hasLocationServicePermission()) {
                Log.e(TAG, "setAppState(): Can't change app state since app doesn't have permission to receive location updates");
            } else {
                synchronized (stateChangeLock) {

                    // Any new state cancels a pending switch to PASSIVE. A return within the 5000
                    // ms delay therefore leaves the subscription untouched.
                    if (goPassiveTimeout != null) {
                        goPassiveTimeout.cancel();
                        goPassiveTimeout = null;
                    }

                    if (appState != state) {

                        if (state == AppState.PASSIVE) {

                            // Wait some seconds before switching app state to background.
                            TimerTask goPassiveTimerTask = new TimerTask() {
                                @Override
                                public void run() {

                                    // Runs on the timer's own thread after 5000 ms.
                                    synchronized (stateChangeLock) {
                                        if (goPassiveTimeout == null) {
                                            return;
                                        }
                                        appState = state;
                                        changeLocationServiceSubscription();
                                        goPassiveTimeout.cancel();
                                        goPassiveTimeout = null;
                                    }
                                }
                            };

                            goPassiveTimeout = new Timer("set_location_service_passive_mode");
                            goPassiveTimeout.schedule(goPassiveTimerTask, 5000);
                        } else {
                            appState = state;
                            changeLocationServiceSubscription();
                        }
                    }
                }
            }
        }

        protected AppState getAppState() {
            return appState;
        }

        private void changeLocationServiceSubscription() {

            // Modes map to providers as follows. OFF gives none beyond passive, CONTINUOUS gives
            // network, CONTINUOUS_WITH_GPS gives network and GPS, and
            // CONTINUOUS_WITH_GPS_WHEN_ACTIVE gives network and, only while ACTIVE, GPS.
            boolean listenToNetworkUpdates = updateMode != UpdateMode.OFF;
            boolean listenToGpsUpdates = updateMode == UpdateMode.CONTINUOUS_WITH_GPS || (updateMode == UpdateMode.CONTINUOUS_WITH_GPS_WHEN_ACTIVE && appState == AppState.ACTIVE);

            // ACTIVE uses 0 ms and 0 m. PASSIVE uses 300000 ms and 50 m.
            int interval = appState == AppState.ACTIVE ? ACTIVE_INTERVAL : PASSIVE_INTERVAL;
            float distance = appState == AppState.ACTIVE ? ACTIVE_DISTANCE : PASSIVE_DISTANCE;

            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // Existing registrations are removed first, so the new interval and distance take
            // effect and no listener is registered twice.
            if (networkUpdatesOn) {
                locationManager.removeUpdates(networkListener);
                networkUpdatesOn = false;
            }

            if (gpsUpdatesOn) {
                locationManager.removeUpdates(gpsListener);
                gpsUpdatesOn = false;
            }

            // A provider that is missing or disabled now is skipped and its flag stays false. It
            // is not requested again until the next mode or state change.
            if (listenToNetworkUpdates && locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)
                    && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

                // The main looper keeps callbacks on the main thread, even when this is called
                // from the passive-switch timer thread.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, interval, distance, networkListener, getMainLooper());
                networkUpdatesOn = true;
            }

            if (listenToGpsUpdates && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)
                    && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, distance, gpsListener, getMainLooper());
                gpsUpdatesOn = true;
            }
        }

        private boolean hasLocationServicePermission() {

            boolean hasPermission = true;

            // Either fine or coarse location permission is enough.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                hasPermission = false;
                Log.e(TAG, "getCurrentLocation(): No permission to use location services");
            }

            return hasPermission;
        }

        /**
         * Determines whether one Location reading is better than the current Location fix.
         * Will return true if new location is newer than TWO_MINUTES and/or new location is more accurate.
         *
         * @param location            The new Location that you want to evaluate
         * @param currentBestLocation The current Location fix, to which you want to compare the new one
         */
        private boolean isBetterLocation(Location location, Location currentBestLocation) {

            // Accuracy is a radius in metres, so a lower value is better.
            boolean isBetterLocation = false;

            if (currentBestLocation == null) {
                // A new location is always better than no location
                isBetterLocation = true;
            } else if (location == null) {

                isBetterLocation = false;
            } else {

                // Check whether the new location fix is newer or older
                long timeDelta = location.getTime() - currentBestLocation.getTime();
                // For example, a fix 150000 ms newer than the current one exceeds 120000 and wins
                // outright, whatever its accuracy.
                boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
                boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
                boolean isNewer = timeDelta > 0;

                if (isSignificantlyNewer) {
                    // If it's been more than two minutes since the current location, use the new location
                    // because the user has likely moved.
                    isBetterLocation = true;
                } else if (isSignificantlyOlder) {
                    // If the new location is more than two minutes older, it must be worse
                    isBetterLocation = false;
                } else {
                    // Check whether the new location fix is more or less accurate
                    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                    // The difference is truncated to whole metres. For example, 10.6 against 10.2
                    // gives 0, which counts as neither more nor less accurate.
                    boolean isLessAccurate = accuracyDelta > 0;
                    boolean isMoreAccurate = accuracyDelta < 0;
                    // For example, 250 m against 30 m gives 220, which is over 200. A newer fix
                    // from the same provider is therefore still rejected.
                    boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                    // Check if the old and new location are from the same provider
                    boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

                    // Determine location quality using a combination of timeliness and accuracy
                    if (isMoreAccurate) {
                        // Within two minutes, a more accurate fix always wins. A newer fix wins if
                        // it is not less accurate, or if it comes from the same provider and is at
                        // most 200 m less accurate.
                        isBetterLocation = true;
                    } else if (isNewer && !isLessAccurate) {
                        isBetterLocation = true;
                    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                        isBetterLocation = true;
                    }
                }
            }

            return isBetterLocation;
        }

        /**
         * Checks whether two providers are the same
         */
        private boolean isSameProvider(String provider1, String provider2) {
            // Two null providers count as the same.
            if (provider1 == null) {
                return provider2 == null;
            }
            return provider1.equals(provider2);
        }

        class ServiceLocationListener implements LocationListener {

            @Override
            public void onLocationChanged(Location location) {

                // All three listeners update the same cached location. A new fix is kept only if
                // it beats the cached one.
                if (isBetterLocation(location, currentLocation)) {
                    currentLocation = location;
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        }

        /**
         * This is handed out by onBind. The cast in onServiceConnected only works when the service
         * runs in the binding app's process.
         */
        class IfsLocationProviderServiceBinder extends Binder {

            public Location getCurrentLocation() {
                return IfsLocationProviderService.this.getCurrentLocation();
            }

            public void setUpdateMode(UpdateMode mode) {
                IfsLocationProviderService.this.setUpdateMode(mode);
            }

            public UpdateMode getUpdateMode() {
                return IfsLocationProviderService.this.getUpdateMode();
            }

            public void setAppState(AppState state) {
                IfsLocationProviderService.this.setAppState(state);
            }

            public AppState getAppState() {
                return IfsLocationProviderService.this.getAppState();
            }
        }
    }

    /**
     * These are set by the connection callbacks. bindService connects asynchronously, so calls
     * made right after initializeLocationProvider find no binder, log, and return defaults.
     */
    private static IfsLocationProviderService.IfsLocationProviderServiceBinder binder;
    private static boolean bound;
    private static ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            binder = (IfsLocationProviderService.IfsLocationProviderServiceBinder) service;
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            bound = false;
            binder = null;
        }
    };

    public static Location getCurrentLocation() {

        if (bound && binder != null) {
            return binder.getCurrentLocation();
        } else {
            Log.e(TAG, "getCurrentLocation(): Location provider not initialized. Can't get current location");
        }

        return null;
    }

    public static UpdateMode getUpdateMode() {

        if (bound && binder != null) {
            return binder.getUpdateMode();
        } else {
            Log.e(TAG, "setUpdateMode(): Location provider not initialized. Can't get update mode");
        }

        // Fallback when not bound.
        return UpdateMode.OFF;
    }

    public static void setUpdateMode(final UpdateMode mode) {

        if (bound && binder != null) {
            binder.setUpdateMode(mode);
        } else {
            Log.e(TAG, "setUpdateMode(): Location provider not initialized. Can't set update mode");
        }
    }

    public AppState getAppState() {
        if (bound && binder != null) {
            return binder.getAppState();
        } else {
            Log.e(TAG, "getAppState(): Location provider not initialized. Can't get app state");
        }

        // Fallback when not bound. It matches the service's initial state.
        return AppState.ACTIVE;
    }

    public static void setAppState(AppState appState) {

        // Ignored without logging when not bound.
        if (bound && binder != null) {
            binder.setAppState(appState);
        }
    }

    public static void initializeLocationProvider(Context applicationContext) {

        Intent intent = new Intent(applicationContext, IfsLocationProviderService.class);
        // BIND_AUTO_CREATE creates the service if needed, and the service lives as long as
        // something is bound to it.
        applicationContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public static void destroyLocationProvider(Context applicationContext) {

        // Android throws IllegalArgumentException if this connection is not bound through this
        // context. Once the last binding goes, the service is destroyed and its onDestroy removes
        // the updates.
        applicationContext.unbindService(serviceConnection);
        bound = false;
        binder = null;
    }
}
