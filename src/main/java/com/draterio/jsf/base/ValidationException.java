package com.draterio.jsf.base;

import com.draterio.jsf.record.FndAbstractRecord;
import com.draterio.jsf.record.serialization.FndBufferUtil;
import com.draterio.jsf.record.serialization.FndUtil;

import java.io.IOException;

/**
 * The superclass constructor runs first, then the error code is replaced with VALIDATION_ERROR.
 * The exception also carries extra info, either a ready-made string or an encoded record.
 */
public class ValidationException extends ApplicationException {

	private String extraInfo;

	/**
	 * Constructor taking the extra info as a ready-made string.
	 * 
	 * @param extraInfo
	 *            The extra info.
	 * @param msg
	 *            The message.
	 */
	public ValidationException(String extraInfo, String msg) {
		super(msg);
		// This has to follow super(...), so that it replaces whatever code the superclass
		// constructor set.
		this.error = VALIDATION_ERROR;
		this.extraInfo = extraInfo;
	}

	/**
	 * Constructor taking the invalid record, which is formatted into the extra info if not null.
	 * 
	 * @param rec
	 *            The invalid record.
	 * @param msg
	 *            The message.
	 */
	public ValidationException(FndAbstractRecord rec, String msg) {
		super(msg);
		this.error = VALIDATION_ERROR;
		// With a null record, extraInfo stays null.
		setExtraInfo(rec);
	}

	public ValidationException(FndAbstractRecord rec, String msg, String param1) {
		super(msg, param1);
		this.error = VALIDATION_ERROR;
		setExtraInfo(rec);
	}

	public ValidationException(FndAbstractRecord rec, String msg, String param1, String param2) {
		super(msg, param1, param2);
		this.error = VALIDATION_ERROR;
		setExtraInfo(rec);
	}

	public ValidationException(FndAbstractRecord rec, String msg, String param1, String param2, String param3) {
		super(msg, param1, param2, param3);
		this.error = VALIDATION_ERROR;
		setExtraInfo(rec);
	}

	public ValidationException(FndAbstractRecord rec, String msg, String param1, String param2, String param3,
			String param4) {
		super(msg, param1, param2, param3, param4);
		this.error = VALIDATION_ERROR;
		setExtraInfo(rec);
	}

	public ValidationException(FndAbstractRecord rec, String msg, String param1, String param2, String param3,
			String param4, String param5) {
		super(msg, param1, param2, param3, param4, param5);
		this.error = VALIDATION_ERROR;
		setExtraInfo(rec);
	}

	@Override
	public String getExtraInfo() {
		return extraInfo;
	}

	/**
	 * Sets the extra info from the given record, unless the record is null.
	 */
	public void setExtraInfo(FndAbstractRecord rec) {
		if (rec != null) {
			setInvalidRecord(rec);
		}
	}

	/**
	 * Sets the invalid record that caused a validation exception, formatted and Base64 encoded, as extra info.
	 */
	public void setInvalidRecord(FndAbstractRecord rec) {

		// Checked formatting failures are rethrown as an unchecked IfsRuntimeException, with the
		// original kept as the cause. This is why the constructors that call this method declare
		// no checked exceptions.
		try {
			extraInfo = FndUtil.toBase64Text(FndBufferUtil.formatRecord(rec));
		} catch (IOException e) {
			throw new IfsRuntimeException(e, "FNDSETINVREC:Formatting of invalid record failed: &1", e.getMessage());
		} catch (ParseException e) {
			throw new IfsRuntimeException(e, "FNDSETINVREC:Formatting of invalid record failed: &1", e.getMessage());
		}
	}
}
