package com.draterio.fndmob.android.system;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.draterio.fndmob.android.touchapps.services.IfsServices;
import com.draterio.fndmob.android.touchapps.services.PushRegistration;
import com.dorravo.architecture.utilities.LogManager;
import com.dorravo.architecture.utilities.SettingsHelper;

import java.io.IOException;

public final class Notifications
{
	/**
	 * When push is disabled in settings, this unregisters instead, so calling it after a settings
	 * change keeps the server in step. Both paths return at once and do their work on a new
	 * thread.
	 */
	public static void registerForPushNotifications(final Context context, final String senderId)
	{
		if (SettingsHelper.getPushEnabled(context))
		{
			// Token and server calls block on the network, so they must not run on the caller's
			// thread.
			final Thread bgThread = new Thread("PushRegistrationThread")
			{
				public void run()
				{
					registerForPushNotificationImpl(context, senderId);
				}
			};
			bgThread.start();
		}
		else
		{
			unregisterForPushNotifications(context);
		}
	}

	/**
	 * Failures are logged and swallowed, and the cached registration is left untouched, so the
	 * next call retries.
	 */
	private static void registerForPushNotificationImpl(Context context, String senderId)
	{
		try
		{
			// Get device GCM Push ID
			String pnsHandle = getPnsHandle(context, senderId);
			// Null when there is no sender id or the token request failed; the server is not
			// contacted then.
			if (pnsHandle != null)
			{
				boolean shouldReRegister = false;

				// Compare handle and expiration with cached values. Only re-register if PNS
				// handle has changed, or if the registration has expired.
				PushRegistration registration = SettingsHelper.getPushRegistration(context);
				String savedPnsHandle = registration.getPnsHandle();
				// Re-registers when nothing is cached, the device token changed, or the cached
				// registration expired.
				if (savedPnsHandle == null || !savedPnsHandle.equals(pnsHandle) || registration.isExpired())
				{
					shouldReRegister = true;
				}

				if (shouldReRegister)
				{
					// Get the existing registration Id using cached information.
					String registrationId = registration.getRegistrationId();

					// Create/update the registration on the server
					IfsServices ifsServices = IfsServices.getSession();
					int deviceId = SettingsHelper.getDeviceSequence(context);
					registration = ifsServices.registerPush(deviceId, registrationId, pnsHandle);

					// Update cached information with latest information from the server
					SettingsHelper.savePushRegistration(context, registration);
				}
			}
		}
		catch (Exception ex)
		{
			LogManager.getInstance().error("Failed to register for push notifications.");
			LogManager.getInstance().error(ex);
		}
	}

	/* Unregisters the push on a background thread. */
	public static void unregisterForPushNotifications(final Context context)
	{
		final Thread bgThread = new Thread("PushUnregistrationThread")
		{
			public void run()
			{
				unregisterForPushNotificationsImpl(context);
			};
		};
		bgThread.start();
	}

	private static void unregisterForPushNotificationsImpl(Context context)
	{
		try
		{
			PushRegistration registration = SettingsHelper.getPushRegistration(context);
			String pnsHandle = registration.getPnsHandle();
			String registrationId = registration.getRegistrationId();
			// Either value missing means nothing was registered, so nothing is sent.
			if (pnsHandle != null && registrationId != null)
			{
				// Registering the existing registrationId without a PNS handle removes it.
				IfsServices ifsServices = IfsServices.getSession();
				int deviceId = SettingsHelper.getDeviceSequence(context);
				registration = ifsServices.registerPush(deviceId, registrationId, null);

				// Update cached information with latest information from the server
				SettingsHelper.savePushRegistration(context, registration);
			}
		}
		catch (Exception ex)
		{
			LogManager.getInstance().error("Failed to unregister push notifications.");
			LogManager.getInstance().error(ex);
		}
	}

	/**
	 * Returns null when senderId is null or getToken throws IOException; other exceptions reach
	 * the caller.
	 */
	private static String getPnsHandle(Context context, String senderId)
	{
		String pnsHandle = null;

		if (senderId != null)
		{
			InstanceID instanceID = null;
			try
			{
				instanceID = InstanceID.getInstance(context);
				pnsHandle = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
			}
			catch (IOException ex)
			{
				LogManager.getInstance().error(ex);
				pnsHandle = null;
			}
		}

		return pnsHandle;
	}
}
