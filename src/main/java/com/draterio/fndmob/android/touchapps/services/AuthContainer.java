package com.draterio.fndmob.android.touchapps.services;

import android.util.Base64;

import java.security.cert.X509Certificate;

/**
 * Carries the information collected and used in an authentication process
 */
public final class AuthContainer {
	// the public key of the certificate
	private byte[] publicKey;
	// the session token identifying the authenticated session
	private String token;
	// a flag indicating if authentication was successful
	private boolean isAuthenticated = false;
	// a flag indicating invalid or expired authentication
	private boolean mReAuthRequired = false;
	// the error message
	private String error;

	/**
	 * Sets the public key from the passed certificate
	 * 
	 * @param cert the certificate, may be null
	 */
	void setPublicKeyFromCertificate(X509Certificate cert) {
		// With no certificate a fixed three-byte key is stored, so publicKey is non-null after any
		// call.
		if (cert != null) {
			publicKey = cert.getPublicKey().getEncoded();
		} else {
			// dummy key when no certificate is available
			publicKey = new byte[] { 1, 2, 3 };
		}
	}

	/**
	 * Returns the public key as a Base64 encoded string.
	 * 
	 * @return the Base64 encoded public key
	 */
	String getPublicKeyAsString() {
		// publicKey stays null until setPublicKeyFromCertificate runs. DEFAULT output is
		// line-wrapped and ends with a newline.
		return Base64.encodeToString(publicKey, Base64.DEFAULT);
	}

	/**
	 * Returns the public key of the certificate used by the user in this authentication.
	 * 
	 * @return public key
	 */
	byte[] getPublicKey() {
		// Returns the stored array itself; changes by the caller change this container's key.
		return publicKey;
	}

	/**
	 * Sets the token for the authenticated user.
	 * @param id the session token
	 */
	void setToken(String id) {
		this.token = id;
	}

	/**
	 * Returns the token for the authenticated user.
	 * @return the session token
	 */
	String getToken() {
		return token;
	}

	/**
	 * Sets the authenticated flag to true.
	 */
	void setAuthenticated() {
		// One-way: no method clears the flag once set.
		isAuthenticated = true;
	}

	/**
	 * Returns true if the authentication was successful.
	 * @return true if authenticated
	 */
	public boolean isAuthenticated() {
		return isAuthenticated;
	}

	/**
	 * Indicates that a new re-authentication is required for the session to work.
	 *
	 * @param value true if re-authentication is required
	 */
	public void setReAuthRequired(boolean value) {
		// Independent of isAuthenticated; both flags can be true at once.
		this.mReAuthRequired = value;
	}

	/**
	 * Returns true if re-authentication is required for the session to function.
	 *
	 * @return true if re-authentication is required
	 */
	public boolean reAuthRequired() {
		return mReAuthRequired;
	}

	/**
	 * Sets the error message, if any.
	 * @param msg the error message
	 */
	void setErrorMessage(String msg) {
		error = msg;
	}

	/**
	 * Returns any error message from the authentication process.
	 * @return the error message, or null if none was set
	 */
	public String getErrorMessage() {
		return error;
	}
}
