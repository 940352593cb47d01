package com.draterio.jsf.record;

import java.io.InputStream;

/**
 * Adds a readable input stream to the FndStreamManager contract.
 */
public interface FndInputStreamManager extends FndStreamManager {

	/**
	 * Return a stream from which data can be read.
	 * 
	 * @return input stream
	 */
	public InputStream getInputStream();
}
