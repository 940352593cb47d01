/*
 * Declares typed getters that read one column, given by its index, from a JDBC result set. Each
 * getter can throw IfsException.
 */
package com.draterio.jsf.record;

import com.draterio.jsf.base.IfsException;

/**
 * Methods to retrieve data from a JDBC result set.
 */
public interface FndSqlData {
	public abstract java.math.BigDecimal getBigDecimal(int columnIndex)
		throws IfsException;
	/**
	 * Binary data is read in two ways: this overload hands the data to an output stream manager
	 * and returns a boolean, and the overload below returns the bytes.
	 */
	public abstract boolean getBinary(int columnIndex, FndOutputStreamManager outputStreamManager)
		throws IfsException;
	public abstract byte[] getBinary(int columnIndex)
		throws IfsException;
	public abstract boolean getBoolean(int columnIndex)
		throws IfsException;
	public abstract java.sql.Date getDate(int columnIndex)
		throws IfsException;
	public abstract double getDouble(int columnIndex)
		throws IfsException;
	public abstract long getLong(int columnIndex)
		throws IfsException;
	public abstract byte[] getLongRaw(int columnIndex)
		throws IfsException;
	public abstract String getLongText(int columnIndex)
		throws IfsException;
	public abstract String getString(int columnIndex)
		throws IfsException;
	public abstract String getText(int columnIndex)
		throws IfsException;
	public abstract java.sql.Time getTime(int columnIndex)
		throws IfsException;
	public abstract java.sql.Timestamp getTimestamp(int columnIndex)
		throws IfsException;
}
