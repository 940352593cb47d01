/*
 * Holds a push registration's id, notification handle and expiry, built from a server JSON object
 * by fromJSONObject. isExpired compares the expiry against the current time.
 */
package com.draterio.fndmob.android.touchapps.services;

import com.dorravo.architecture.utilities.MetrixStringHelper;

import java.util.Date;

import org.json.JSONObject;

public class PushRegistration {
	private String mRegistrationId;
	
	private String mPnsHandle;
	
	private Date mExpirationTime;

	public String getRegistrationId() {
		return mRegistrationId;
	}

	public void setRegistrationId(String mRegistrationId) {
		this.mRegistrationId = mRegistrationId;
	}

	public String getPnsHandle() {
		return mPnsHandle;
	}

	public void setPnsHandle(String mPnsHandle) {
		this.mPnsHandle = mPnsHandle;
	}
	
	public Date getExpirationTime() {
		return mExpirationTime;
	}

	public void setExpirationTime(Date mExpirationTime) {
		this.mExpirationTime = mExpirationTime;
	}
	
	/**
	 * A registration without an expiration time never counts as expired.
	 */
	public boolean isExpired() {
		return (mExpirationTime != null && mExpirationTime.before(new Date()));
	}
	
	public static PushRegistration fromJSONObject(JSONObject data) {
		PushRegistration registration = new PushRegistration();
		// isNull is true for both a missing key and a JSON null, so either case leaves the field
		// null.
		if (!data.isNull("RegistrationId")) {
			registration.setRegistrationId(data.optString("RegistrationId"));
		}
		if (!data.isNull("PnsHandle")) {
			registration.setPnsHandle(data.optString("PnsHandle"));
		}
		if (!data.isNull("ExpirationTime")) {
			String strExpirationTime = data.optString("ExpirationTime");
			// An empty string is skipped, so the expiry stays null and isExpired returns false.
			if (!MetrixStringHelper.isNullOrEmpty(strExpirationTime))
			{
				Date expirationTime = jsonDateToDate(strExpirationTime);
				registration.setExpirationTime(expirationTime);
			}
		}
		
		return registration;
	}
	
	private static Date jsonDateToDate(String jsonDate) {
		int openIndex = jsonDate.indexOf("(");
		int closeIndex = jsonDate.indexOf(")");
		// Takes the text between the first "(" and the first ")": "/Date(1000)/" gives "1000",
		// read as milliseconds since the epoch. Without the parentheses, substring throws, and
		// extra characters such as an offset make Long.valueOf throw NumberFormatException.
		String	digits = jsonDate.substring(openIndex + 1, closeIndex);
		long millis = Long.valueOf(digits);
		return new Date(millis);
	}
}
