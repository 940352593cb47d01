/*
 * Shows an About dialog fragment with the app and framework versions, an encryption note when the
 * database is encrypted, and the app icon beside the title. The dialog itself is built without a
 * title bar and closes on a touch outside it, while the inflated view is filled in onCreateView.
 * The license text is loaded lazily: it is read from a raw resource only when the user taps the
 * button, which then hides itself so the read happens once per view.
 */
package com.draterio.fndmob.android.system;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.draterio.fndmob.android.R;
import com.draterio.fndmob.android.global.MobileGlobal;
import com.dorravo.architecture.assistants.MetrixApplicationAssistant;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class About extends DialogFragment {
	private static final String TAG = About.class.getSimpleName();

	/**
	 * Takes no arguments and sets no bundle, since every instance shows the same content.
	 */
	public static About newInstance() {
		return new About();
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setCanceledOnTouchOutside(true);
		// The title feature must be requested before the dialog's content is set, which happens
		// after this method returns and the inflated view is attached.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	@SuppressLint("StringFormatMatches")
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.about, container, false);

		TextView versionInfo = (TextView) v.findViewById(R.id.about_app_version);
	    versionInfo.setText(getString(R.string.app_version, MetrixApplicationAssistant.getAppVersion(getActivity()), getString(R.string.framework_version_string)));

		TextView frameworkVersionInfo = (TextView) v.findViewById(R.id.about_fw_version);
		frameworkVersionInfo.setText(getString(R.string.fw_version, getString(R.string.framework_version_string)));

		if (MobileGlobal.getEncryptDatabase(getActivity())) {
			// Show information about encryption.
			((TextView) v.findViewById(R.id.about_encryption_info)).setVisibility(View.VISIBLE);
		}

		// hide extra area so not empty space.
		TextView appAboutText = (TextView) v.findViewById(R.id.about_app_info);
		// Whitespace-only text counts as empty, so the view is removed from layout with GONE
		// instead of leaving a blank gap.
		if (appAboutText.getText().toString().trim().length() == 0) {
			appAboutText.setVisibility(View.GONE);
		}

		TextView appTitle = (TextView) v.findViewById(R.id.about_app_title);
		// A missing package name only logs the error, and the title then shows without an icon.
		try {
			Drawable appIcon = getActivity().getPackageManager().getApplicationIcon(getActivity().getPackageName());
			appTitle.setCompoundDrawablesWithIntrinsicBounds(appIcon, null, null, null);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "onCreateView(): " + e.getMessage(), e);
		}

		Button showLicenses = (Button) v.findViewById(R.id.show_licenses);
		showLicenses.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				TextView licensesLabel = (TextView) v.findViewById(R.id.app_licenses_label);
				// Hiding the button stops a second tap from reading the resource again.
				button.setVisibility(View.GONE);
				licensesLabel.setVisibility(View.VISIBLE);

				TextView licenses = (TextView) v.findViewById(R.id.app_licenses);
				licenses.setMovementMethod(ScrollingMovementMethod.getInstance());
				licenses.setVisibility(View.VISIBLE);
				try {
					InputStream is = getResources().openRawResource(R.raw.licenses);
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
					String line;
					StringBuilder sb = new StringBuilder();
					// Lines are joined with no separator, and a newline is added only after a
					// blank line, so blank lines mark paragraph breaks; for example the lines a,
					// b, an empty line and c give the text ab, a line break, then c.
					while ((line = br.readLine()) != null) {
						sb.append(line);
						if (line.length() == 0) {
							sb.append('\n');
						}
					}
					licenses.setText(sb);
				} catch (IOException ioException) {
					// Ignore.
				}
			}
		});

		return v;
	}

}
