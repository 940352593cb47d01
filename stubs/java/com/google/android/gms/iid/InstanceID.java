/*
 * Stand-in for Google's instance ID, part of a messaging service that can't be had here (see
 * stubs/README.md). The app's instance id is made once and kept in its preferences; a token is
 * that id with the scope and the sender it is for. An empty sender is refused, as the service does.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
	private final String id;

	private InstanceID(String id) {
		this.id = id;
	}

	public static InstanceID getInstance(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
		String id = preferences.getString("id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			preferences.edit().putString("id", id).commit();
		}
		return new InstanceID(id);
	}

	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		if (authorizedEntity.isEmpty())
			throw new IOException("INVALID_SENDER");
		return id + ":" + scope + ":" + authorizedEntity;
	}
}
