/*
 * Starts the launcher under Robolectric and follows the activities started on a first start:
 * launcher, then sign-in, then device activation.
 */
package com.draterio.crm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.draterio.fndmob.android.system.ActivateDevice;
import com.draterio.fndmob.android.system.Login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.draterio.crm.device.AppProcessRunner;

@RunWith(AppProcessRunner.class)
public class AppStartTest {

	@Test
	public void firstStartShowsLoginWhichSendsAnUnactivatedDeviceToActivation() {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Login.class.getName(), next.getComponent().getClassName());

		// Login is built from the very intent the launcher sent, and only created, before its own
		// next started activity is read.
		Login login = Robolectric.buildActivity(Login.class, next).create().get();
		assertEquals(ActivateDevice.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}
}
