package com.draterio.fndmob.android.system;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.draterio.fndmob.android.R;
import com.draterio.fndmob.android.app.IfsActivity;
import com.dorravo.architecture.assistants.MetrixBarcodeAssistant;
import com.dorravo.architecture.utilities.MetrixPublicCache;

/**
 * The barcode button that IfsActivity shows while the keyboard is up: a tap scans into the field
 * that has the focus.
 */
public class IfsBarcodeBarUtil {

	public static ImageButton createBarcodeImageButton(final Activity activity) {
		ImageButton button = new ImageButton(activity);
		button.setImageResource(R.drawable.ic_action_zoom);
		button.setContentDescription(activity.getString(R.string.ScanBarcode));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View focused = activity.getCurrentFocus();
				if (focused == null)
					return;
				MetrixPublicCache.instance.addItem(IfsActivity.METRIX_VIEW_BARCODE_BUTTON_PRESSED, focused.getId());
				new MetrixBarcodeAssistant(activity).initiateScan();
			}
		});
		return button;
	}

	/** A bar holding the barcode button, added at the bottom of the root layout; hidden at first. */
	public static View createNewBarcodeBarLayout(Activity activity, ViewGroup root) {
		if (root == null)
			return null;
		LinearLayout bar = new LinearLayout(activity);
		bar.setGravity(android.view.Gravity.END);
		bar.addView(createBarcodeImageButton(activity));
		bar.setVisibility(View.GONE);
		root.addView(bar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return bar;
	}
}
