/*
 * Stand-in for Google Cloud Messaging, a messaging service that can't be had here (see
 * stubs/README.md).
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
	public static final String INSTANCE_ID_SCOPE = "GCM";
}
