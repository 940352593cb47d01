package com.draterio.crm.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.CalendarContract.Events;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import android.support.v4.content.FileProvider;

import com.draterio.crm.LauncherActivity;
import com.draterio.fndmob.android.services.IfsDocumentService;
import com.draterio.fndmob.android.services.SyncService;
import com.draterio.fndmob.android.system.IfsLocationProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubcalendar.CalendarProviderStandIn;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The device's part of running the app under Robolectric: it starts the launcher activity, starts
 * the activities, services and bindings the app asks for, hands results back, and lets a person's
 * actions (typing, clicks, the menu, back) reach the foreground activity.
 */
public class Device {

	private static class Screen {
		final ActivityController<? extends Activity> controller;
		final int requestCode;
		boolean resumed;

		Screen(ActivityController<? extends Activity> controller, int requestCode) {
			this.controller = controller;
			this.requestCode = requestCode;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Screen> stack = new ArrayList<Screen>();
	private final SyncService syncService;
	private final Intent documentService = new Intent(app, IfsDocumentService.class);
	/** Started services that have not stopped themselves; as on a device, a later start reaches the same instance. */
	private final Map<String, Service> running = new HashMap<String, Service>();
	private final Map<String, Runnable> beforeStart = new HashMap<String, Runnable>();
	private final List<Intent> startedOutside = new ArrayList<Intent>();
	/** The alarm managers of the app's contexts, and when each alarm they hold next comes due (wall-clock time). */
	private final Set<AlarmManager> alarmManagers = new LinkedHashSet<AlarmManager>();
	private final Map<ShadowAlarmManager.ScheduledAlarm, Long> alarmsDue = new IdentityHashMap<ShadowAlarmManager.ScheduledAlarm, Long>();
	private int toastsSeen;
	private long clockAt = System.currentTimeMillis();
	private boolean alarmsFire;

	public Device() {
		if (Boolean.getBoolean("device.log"))
			org.robolectric.shadows.ShadowLog.stream = System.out;
		// as on a device, external storage is mounted and holds the public directories (Download, Pictures)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarProviderStandIn.AUTHORITY);
		alarmManagers.add((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// the app's file provider, through which the camera writes its picture
		ProviderInfo files = new ProviderInfo(app.getPackageManager().resolveContentProvider(CAMERA_FILES, PackageManager.GET_META_DATA));
		files.authority = CAMERA_FILES;
		Robolectric.buildContentProvider(FileProvider.class).create(files);
		// the external storage documents provider, whose documents the file picker answers with
		ResolveInfo documents = new ResolveInfo();
		documents.providerInfo = new ProviderInfo();
		documents.providerInfo.authority = EXTERNAL_DOCUMENTS;
		documents.providerInfo.packageName = "com.android.externalstorage";
		documents.providerInfo.name = "ExternalStorageProvider";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), documents);
		Intent bind = new Intent(app, SyncService.class);
		syncService = Robolectric.buildService(SyncService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), syncService.onBind(bind));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(documentService, documentService.getComponent(),
				Robolectric.buildService(IfsDocumentService.class, documentService).create().get().onBind(documentService));
		// The application bound its location provider as it started, before the host was up: the
		// host creates that service now and connects it.
		shadowOf(Looper.getMainLooper()).idle();
		Intent location = new Intent(app, IfsLocationProvider.IfsLocationProviderService.class);
		IBinder locationBinder = Robolectric.buildService(IfsLocationProvider.IfsLocationProviderService.class, location).create().get().onBind(location);
		for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections())
			connection.onServiceConnected(location.getComponent(), locationBinder);
		start(new Intent(app, LauncherActivity.class), -1);
		settle(200);
	}

	public Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent, int requestCode) {
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			if (!stack.isEmpty())
				leave(stack.get(stack.size() - 1));
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
			Screen screen = new Screen(controller, requestCode);
			stack.add(screen);
			controller.create();
			alarmManagers.add((AlarmManager) controller.get().getSystemService(Context.ALARM_SERVICE));
			if (!controller.get().isFinishing()) {
				controller.start().postCreate(null).resume().visible();
				screen.resumed = true;
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the activity of the class (its name, or its simple name among the manifest's activities) in front, with no extras, as a launcher shortcut does. */
	public void startScreen(String className) throws Exception {
		for (android.content.pm.ActivityInfo activity : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities)
			if (activity.name.equals(className) || activity.name.endsWith("." + className)) {
				start(new Intent().setClassName(app, activity.name), -1);
				step();
				return;
			}
		throw new IllegalArgumentException("No activity " + className + " in the manifest");
	}

	/** Pauses and stops the screen when it is in front; one that finished as it was created never ran. */
	private static void leave(Screen screen) {
		if (screen.resumed)
			screen.controller.pause().stop();
		screen.resumed = false;
	}

	private File pickerAnswer;

	/**
	 * The file that the file pickers and the camera answer with from now on, as a phone's would.
	 * A picked file must lie in external storage.
	 */
	public void answerPickersWith(File file) {
		pickerAnswer = file;
	}

	/** The file picker answers with the external storage provider's document of the file; the camera writes the file to where it is asked to. */
	private void answerPicker(ShadowActivity.IntentForResult forResult) {
		Intent asked = forResult.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		Intent answer = null;
		try {
			if (Intent.ACTION_GET_CONTENT.equals(asked.getAction())) {
				String storage = Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator;
				answer = new Intent().setData(DocumentsContract.buildDocumentUri(EXTERNAL_DOCUMENTS,
						"primary:" + pickerAnswer.getCanonicalPath().substring(storage.length())));
			} else {
				try (java.io.OutputStream out = app.getContentResolver().openOutputStream((android.net.Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
					out.write(java.nio.file.Files.readAllBytes(pickerAnswer.toPath()));
				}
			}
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(current()).receiveResult(forResult.intent, Activity.RESULT_OK, answer);
	}

	private static final String EXTERNAL_DOCUMENTS = "com.android.externalstorage.documents";
	private static final String CAMERA_FILES = "com.draterio.crm.crmcompanion.camerafileprovider";

	/** One round of what the system would do: run queued work, start what was asked for. */
	private boolean step() {
		boolean changed = alarmsFire && fireAlarms();
		// the device's clock runs with the wall clock, so that animations and delayed work come due
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.max(0, now - clockAt)));
		clockAt = now;
		draw();
		// every start, by an activity or another context, with its request code (-1 without one)
		ShadowActivity.IntentForResult forResult;
		while (!stack.isEmpty() && (forResult = shadowOf(current()).getNextStartedActivityForResult()) != null) {
			shadowOf(app).getNextStartedActivity();
			ComponentName component = forResult.intent.getComponent();
			if (component != null && component.getPackageName().equals(app.getPackageName())) {
				start(forResult.intent, forResult.requestCode);
				changed = true;
			} else if (pickerAnswer != null && Intent.ACTION_CHOOSER.equals(forResult.intent.getAction())) {
				answerPicker(forResult);
				changed = true;
			} else {
				startedOutside.add(forResult.intent);
			}
		}
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null)
			changed |= runService(started);
		for (int i = stack.size() - 1; i >= 0; i--) {
			Screen screen = stack.get(i);
			if (!screen.controller.get().isFinishing())
				continue;
			stack.remove(i);
			ShadowActivity shadow = shadowOf(screen.controller.get());
			if (screen.requestCode >= 0 && i > 0)
				shadowOf(stack.get(i - 1).controller.get()).receiveResult(screen.controller.getIntent(), shadow.getResultCode(),
						shadow.getResultIntent());
			leave(screen);
			screen.controller.destroy();
			if (i == stack.size() && !stack.isEmpty()) {
				stack.get(stack.size() - 1).controller.restart().resume();
				stack.get(stack.size() - 1).resumed = true;
			}
			changed = true;
		}
		shadowOf(Looper.getMainLooper()).idle();
		return changed;
	}

	private Bitmap frame;

	/** Draws the screen when something in it changed, as the display does: a view that slides or scrolls moves on as it is drawn. */
	private void draw() {
		View decor = stack.isEmpty() ? null : current().getWindow().getDecorView();
		if (decor == null || decor.getWidth() == 0 || !decor.isDirty())
			return;
		if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight())
			frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(frame));
	}

	private boolean runService(Intent intent) {
		if (intent.getComponent() == null)
			return false;
		if (intent.getComponent().getClassName().equals(SyncService.class.getName())) {
			syncService.onStartCommand(intent, 0, 1);
			return true;
		}
		// the host sees a bind as a start too; a bind of the document service carries no request
		if (intent.filterEquals(documentService) && intent.getExtras() == null)
			return false;
		String name = intent.getComponent().getClassName();
		Runnable hook = beforeStart.remove(name);
		if (hook != null)
			hook.run();
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
			Service service = running.get(name);
			if (service == null || shadowOf(service).isStoppedBySelf())
				service = Robolectric.buildService(type, intent).create().get();
			alarmManagers.add((AlarmManager) service.getSystemService(Context.ALARM_SERVICE));
			if (service instanceof IntentService) {
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} else {
				running.put(name, service);
				service.onStartCommand(intent, 0, 1);
			}
			return true;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** From now on alarms fire as they come due (the start command's device; a test asks for it). */
	public void letAlarmsFire() {
		alarmsFire = true;
	}

	/** Fires the alarms that have come due, as the device's alarm manager does; a repeating one comes due again an interval later. */
	private boolean fireAlarms() {
		boolean fired = false;
		long now = System.currentTimeMillis();
		for (AlarmManager manager : alarmManagers)
			for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
				Long due = alarmsDue.get(alarm);
				if (due == null) {
					boolean wallClock = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
					due = wallClock ? alarm.getTriggerAtMs() : now + alarm.getTriggerAtMs() - SystemClock.elapsedRealtime();
					alarmsDue.put(alarm, due);
				}
				if (due > now || alarm.operation == null)
					continue;
				if (alarm.getIntervalMs() > 0)
					alarmsDue.put(alarm, Math.max(due + alarm.getIntervalMs(), now));
				else
					manager.cancel(alarm.operation);
				try {
					alarm.operation.send();
				} catch (android.app.PendingIntent.CanceledException e) {
					continue;
				}
				fired = true;
			}
		return fired;
	}

	/** The device's GPS provider gets a fix at the position, as a phone's GPS would. */
	public void location(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		step();
	}

	private static final SimpleDateFormat WHEN = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/**
	 * What a person does in the device's calendar app: with no words, lists the events; "add <start> <end> <title>",
	 * "move <start> <end> <title>" and "delete <title>" change one (times as yyyy-MM-dd HH:mm).
	 */
	public String calendar(String words) throws Exception {
		String[] word = words.trim().split("\\s+", 6);
		android.content.ContentResolver calendar = app.getContentResolver();
		ContentValues event = new ContentValues();
		String title = word[0].equals("delete") ? words.trim().substring(6).trim() : word.length > 5 ? word[5] : null;
		if (word[0].equals("add") || word[0].equals("move")) {
			event.put(Events.DTSTART, WHEN.parse(word[1] + " " + word[2]).getTime());
			event.put(Events.DTEND, WHEN.parse(word[3] + " " + word[4]).getTime());
		}
		if (word[0].equals("add")) {
			try (Cursor calendars = calendar.query(android.provider.CalendarContract.Calendars.CONTENT_URI, new String[] {"_id"}, null, null, "_id")) {
				if (!calendars.moveToFirst())
					throw new IllegalStateException("The device has no calendar");
				event.put(Events.CALENDAR_ID, calendars.getLong(0));
			}
			event.put(Events.TITLE, title);
			event.put(Events.EVENT_TIMEZONE, java.util.TimeZone.getDefault().getID());
			calendar.insert(Events.CONTENT_URI, event);
		} else if (word[0].equals("move") || word[0].equals("delete")) {
			long id = -1;
			try (Cursor found = calendar.query(Events.CONTENT_URI, new String[] {Events._ID}, Events.TITLE + "=? and " + Events.DELETED + "=0",
					new String[] {title}, null)) {
				if (!found.moveToFirst())
					throw new IllegalArgumentException("No event " + title);
				id = found.getLong(0);
			}
			if (word[0].equals("move"))
				calendar.update(ContentUris.withAppendedId(Events.CONTENT_URI, id), event, null, null);
			else
				calendar.delete(ContentUris.withAppendedId(Events.CONTENT_URI, id), null, null);
		} else if (!words.trim().isEmpty())
			throw new IllegalArgumentException("Unknown calendar step: " + words);
		step();
		StringBuilder text = new StringBuilder();
		try (Cursor events = calendar.query(Events.CONTENT_URI, new String[] {Events.TITLE, Events.DTSTART, Events.DTEND}, Events.DELETED + "=0", null,
				Events.DTSTART)) {
			while (events.moveToNext())
				text.append("  event ").append(WHEN.format(new Date(events.getLong(1)))).append(" - ").append(WHEN.format(new Date(events.getLong(2))))
						.append(": ").append(events.getString(0)).append('\n');
		}
		return text.toString();
	}

	/** The intents started for other apps (a viewer, a dialler), oldest first. */
	public List<Intent> startedOutside() {
		return startedOutside;
	}

	/** Runs the action once, just before the service of the type is next started. */
	public void beforeStarting(Class<? extends Service> type, Runnable action) {
		beforeStart.put(type.getName(), action);
	}

	/** Lets the main looper and the background work run for about the given time. */
	public void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			step();
			sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	/** Settles until the condition holds; false when it did not within the time. */
	public boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			step();
			if (condition.getAsBoolean())
				return true;
			sleep(20);
		}
		return condition.getAsBoolean();
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public boolean isAt(Class<? extends Activity> type) {
		return current() != null && current().getClass() == type;
	}

	public boolean waitForActivity(Class<? extends Activity> type, long millis) {
		return waitFor(() -> isAt(type), millis);
	}

	private int id(String name) {
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		if (id == 0)
			throw new IllegalArgumentException("No view id " + name);
		return id;
	}

	public View view(String idName) {
		View view = current().findViewById(id(idName));
		if (view == null)
			throw new IllegalArgumentException("No view " + idName + " on " + current().getClass().getSimpleName());
		return view;
	}

	/** The shown popup window, or null. */
	private PopupWindow popup() {
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		return popup != null && popup.isShowing() ? popup : null;
	}

	/** The dialog of the foreground screen shown last that still shows, or null. */
	private Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			android.content.Context owner = shown.get(i).getContext();
			while (!(owner instanceof Activity) && owner instanceof android.content.ContextWrapper)
				owner = ((android.content.ContextWrapper) owner).getBaseContext();
			if (shown.get(i).isShowing() && (owner == current() || !(owner instanceof Activity)))
				return shown.get(i);
		}
		return null;
	}

	/** What a finger reaches, topmost first: a shown popup, a shown dialog, the screen. */
	private List<View> windows() {
		List<View> roots = new ArrayList<View>();
		if (popup() != null)
			roots.add(popup().getContentView());
		if (dialog() != null)
			roots.add(dialog().getWindow().getDecorView());
		roots.add(current().getWindow().getDecorView());
		return roots;
	}

	/** The view of the id name, or else the one that shows the text, in the topmost window that has it. */
	private View find(String target) {
		int id = app.getResources().getIdentifier(target, "id", app.getPackageName());
		for (View root : windows()) {
			layOutLists(root);
			View view = id != 0 ? root.findViewById(id) : null;
			if (view == null)
				view = findByText(root, target);
			if (view != null)
				return view;
		}
		throw new IllegalArgumentException("Nothing shows " + target);
	}

	/** Lays a list out tall enough that its rows exist, as scrolling through it would show them. */
	private static void layOutLists(View view) {
		if (view instanceof AdapterView && !(view instanceof Spinner) && ((AdapterView<?>) view).getAdapter() != null
				&& ((AdapterView<?>) view).getChildCount() < ((AdapterView<?>) view).getAdapter().getCount()) {
			view.measure(0, 0);
			view.layout(view.getLeft(), view.getTop(), view.getLeft() + Math.max(view.getWidth(), 480), view.getTop() + 4000);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				layOutLists(((ViewGroup) view).getChildAt(i));
	}

	/** Types the text into the field key by key, so its key listener and input filters see each key. */
	public void type(String idName, String text) {
		EditText field = (EditText) find(idName);
		field.requestFocus();
		Editable typed = field.getText();
		typed.clear();
		for (char key : text.toCharArray())
			typed.insert(field.getSelectionEnd() < 0 ? typed.length() : field.getSelectionEnd(), String.valueOf(key));
		step();
	}

	/** Taps a view by its id name, or else the view that shows the text. */
	public void click(String target) {
		tap(find(target));
		step();
	}

	/**
	 * A finger's tap on the view: a clickable view that lies above it takes the tap; else the view or the nearest
	 * parent that handles clicks; else, in a list's row, the list's item click.
	 */
	private static void tap(View view) {
		View above = covering(view);
		if (above != null) {
			above.performClick();
			return;
		}
		for (View at = view; at.getParent() instanceof View; at = (View) at.getParent()) {
			if (at.isClickable() || at.hasOnClickListeners()) {
				at.performClick();
				return;
			}
			if (at.getParent() instanceof AdapterView && !(at.getParent() instanceof Spinner)) {
				AdapterView<?> list = (AdapterView<?>) at.getParent();
				int position = list.getPositionForView(at);
				list.performItemClick(at, position, list.getItemIdAtPosition(position));
				return;
			}
		}
		view.performClick();
	}

	/** The clickable view drawn above the middle of the view (the designer's overlay above a field), or null. */
	private static View covering(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		int x = at[0] + view.getWidth() / 2, y = at[1] + view.getHeight() / 2;
		for (View child = view; child.getParent() instanceof ViewGroup; child = (View) child.getParent()) {
			ViewGroup parent = (ViewGroup) child.getParent();
			for (int i = parent.getChildCount() - 1; i > parent.indexOfChild(child); i--) {
				View above = parent.getChildAt(i);
				above.getLocationInWindow(at);
				if (above.getVisibility() == View.VISIBLE && above.hasOnClickListeners() && x >= at[0] && x < at[0] + above.getWidth() && y >= at[1]
						&& y < at[1] + above.getHeight())
					return above;
			}
		}
		return null;
	}

	/** A long press on the row (or view) that shows the text: a list's row opens its context menu. */
	public void hold(String target) {
		View shown = find(target), row = shown;
		while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView))
			row = (View) row.getParent();
		(row.getParent() instanceof AdapterView ? row : shown).performLongClick();
		step();
	}

	/** Ticks the check box of the row that shows the text (a popup's role or type, say). */
	public void tick(String text) {
		for (View at = find(text); at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
			CompoundButton box = first(at, CompoundButton.class);
			if (box != null) {
				box.performClick();
				step();
				return;
			}
		}
		throw new IllegalArgumentException("No check box beside " + text);
	}

	/** The view of the type at or inside the view, or null. */
	public static <T> T first(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = first(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Picks the spinner's choice that shows the text; the spinner is a view or an item of the options menu. */
	public void choose(String spinnerId, String choice) {
		int id = id(spinnerId);
		View view = null;
		for (View root : windows())
			if (view == null)
				view = root.findViewById(id);
		if (view == null && menuItem(spinnerId) != null)
			view = menuItem(spinnerId).getActionView();
		Spinner spinner = (Spinner) view;
		for (int i = 0; i < spinner.getCount(); i++)
			if (findByText(spinner.getAdapter().getDropDownView(i, null, spinner), choice) != null) {
				spinner.setSelection(i);
				step();
				return;
			}
		throw new IllegalArgumentException(spinnerId + " offers no " + choice);
	}

	private static View findByText(View view, String text) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString().trim()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findByText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Taps an item that the options menu shows; "home" is the action bar's home button (the drawer's toggle). */
	public void menu(String idName) {
		Activity activity = current();
		if (idName.equals("home")) {
			android.support.v7.app.ActionBar bar = ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar();
			if ((bar.getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) == 0)
				throw new IllegalArgumentException("The action bar shows no home button");
			shadowOf(activity).clickMenuItem(android.R.id.home);
		} else {
			MenuItem item = menuItem(idName);
			if (item == null || !item.isVisible() || !item.isEnabled())
				throw new IllegalArgumentException("The menu shows no " + idName);
			shadowOf(activity).clickMenuItem(id(idName));
		}
		step();
	}

	/** The back key: it closes a shown popup or dialog first. */
	public void back() {
		if (popup() != null)
			popup().dismiss();
		else if (dialog() != null)
			dialog().onBackPressed();
		else
			current().onBackPressed();
		step();
	}

	/** The title the screen shows: its action bar's, where it has one. */
	public String title() {
		Activity activity = current();
		if (activity instanceof android.support.v7.app.AppCompatActivity
				&& ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar() != null)
			return String.valueOf(((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar().getTitle());
		return String.valueOf(activity.getTitle());
	}

	/** The foreground activity, its title and the texts and fields it shows. */
	public String describe() {
		StringBuilder text = new StringBuilder();
		Activity activity = current();
		text.append("[").append(activity.getClass().getName()).append("] ").append(title()).append('\n');
		layOutLists(activity.getWindow().getDecorView());
		describe(activity.getWindow().getDecorView(), text);
		Menu menu = optionsMenu();
		for (int i = 0; menu != null && i < menu.size(); i++)
			if (menu.getItem(i).isVisible())
				text.append("  (menu) ").append(safeName(menu.getItem(i).getItemId())).append(": ").append(menu.getItem(i).getTitle()).append('\n');
		if (dialog() != null) {
			text.append("  (dialog)\n");
			describe(dialog().getWindow().getDecorView(), text);
		}
		if (popup() != null) {
			text.append("  (popup)\n");
			layOutLists(popup().getContentView());
			describe(popup().getContentView(), text);
		}
		if (ShadowToast.shownToastCount() > toastsSeen) {
			toastsSeen = ShadowToast.shownToastCount();
			text.append("  (toast) ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		return text.toString();
	}

	private void describe(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			String value = ((TextView) view).getText().toString();
			String name = view.getId() > 0 && view.getId() != View.NO_ID ? safeName(view.getId()) : null;
			String kind = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ")
					: view instanceof EditText ? "field " : "";
			if (value.length() > 0 || name != null || view instanceof CompoundButton)
				text.append("  ").append(kind).append(name != null ? name + ": " : "").append(value).append('\n');
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				describe(((ViewGroup) view).getChildAt(i), text);
	}

	private String safeName(int id) {
		try {
			return app.getResources().getResourceEntryName(id);
		} catch (Exception e) {
			return null;
		}
	}

	/** A PNG of the foreground screen. */
	public void shot(File file) throws Exception {
		View root = current().getWindow().getDecorView();
		int width = root.getWidth() > 0 ? root.getWidth() : 480, height = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		List<View> above = windows();
		for (int i = above.size() - 2; i >= 0; i--) {
			View window = above.get(i);
			if (window.getWidth() == 0) {
				window.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
				window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
			}
			canvas.drawColor(0x66000000);
			canvas.save();
			canvas.translate((width - window.getWidth()) / 2f, (height - window.getHeight()) / 2f);
			window.draw(canvas);
			canvas.restore();
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	public MenuItem menuItem(String idName) {
		Menu menu = optionsMenu();
		return menu == null ? null : menu.findItem(id(idName));
	}

	/** The options menu that the screen's action bar shows (the menu the screen last made, without one). */
	private Menu optionsMenu() {
		View bar = current().getWindow().getDecorView().findViewById(android.support.v7.appcompat.R.id.action_bar);
		return bar instanceof android.support.v7.widget.Toolbar ? ((android.support.v7.widget.Toolbar) bar).getMenu() : shadowOf(current()).getOptionsMenu();
	}
}
