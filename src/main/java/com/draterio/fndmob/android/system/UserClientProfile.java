/*
 * Keeps one lazily created user profile on top of ClientProfile, passing it the fixed name "User";
 * each get and set override only forwards to the superclass.
 */
package com.draterio.fndmob.android.system;

import android.content.Context;

import java.io.IOException;

/**
 * A profile used to store information specific to the currently logged in user. 
 */
public class UserClientProfile extends ClientProfile {

	private static UserClientProfile profile = null;
	
	/**
	 * The context from the first call creates the instance; later calls return that same instance
	 * and ignore the context they pass.
	 */
	public static UserClientProfile getDefault(Context context) {
		if (profile == null)
			profile = new UserClientProfile(context);
		return profile;
	}
	
	private UserClientProfile(Context context) {
		super(context, "User");
	}

	@Override
	public void set(String profileEntry, byte[] value) {
		super.set(profileEntry, value);
	}

	@Override
	public void set(String profileEntry, String value) {
		super.set(profileEntry, value);
	}

	@Override
	public byte[] get(String profileEntry, byte[] defaultValue) throws IOException {
		return super.get(profileEntry, defaultValue);
	}

	@Override
	public String get(String profileEntry, String defaultValue) {
		return super.get(profileEntry, defaultValue);
	}
}
