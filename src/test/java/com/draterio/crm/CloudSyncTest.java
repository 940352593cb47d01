package com.draterio.crm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.draterio.crm.device.Device;
import com.draterio.crm.drawer.HomeNavDrawer;
import com.draterio.fndmob.android.system.ActivateDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubserver.CrmCloudServer;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
	private CrmCloudServer server;
	private Device device;

	@Before
	public void setUp() throws Exception {
		server = new CrmCloudServer(new File("../stubs/server/seed.json")).start(0);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		device = new Device();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void activate(String password) {
		assertTrue(device.waitForActivity(ActivateDevice.class, 5000));
		device.type("directoryId", "ALAIN");
		device.type("password", password);
		device.type("serviceUrl", "http://127.0.0.1:" + server.port() + "/");
		device.type("systemId", "CRM");
		device.click("activate");
	}

	@Test
	public void activationDownloadsTheDataAndOpensTheMainActivity() {
		activate("secret");
		boolean home = device.waitForActivity(HomeNavDrawer.class, 30000);
		System.out.println(device.describe());
		assertTrue(home);
	}
}
