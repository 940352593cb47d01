/*
 * Loads and stores customized designer layouts in the client profile under keys of the form
 * layoutName/orientation/size. Two static LRU caches sit in front of the profile: one holds parsed
 * layouts, the other remembers keys known to have no custom layout. Lookups fall back from the
 * requested screen size to smaller ones. The nested ConfigSettings reads designer tuning values
 * from a separate Config profile. clear empties both caches, so later lookups go back to the
 * profile.
 */
package com.draterio.fndmob.android.designer;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.util.LruCache;

import com.draterio.fndmob.android.system.ClientProfile;
import com.draterio.jsf.record.serialization.FndUtil;

import java.io.IOException;
import java.util.StringTokenizer;

public class DesignerClientProfile extends ClientProfile {
	/**
	 * Parsed layouts by key, at most 20 entries, shared by all instances.
	 */
	private static final LruCache<String, DesignerLoader.StoredLayout> customLayouts = new LruCache<String, DesignerLoader.StoredLayout>(20);
	/**
	 * Keys with no custom layout, at most 50 entries; any entry means a lookup, so the stored
	 * value does not matter.
	 */
	private static final LruCache<String, Boolean> defaultLayouts = new LruCache<String, Boolean>(50);
	
	public DesignerClientProfile(Context context) {
		super(context, "Templates");
	}
	
	private ClientProfileValue queryProfile(String layoutName, String orientation, String size, boolean matchSize) {				
		int layoutNameLen = layoutName.length();
		int orientationLen = orientation.length();				
		// Matches entries whose profile_entry starts with "name/orientation/", doubling single
		// quotes for the SQL literal. For example, "Main" and "port" compare the first 10
		// characters with "Main/port/".
		ClientProfileValue[] values = super.query(" substr(profile_entry,1,"+(layoutNameLen + orientationLen + 2)+")='" + layoutName.replace("'", "''") + "/" + orientation.replace("'", "''") + "/'");
		
		if (values != null && values.length > 0) {
			int targetSize = -1;
			// Ordered from largest to smallest, so searching from the requested index onward falls
			// back only to smaller sizes.
			String[] sizes = { sizeToString(Configuration.SCREENLAYOUT_SIZE_LARGE), sizeToString(Configuration.SCREENLAYOUT_SIZE_NORMAL), sizeToString(Configuration.SCREENLAYOUT_SIZE_SMALL) };
			for (int i = 0; i < sizes.length; i++)
				if (sizes[i].equals(size)) {
					targetSize = i;
					break;
				}
			
			// getFromProfile always passes a known size, because sizeToString maps any unknown
			// value to "normal".
			if (targetSize == -1) {
				throw new RuntimeException("unknown size");
			}
			
			// For "normal", the loop tries entries ending in "/normal" and then "/small", never
			// "/large", and returns the first match.
			for (int i = targetSize; i < sizes.length; i++) {
				for (int j = 0; j < values.length; j++) {
					int index = values[j].profileEntry.lastIndexOf('/');
					if (index > -1) {
						String temp = values[j].profileEntry.substring(index + 1);
						if (sizes[i].equals(temp)) {
							return values[j];
						}
					}
				}
			}
			
		}
		return null;
	}

	final DesignerLoader.StoredLayout getFromProfile(String layoutName, String orientation, int size) throws Exception {
		String sz = sizeToString(size);
		String key = layoutName + "/" + orientation + "/" + sz;
		// Checks the parsed-layout cache first, then the no-layout cache, and queries the profile
		// only when both miss.
		DesignerLoader.StoredLayout cached = customLayouts.get(key);
		if (cached == null) {
			if (defaultLayouts.get(key) == null) {
				ClientProfileValue cpv = queryProfile(layoutName, orientation, sz, false);
				if (cpv != null) {
					if (cpv.profileBinaryValue != null) {
						// The stored value is Base64 text holding the JSON storage bytes; a null
						// root, like no row, falls through to being remembered as default.
						byte[] bytes = FndUtil.fromBase64Text(cpv.profileBinaryValue);
						DesignerStorage.JsonReaderStorage jsr = DesignerStorage.getReader(bytes);
						DesignerStorage.StorageNode root = jsr.getRoot();						
						if (root != null) {
							final DesignerLoader.StoredLayout layout = new DesignerLoader.StoredLayout(root);
							customLayouts.put(key, layout);
							return layout;
						}
					}
				}
				
				// Remember that no custom layout exists so it won't be queried again
				defaultLayouts.put(key, false); 
			} else {
				// Layout is default, dont try
				return null;
			}
		} else {
			// Cache hit
			return cached;
		}
		
		return null;
	}

	/**
	 * With a template, wraps it in a root node named by the key and caches the layout, writing to
	 * the profile only when commit is true. Without one, the stored entry and the cached layout
	 * are removed.
	 */
	final void setProfile(String layoutName, String orientation, int size, DesignerLoader.StoredLayout layout, boolean commit) throws Exception {
		String key = layoutName + "/" + orientation + "/" + sizeToString(size);
		if (layout != null && layout.getTemplate() != null) {
			DesignerStorage.StorageNode root = new DesignerStorage.StorageNode(key);
			root.addNode(layout.getTemplate());
			DesignerStorage.JsonWriterStorage jsw = new DesignerStorage.JsonWriterStorage(root);
			if (commit) {
				super.set(key, jsw.getBytes());
			}
			
			customLayouts.put(key, layout);
			// The key has a custom layout now, so any earlier "no layout" marker is dropped.
			defaultLayouts.remove(key);
		} else {
			// Remove layout from profile
			super.clear(key);
			customLayouts.remove(key);
		}
	}

	private String sizeToString(int size) {
		String s;
		switch (size) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			s = "small";
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			s = "normal";
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			s = "large";
			break;
		// Any value other than small, normal or large is treated as "normal".
		default:
			s = "normal";
			break;
		}
		return s;
	}

	public static void clear() {
		defaultLayouts.evictAll();
		customLayouts.evictAll();
	}

	/**
	 * Splits on semicolons and trims each token, so "0.3; 0.7" gives {0.3, 0.7}. Any bad token
	 * makes the whole result null, and an empty string gives an empty array.
	 */
	static float[] parseWeightsArray(String weights) {
		if (weights != null) {
			try {
				StringTokenizer ws = new StringTokenizer(weights, ";");
				float[] fs = new float[ws.countTokens()];
				int i = 0;
				while (ws.hasMoreTokens()) {
					String token = ws.nextToken().trim();
					Float f = Float.valueOf(token);
					fs[i++] = f;
				}
				return fs;
			} catch (NumberFormatException nfe) {
			}
		}
		return null;
	}
	
	/**
	 * Designer settings with built-in defaults, overwritten by matching entries from the Config
	 * profile.
	 */
	static class ConfigSettings implements IProfileEntryCallback {
		/* exit_double_click_timeout */
		int exitDoubleClickTimeout = 5000;
		
		/* width_adjustment */
		float widthAdjustment = 0.05f;
		
		/* sort_lists */
		boolean sortLists = true;
		
		/* show_large_edit_if_longer_than */
		int showLargeEditIfLongerThan = 100;		
		
		/* default_column_weights = <float>{;<float>} */
		float[] defaultColumnWeights = null;
		
		/* add_new_dialog_hide_columns_already_in_use */
		boolean hideColumnsAlreadyInUse = true;
				
		@Override
		public void entry(String profileEntry, String profileValue) {
			if ("exit_double_click_timeout".equalsIgnoreCase(profileEntry)) {
				// Entry names match case-insensitively and unknown names are ignored; a
				// non-numeric value for an integer or float setting throws NumberFormatException.
				exitDoubleClickTimeout = Integer.parseInt(profileValue);
			}
			else if ("width_adjustment".equalsIgnoreCase(profileEntry)) {
				widthAdjustment = Float.parseFloat(profileValue);
			}
			else if ("sort_lists".equalsIgnoreCase(profileEntry)) {
				sortLists = Boolean.parseBoolean(profileValue);
			}
			else if ("show_large_edit_if_longer_than".equalsIgnoreCase(profileEntry)) {
				showLargeEditIfLongerThan = Integer.parseInt(profileValue);
			}
			else if ("default_column_weights".equalsIgnoreCase(profileEntry)) {
				defaultColumnWeights = parseWeightsArray(profileValue);
			}
			else if ("add_new_dialog_hide_columns_already_in_use".equalsIgnoreCase(profileEntry)) {
				hideColumnsAlreadyInUse = Boolean.parseBoolean(profileValue);
			}
		}

		/**
		 * Passes this object as the entry callback when querying the Config profile. An
		 * IOException is only printed, so any settings not yet read keep their defaults. It
		 * returns this so the call can be chained.
		 */
		ConfigSettings load(Context context) {
			final ClientProfile cp = new ClientProfile(context, "Config");
			try {
				cp.query(this);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			return this;
		}		
	}
}
