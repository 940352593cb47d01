package com.draterio.crm.device;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code, so that its TabWidget holds the tab indicators as on a device
 * (Robolectric's own shadow keeps the tabs in a list of its own).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/** Lets TabHost.TabSpec run its own code too. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
