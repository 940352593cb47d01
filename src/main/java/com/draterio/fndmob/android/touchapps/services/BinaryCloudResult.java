package com.draterio.fndmob.android.touchapps.services;

import org.apache.http.HttpEntity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The body of a binary (document) answer from the server.
 */
public class BinaryCloudResult {
	private final HttpEntity entity;

	public BinaryCloudResult(HttpEntity entity) {
		this.entity = entity;
	}

	/** The body; empty when the answer had none. */
	public InputStream getInputStream() throws IOException {
		return entity == null ? new ByteArrayInputStream(new byte[0]) : entity.getContent();
	}
}
