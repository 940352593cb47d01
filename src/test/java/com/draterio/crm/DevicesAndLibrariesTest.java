/*
 * Tests of the app's device and library integrations: label printing through a printer connection
 * backed by files in a temporary directory, chart intents and views built by the chart library,
 * location fixes queued only while GPS is enabled, push registration from the settings screen, the
 * password helper, and launching other apps, web pages and a calling app. Most tests start with
 * activateAndInitialize; the chart test instead starts from the activation screen. The shared app
 * field supplies system services and the Robolectric shadows used to fire alarms, register
 * resolvable intents and read started activities.
 */
package com.draterio.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.CheckBox;

import com.draterio.crm.device.ActivatedDevice;
import com.draterio.fndmob.android.services.SyncManager;
import com.draterio.fndmob.android.system.AppLauncher;
import com.draterio.fndmob.android.system.ApplicationSettings;
import com.draterio.fndmob.android.system.IfsChartManager;
import com.draterio.fndmob.android.system.LocationBroadcastReceiver;
import com.draterio.fndmob.android.system.NotificationListenerService;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.device.report.PrintItemBitmap;
import com.dorravo.architecture.device.report.ReportBase;
import com.dorravo.architecture.device.zebra.CpclLinePrint;
import com.dorravo.architecture.device.zebra.ZebraPrintHelper;
import com.dorravo.architecture.managers.MetrixChartManager;
import com.dorravo.architecture.metadata.MetrixChartDef;
import com.dorravo.architecture.metadata.MetrixChartValue;
import com.dorravo.architecture.utilities.MetrixPasswordHelper;
import com.dorravo.architecture.utilities.SettingsHelper;
import com.dorravo.architecture.utilities.SkypeCommunicator;
import com.zebra.android.comm.BluetoothPrinterConnection;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalActivity;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

public class DevicesAndLibrariesTest extends ActivatedDevice {

	/**
	 * The application the activities run in; its LocationManager, AlarmManager, package manager
	 * and started-activity queue are all read through Robolectric shadows.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void aReportPrintsItsLinesAndImageAndAnAddressThatDoesNotOpenPrintsNothing() throws Exception {
		File printers = Files.createTempDirectory("printers").toFile();
		// The printer connection looks up its files under the directory named by this property, so
		// it must be set before any file is asked for.
		System.setProperty("zebra.printers", printers.getPath());
		File printer = BluetoothPrinterConnection.printerFile("00:11:22:33:44:55");
		// Only the first address gets a file; the second address used later has none, and the end
		// of the test relies on that.
		printer.createNewFile();
		CpclLinePrint lines = new CpclLinePrint();
		// Eight steps of 125 ms each; the value reappears as SETLP-TIMEOUT 8 in the output.
		lines.setLpTimeoutIn125MsIncrements(8);
		Bitmap image = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.BLACK);
		ReportBase report = new ReportBase();
		report.printingItems.put("lines", lines);
		report.printingItems.put("logo", new PrintItemBitmap(image, 16, 2));

		ZebraPrintHelper helper = new ZebraPrintHelper();
		helper.mMacAddress = "00:11:22:33:44:55";
		// printReport runs on its own thread; the test waits until the output ends with PRINT,
		// then interrupts it and bounds the join at 5 s instead of waiting for it to return.
		Thread printing = new Thread(() -> helper.printReport(device.current(), report));
		printing.start();
		assertTrue(device.waitFor(() -> new String(read(printer)).endsWith("PRINT\r\n"), 5000));
		printing.interrupt();
		printing.join(5000);
		// The whole output is compared byte for byte; in the EG line the 16-pixel width gives two
		// bytes per row over two rows, and FFFFFFFF is those four bytes with every bit set because
		// every pixel is black.
		assertEquals("! U1 SETLP-TIMEOUT 8\r\n! U1 JOURNAL\r\n! U1 SETFF 50 2\r\n! 0 200 200 2 1\r\nEG 2 2 0 0 FFFFFFFF\r\nPRINT\r\n",
				new String(read(printer)));
		assertFalse(helper.isPrinterConnected());

		// With an address that has no file the print produces nothing, the helper stays
		// disconnected, and no file is created for that address.
		helper.mMacAddress = "00:11:22:33:44:66";
		helper.printReport(device.current(), report);
		assertFalse(helper.isPrinterConnected());
		assertFalse(BluetoothPrinterConnection.printerFile("00:11:22:33:44:66").exists());
	}

	/**
	 * Any read failure gives an empty array, so a polling check sees an empty string and keeps
	 * waiting instead of throwing.
	 */
	private static byte[] read(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (Exception e) {
			return new byte[0];
		}
	}

	/**
	 * Two values in a fixed order; index 1 is the South value of 7 in blue, which each chart check
	 * reads back.
	 */
	private static MetrixChartDef chart(String type) {
		MetrixChartDef chart = new MetrixChartDef();
		chart.type = type;
		chart.title = "Visits";
		chart.labelTextSize = 12;
		chart.backgroundColor = Color.WHITE;
		chart.values.add(new MetrixChartValue("North", 3, Color.RED));
		chart.values.add(new MetrixChartValue("South", 7, Color.BLUE));
		return chart;
	}

	/** What the chart library keeps of what the app gave it (a list's item at the index, or the value itself at -1), as the library reads it. */
	private static Object kept(Object holder, String name, int index) throws Exception {
		// Walks from the object's class up through its superclasses until one declares the field;
		// a name that no class declares ends in a NullPointerException once the walk passes
		// Object.
		for (Class<?> type = holder.getClass(); ; type = type.getSuperclass())
			for (java.lang.reflect.Field field : type.getDeclaredFields())
				if (field.getName().equals(name)) {
					// Needed to read fields that are not public.
					field.setAccessible(true);
					// An index of -1 returns the field's value; any other index treats the field
					// as a List and returns that item.
					return index < 0 ? field.get(holder) : ((List<?>) field.get(holder)).get(index);
				}
	}

	@Test
	public void chartsStartWithTheSeriesAndColoursOfTheirDefinition() throws Exception {
		// No activation here: the activation screen is already the current activity and serves as
		// the context that launches each chart.
		assertTrue(device.waitForActivity(com.draterio.fndmob.android.system.ActivateDevice.class, 5000));
		// setupChart starts the library's GraphicalActivity, which carries the dataset and
		// renderer as serializable extras, so every check reads them back from the started intent.
		MetrixChartManager.setupChart(device.current(), chart("pie"));
		assertTrue(device.waitForActivity(GraphicalActivity.class, 5000));
		Intent pie = device.current().getIntent();
		CategorySeries slices = (CategorySeries) pie.getSerializableExtra(ChartFactory.DATA);
		DefaultRenderer pieRenderer = (DefaultRenderer) pie.getSerializableExtra(ChartFactory.RENDERER);
		// The second slice keeps its label, its value as a double and the colour of the second
		// series renderer.
		assertEquals(Arrays.asList("South", 7.0, Color.BLUE), Arrays.asList(slices.getCategory(1), slices.getValue(1), ((SimpleSeriesRenderer) kept(pieRenderer, "seriesRenderers", 1)).getColor()));
		device.back();

		// The type is written "pie", "Bar" and "LINE"; the test expects each spelling to select
		// the pie, bar and line charts.
		MetrixChartManager.setupChart(device.current(), chart("Bar"));
		assertTrue(device.waitForActivity(GraphicalActivity.class, 5000));
		XYMultipleSeriesDataset bars = (XYMultipleSeriesDataset) device.current().getIntent().getSerializableExtra(ChartFactory.DATA);
		// The bar chart holds one series, and the second value, 7, sits at y index 1.
		assertEquals(7.0, ((XYSeries) kept(bars, "series", 0)).getY(1), 0);
		// The renderer's y-axis maximum is expected to be 8.0, above the largest value, 7.
		assertEquals(8.0, kept(device.current().getIntent().getSerializableExtra(ChartFactory.RENDERER), "yAxisMax", -1));
		device.back();

		MetrixChartManager.setupChart(device.current(), chart("LINE"));
		assertTrue(device.waitForActivity(GraphicalActivity.class, 5000));
		XYMultipleSeriesDataset lines = (XYMultipleSeriesDataset) device.current().getIntent().getSerializableExtra(ChartFactory.DATA);
		DefaultRenderer lineRenderer = (DefaultRenderer) device.current().getIntent().getSerializableExtra(ChartFactory.RENDERER);
		// The line chart has one series per value; series 1 is titled South with a single point at
		// x 1.0 and y 7, drawn in blue.
		assertEquals(Arrays.asList(2, "South", 1.0, 7.0, Color.BLUE),
				Arrays.asList(lines.getSeriesCount(), ((XYSeries) kept(lines, "series", 1)).getTitle(), ((XYSeries) kept(lines, "series", 1)).getX(0),
						((XYSeries) kept(lines, "series", 1)).getY(0), ((SimpleSeriesRenderer) kept(lineRenderer, "seriesRenderers", 1)).getColor()));
	}

	@Test
	public void aTimeChartViewHoldsItsDatedValues() throws Exception {
		activateAndInitialize();
		IfsChartManager manager = new IfsChartManager(device.current(), IfsChartManager.graphTypeEnum.line);
		// ChartValueContainer is an inner class, so it is created from the manager instance.
		IfsChartManager.ChartValueContainer first = manager.new ChartValueContainer();
		first.xDateValue = new Date(1700000000000L);
		first.yDoubleValue = 4.5;
		// The calls follow the order setupChart, setupXYSeriesRenderer, setupTimeseriesDataset and
		// then executeChart, which returns the view.
		manager.setupChart("Readings", "Date", "Value", first, first);
		manager.setupXYSeriesRenderer();
		manager.setupTimeseriesDataset(Arrays.asList(first));
		GraphicalView view = manager.executeChart();
		XYMultipleSeriesDataset dataset = (XYMultipleSeriesDataset) view.getData();
		// The date is stored as its epoch milliseconds converted to a double on the x axis.
		assertEquals(Arrays.asList(1700000000000.0, 4.5), Arrays.asList(((XYSeries) kept(dataset, "series", 0)).getX(0), ((XYSeries) kept(dataset, "series", 0)).getY(0)));
		// The view's type string begins with "time:", marking the time-based chart.
		assertTrue(view.getType().startsWith("time:"));
	}

	@Test
	public void aFixIsQueuedAsTheDeviceLocationOnlyWhileGpsIsEnabled() throws Exception {
		activateAndInitialize();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(59.33);
		fix.setLongitude(18.06);
		fix.setTime(System.currentTimeMillis());
		// The shadow hands this fix to the location service before the receiver is triggered.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		app.sendBroadcast(new Intent(app, LocationBroadcastReceiver.class));
		device.settle(200);
		// With GPS not yet enabled for the user, the broadcast queues no location message.
		assertEquals(0, MetrixDatabaseManager.getCount("mm_message_out", "table_name='MobileDeviceLocation'"));

		// GPS is switched on for the user in the database; the sync that follows is expected to
		// schedule the location alarm.
		MetrixDatabaseManager.executeSql("update mobile_user_info set gps_enabled='true'");
		SyncManager.syncNow(device.current());
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Matches a scheduled alarm by the class its PendingIntent targets, so other alarms are
		// ignored.
		BooleanSupplier scheduled = () -> shadowOf(alarms).getScheduledAlarms().stream()
				.anyMatch(alarm -> shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(LocationBroadcastReceiver.class.getName()));
		assertTrue(device.waitFor(scheduled, 20000));
		// Fires that alarm's PendingIntent directly instead of advancing the clock.
		shadowOf(alarms).getScheduledAlarms().stream().filter(alarm -> shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()
				.equals(LocationBroadcastReceiver.class.getName())).findFirst().get().operation.send();
		assertTrue(device.waitFor(() -> MetrixDatabaseManager.getCount("mm_message_out", "table_name='MobileDeviceLocation'") == 1, 5000));
		String text = MetrixDatabaseManager.getFieldStringValue("mm_message_out", "message", "table_name='MobileDeviceLocation'");
		// The queued message text must carry both coordinates of the simulated fix.
		assertTrue(text, text.contains("59.33") && text.contains("18.06"));
	}

	@Test
	public void pushRegistersWhenTickedUnregistersWhenUntickedAndAMessageReachesTheApplication() {
		activateAndInitialize();
		device.menu("system_menu_admin");
		assertTrue(device.waitForActivity(ApplicationSettings.class, 5000));
		// The device sequence is the key the server keeps the push registration under.
		int deviceId = SettingsHelper.getDeviceSequence(app);
		((CheckBox) device.view("pushEnabled")).setChecked(true);
		// Ticking the box registers on the server first; the local handle is checked next and must
		// equal the server's PnsHandle.
		assertTrue(device.waitFor(() -> server.pushRegistration(deviceId) != null, 10000));
		assertTrue(device.waitFor(() -> SettingsHelper.getPushRegistration(app).getPnsHandle() != null, 5000));
		assertEquals(server.pushRegistration(deviceId).get("PnsHandle").getAsString(), SettingsHelper.getPushRegistration(app).getPnsHandle());

		((CheckBox) device.view("pushEnabled")).setChecked(false);
		// Unticking removes the server registration and then clears the stored handle.
		assertTrue(device.waitFor(() -> server.pushRegistration(deviceId) == null, 10000));
		assertTrue(device.waitFor(() -> SettingsHelper.getPushRegistration(app).getPnsHandle() == null, 5000));

		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "0").putExtra("message", "New lead");
		// The push intent is delivered by creating the service and starting it directly; the
		// message is logged with its sender and text.
		Robolectric.buildService(NotificationListenerService.class, push).create().startCommand(0, 1);
		assertEquals(1, MetrixDatabaseManager.getCount("mm_mobile_log", "message like 'Notification from 0:%New lead%'"));
	}

	@Test
	public void passwordHelperEncryptsAPasswordAndKeepsItWithItsSyncState() throws Exception {
		activateAndInitialize();
		String encrypted = MetrixPasswordHelper.encryptPassword("n3w-Pass");
		assertEquals("n3w-Pass", MetrixPasswordHelper.decryptPassword(encrypted));
		// Two encryptions of the same password differ, while each still decrypts to the original.
		assertFalse(encrypted.equals(MetrixPasswordHelper.encryptPassword("n3w-Pass")));

		MetrixPasswordHelper.savePasswordToAppSetting("secret");
		MetrixPasswordHelper.savePasswordToDatabase("ALAIN", "n3w-Pass");
		assertEquals("n3w-Pass", MetrixDatabaseManager.getFieldStringValue("mobile_user_info", "password", "directory_id='ALAIN'"));
		MetrixPasswordHelper.savePasswordSyncResult(false);
		// While the sync result is false, the upload password comes from the app setting saved
		// just before.
		assertEquals("secret", MetrixPasswordHelper.getUserPassword(MetrixPasswordHelper.PasswordType.Upload));
		MetrixPasswordHelper.savePasswordSyncResult(true);
		assertTrue(MetrixPasswordHelper.isPasswordSynced());
		MetrixPasswordHelper.saveUpdatePasswordErrorToAppSetting("refused");
		// Saving an update error makes the password count as not synced again, even after a true
		// result.
		assertFalse(MetrixPasswordHelper.isPasswordSynced());
	}

	@Test
	public void appsAndWebPagesAndSkypeStartAsTheirTypeSays() throws Exception {
		activateAndInitialize();
		Activity caller = device.current();
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://crm.example.com/?c=C1001"));
		// Registering a resolve info makes the view intent resolvable, so the launcher can start
		// it.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, resolveInfo("com.example.browser"));
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("customer", "C1001");
		// For the web type, {customer} in the address is filled from params, giving c=C1001.
		AppLauncher.startApplication(caller, AppLauncher.APP_TYPE_WEB, null, null, "https://crm.example.com/?c={customer}", params);
		assertEquals("https://crm.example.com/?c=C1001", shadowOf(caller).getNextStartedActivity().getDataString());

		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.example.maps.OPEN"), resolveInfo("com.example.maps"));
		AppLauncher.startApplication(caller, "apk", "com.example.maps.OPEN", null, "geo:0,0", params);
		// This local variable hides the app field, which is why the lines below write this.app.
		Intent app = shadowOf(caller).getNextStartedActivity();
		// The apk type starts the given action with the address in the URL extra plus USER and
		// CUSTOMER extras, CUSTOMER taken from params.
		assertEquals(Arrays.asList("com.example.maps.OPEN", "geo:0,0", "ALAIN", "C1001"),
				Arrays.asList(app.getAction(), app.getStringExtra("URL"), app.getStringExtra("USER"), app.getStringExtra("CUSTOMER")));

		SkypeCommunicator.initiateSkypeUri(caller, "skype:alain?call");
		// Without the calling app's package installed, its store details page is opened instead.
		assertEquals("market://details?id=com.skype.raider", shadowOf(this.app).getNextStartedActivity().getDataString());
		PackageInfo skype = new PackageInfo();
		skype.packageName = "com.skype.raider";
		shadowOf(this.app.getPackageManager()).installPackage(skype);
		SkypeCommunicator.initiateSkypeUri(caller, "skype:alain?call");
		Intent call = shadowOf(this.app).getNextStartedActivity();
		// Once the package is installed, the URI is sent to that package's Main activity.
		assertEquals(Arrays.asList("skype:alain?call", "com.skype.raider.Main"), Arrays.asList(call.getDataString(), call.getComponent().getClassName()));
	}

	/**
	 * The activity name is the package name plus ".Main", which is the component the call check
	 * expects.
	 */
	private static ResolveInfo resolveInfo(String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		return info;
	}
}
