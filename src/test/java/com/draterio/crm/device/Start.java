package com.draterio.crm.device;

import android.Manifest;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start command: runs the app under Robolectric from its launcher activity and drives it from
 * a steps file, one step a line (the README lists them). After each step it prints the foreground
 * screen; at the end it writes a PNG.
 * Arguments: the steps file and the picture to write (screen.png when not given).
 */
@RunWith(AppProcessRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		System.setProperty("start.steps", args[0]);
		System.setProperty("start.shot", args.length > 1 ? args[1] : "screen.png");
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		String steps = System.getProperty("start.steps");
		if (steps == null)
			return;
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.CAMERA);
		Device device = new Device();
		device.letAlarmsFire();
		System.out.println(device.describe());
		for (String line : Files.readAllLines(new File(steps).toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			System.out.println("> " + line);
			String[] step = line.split("\\s+", 3);
			switch (step[0]) {
			case "type":
				device.type(step[1], step.length > 2 ? step[2] : "");
				break;
			case "click":
				device.click(line.substring(6).trim());
				break;
			case "choose":
				device.choose(step[1], step[2]);
				break;
			case "tick":
				device.tick(line.substring(4).trim());
				break;
			case "hold":
				device.hold(line.substring(4).trim());
				break;
			case "start":
				device.startScreen(step[1]);
				break;
			case "location":
				device.location(Double.parseDouble(step[1]), Double.parseDouble(step[2]));
				break;
			case "calendar":
				System.out.print(device.calendar(line.substring(8)));
				break;
			case "menu":
				device.menu(step[1]);
				break;
			case "back":
				device.back();
				break;
			case "wait":
				device.settle(step.length > 1 ? Long.parseLong(step[1]) : 3000);
				break;
			case "shot":
				device.shot(new File(step[1]));
				break;
			case "pick":
				// the phone's file lies in its Download folder, where the picker finds it
				File picked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), new File(step[1]).getName());
				picked.getParentFile().mkdirs();
				Files.copy(new File(step[1]).toPath(), picked.toPath(), StandardCopyOption.REPLACE_EXISTING);
				device.answerPickersWith(picked);
				break;
			default:
				throw new IllegalArgumentException("Unknown step: " + line);
			}
			device.settle(300);
			System.out.println(device.describe());
		}
		device.shot(new File(System.getProperty("start.shot")));
	}
}
