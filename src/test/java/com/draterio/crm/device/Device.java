package com.draterio.crm.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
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
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import stubcalendar.CalendarProviderStandIn;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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

	public Device() {
		if (Boolean.getBoolean("device.log"))
			org.robolectric.shadows.ShadowLog.stream = System.out;
		// as on a device, external storage is mounted and holds the public directories (Download, Pictures)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarProviderStandIn.AUTHORITY);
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
			if (!controller.get().isFinishing()) {
				controller.start().postCreate(null).resume().visible();
				screen.resumed = true;
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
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
		boolean changed = false;
		shadowOf(Looper.getMainLooper()).idle();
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

	public void type(String idName, String text) {
		((EditText) view(idName)).setText(text);
		step();
	}

	/** Clicks a view by its id name, or else the dialog button or view that shows the text. */
	public void click(String target) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View view = null;
		int id = app.getResources().getIdentifier(target, "id", app.getPackageName());
		if (dialog != null && dialog.isShowing()) {
			view = findByText(dialog.getWindow().getDecorView(), target);
			if (view == null && id != 0)
				view = dialog.findViewById(id);
		}
		if (view == null) {
			view = id != 0 ? current().findViewById(id) : null;
		}
		if (view == null)
			view = findByText(current().getWindow().getDecorView(), target);
		if (view == null)
			throw new IllegalArgumentException("Nothing to click named " + target);
		view.performClick();
		step();
	}

	private static View findByText(View view, String text) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findByText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	public void menu(String idName) {
		Activity activity = current();
		shadowOf(activity).clickMenuItem(id(idName));
		step();
	}

	public void back() {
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
		describe(activity.getWindow().getDecorView(), text);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			text.append("  (dialog)\n");
			describe(dialog.getWindow().getDecorView(), text);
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
			if (value.length() > 0 || name != null)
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
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	public MenuItem menuItem(String idName) {
		return shadowOf(current()).getOptionsMenu().findItem(id(idName));
	}
}
