/*
 * Holds the per-call context that travels with a request: a list of top-level attributes and a
 * list of named records. The named records include the FND_CONTEXT system record, APP_CONTEXT and
 * ERROR. Most typed fields (language, locale, domain, run-as, flags) are references to attributes
 * inside the FND_CONTEXT record. Setters create such an attribute on first use and add it there,
 * and parse rebinds every reference after reading a stream. format and parse write and read a
 * delimiter-based token stream, which Java serialization also reuses. Static accessors delegate to
 * one lazily created current context held in a single static field.
 */
package com.draterio.jsf.base;

import com.draterio.jsf.internal.FndAttributeInternals;
import com.draterio.jsf.internal.FndRecordInternals;
import com.draterio.jsf.record.FndAbstractRecord;
import com.draterio.jsf.record.FndAttribute;
import com.draterio.jsf.record.FndAttributeType;
import com.draterio.jsf.record.FndBoolean;
import com.draterio.jsf.record.FndRecord;
import com.draterio.jsf.record.FndStorageType;
import com.draterio.jsf.record.FndText;
import com.draterio.jsf.record.serialization.FndAutoString;
import com.draterio.jsf.record.serialization.FndRecordFormat;
import com.draterio.jsf.record.serialization.FndRecordSerialization;
import com.draterio.jsf.record.serialization.FndTokenReader;
import com.draterio.jsf.record.serialization.FndTokenWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * Concrete contexts come from FndFramework.newContext(); subclasses may override the protected
 * hooks such as getCurrentImplementationMode(handler) and setIfsLanguage.
 */
public abstract class FndContext implements FndRecordSerialization, Serializable {

	/**
	 * Top-level records in the order format writes them. format and findRecord cast each entry to
	 * FndRecord, so only FndRecord instances are expected here; parse replaces a record with the
	 * same name in place.
	 */
	protected List<FndAbstractRecord> records;
	
	/**
	 * Also kept in the attributes list. parse rewrites a received XML value to BUF and records the
	 * original in externalBodyType.
	 */
	protected FndAttribute bodyType;	// The body type
	protected transient String directoryId;		// The application user directory ID
	
	/**
	 * Written by format before any record. setStatus inserts STATUS at index 0, so it is formatted
	 * first.
	 */
	protected List<FndAttribute> attributes;

	/**
	 * These are built with new String, so they are distinct objects from equal literals; getStatus
	 * returns UNKNOWN when no status attribute exists.
	 */
	public static final String ERROR = new String("ERROR");
	public static final String DONE = new String("DONE");
	public static final String UNKNOWN = new String("UNKNOWN");

	/**
	 * ALL is the default returned by getSerializationMode, and DIFF is the only other value
	 * validateSerializationMode accepts.
	 */
	public static final String ALL = "ALL";

	public static final String DIFF = "DIFF";

	protected FndRecord appContext;		// Application context stored as a record

	/**
	 * Either created by setStatus in the top-level attributes, or taken from the parsed STATUS
	 * attribute (top level or inside FND_CONTEXT).
	 */
	private FndAttribute status = null;	// Status of the previous call processed in this context

	/**
	 * Transient, so a deserialized context generates a fresh id on first use.
	 */
	private transient String taskId = null; // Id for a task used in the DEBUG files

	protected FndRecord sysContext;		// System context used with most calls

	/**
	 * Transient; readObject sets it back to true explicitly.
	 */
	private transient boolean useXA = true;	// Use XA transactions?

	/**
	 * Only ever set to 1 by parse; a later parse whose body type is not XML leaves it unchanged.
	 */
	private int externalBodyType = 0;	// Mirrored external body type (bodyType is modified when parsed)

	private FndStorageType storageType = FndStorageType.STANDARD_STORAGE;

	protected FndRecord errormsg;		// Error info record

	protected FndRecord warningmsg;		// Warning info record

	protected FndRecord userInfo;		// User info messages

	protected FndRecord debugInfo;		// Debug information and flags

	/**
	 * Accumulates debug text. It reaches the DEBUG record's OUTPUT attribute only when
	 * setDebugOutToContext runs, from format, debug or getDebugOutput.
	 */
	private FndAutoString debugOutBuffer = new FndAutoString();
										// This buffer contains the debug output
	protected FndRecord counters;		// Contains counter values used for debug

	protected FndRecord callRouting;	// Call routing record

	protected FndAttribute domain;	// Application domain

	private FndAttribute encyptionEnabled;	// Encryption enabled flag

//	Language and localization
	protected FndAttribute language;	// ISO language code
	protected FndAttribute locale;	// RFC3066 language + country code
	/**
	 * Transient; after deserialization it is rebuilt only by validateLocaleAndLanguage during
	 * parse.
	 */
	protected transient Locale javaLocale;	// Java locale object derived from the locale value

	protected FndAttribute interactiveMode;	// Used to see if a call issued by a human or none

	protected FndAttribute plsqlDebugger;	// Host/Port combination for PLSQL debugger

	protected FndAttribute operation; 	// Operation

	protected FndAttribute requestId;	// Request id

	protected FndAttribute mobileClient; // Mobile client mode flag

	protected FndAttribute sqlTrace;	// SQL trace flag

	/**
	 * Built once on first query from the GENERIC_ASPECTS attribute; later changes to that
	 * attribute are not picked up.
	 */
	private transient Map<String, String> genericAspects;

	/**
	 * Not part of the token stream; writeObject sends it as a separate object after the formatted
	 * text.
	 */
	protected byte[] fndSecurityData;

	protected FndAttribute runAs;
	protected FndAttribute serializationMode;

	/**
	 * Defaults to SERVER for a newly constructed context and is not part of the token stream.
	 */
	private transient FndRecordFormat.SerializationTarget serializationTarget = FndRecordFormat.SERVER;

	/**
	 * One context for the whole class, not per thread, created lazily by getCurrentContext.
	 */
	private static FndContext currentCtx;

	/**
	 * Created lazily per context with Locale.US; callers receive the shared instance, not a copy.
	 */
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat debugDateFormat;
	private SimpleDateFormat timeFormat;
	private SimpleDateFormat xmlTimeFormat, xmlTimestampFormat;
	private SimpleDateFormat timestampFormat;

	public static final int ONLINE_CLIENT = 1;
	public static final int OFFLINE_CLIENT = 2;
	public static final int SERVER = 3;
	/**
	 * Not part of the token stream, so only local code changes it through
	 * setCurrentImplementationMode.
	 */
	private int implementationMode = OFFLINE_CLIENT;

	private static final String defaultDateFormat = "yyyy-MM-dd";
	private static final String defaultTimeFormat = "HH.mm.ss";
	private static final String defaultDebugTimeFormat = "HH:mm:ss.SSS";

	private static final String defaultXMLTimeFormat = "HH:mm:ss";
	private static final String defaultXMLTimestampFormat = "yyyy-MM-dd'T'HH:mm:ss";

	private static final String defaultTimestampFormat = "yyyy-MM-dd-HH.mm.ss";

	/**
	 * Only the two lists are created; every record and attribute is added lazily by its getter or
	 * setter, or by parse.
	 */
	protected FndContext() {
		records = new ArrayList<FndAbstractRecord>();
		attributes = new ArrayList<FndAttribute>();
	}

	/**
	 * Aliases the other context's lists, records and attributes instead of copying them, so
	 * changes through either context are seen by both. directoryId, taskId, useXA, genericAspects,
	 * implementationMode, serializationTarget and the date formats keep this context's own values.
	 */
	protected void assign(FndContext ctx) {
		records = ctx.records;
		attributes = ctx.attributes;
		appContext = ctx.appContext;
		sysContext = ctx.sysContext;
		errormsg = ctx.errormsg;
		userInfo = ctx.userInfo;
		warningmsg = ctx.warningmsg;
		debugInfo = ctx.debugInfo;
		debugOutBuffer = ctx.debugOutBuffer;
		counters = ctx.counters;
		callRouting = ctx.callRouting;
		domain = ctx.domain;
		language = ctx.language;
		runAs = ctx.runAs;
		serializationMode = ctx.serializationMode;
		locale = ctx.locale;
		javaLocale = ctx.javaLocale;
		interactiveMode = ctx.interactiveMode;
		plsqlDebugger = ctx.plsqlDebugger;
		operation = ctx.operation;
		bodyType = ctx.bodyType;
		requestId = ctx.requestId;
		status = ctx.status;
		externalBodyType = ctx.externalBodyType;
		fndSecurityData = ctx.fndSecurityData;
		storageType = ctx.storageType;
		encyptionEnabled = ctx.encyptionEnabled;
		sqlTrace = ctx.sqlTrace;
		mobileClient = ctx.mobileClient;
	}

	/**
	 * Replaces default field serialization entirely: the context is written as UTF-8 token text,
	 * then the security bytes. The flush must come before writeObject so the buffered text
	 * precedes the byte array in the stream. An IfsException becomes an IOException that keeps
	 * only the message.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		try {
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
			FndTokenWriter writer = new FndTokenWriter(bw);
			format(writer);
			bw.flush();
			out.writeObject(fndSecurityData);
		} catch (IfsException e) {
			throw new IOException("Serialization of FndContext failed: " + e.getMessage());
		}
	}

	/**
	 * No default fields are read, so the lists, debug buffer and useXA are rebuilt before parsing.
	 * The reads must follow writeObject's order: token stream first, then the byte array.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		try {
			records = new ArrayList<FndAbstractRecord>();
			attributes = new ArrayList<FndAttribute>();
			useXA = true;
			debugOutBuffer = new FndAutoString();
			FndTokenReader reader = new FndTokenReader(in, "UTF-8");
			parse(reader);
			fndSecurityData = (byte[]) in.readObject();
		} catch (IfsException e) {
			throw new IOException("Deserialization of FndContext failed: " + e.getMessage());
		}
	}

	/**
	 * Creates the context through the framework on first access; this lazy check is not
	 * synchronized.
	 */
	public static FndContext getCurrentContext() {
		if (currentCtx == null) {
			currentCtx = FndFramework.getFramework().newContext();
		}
		return currentCtx;
	}

	public static void setCurrentContext(FndContext ctx) {
		currentCtx = ctx;
	}

	/**
	 * The first call creates a STATUS text attribute at the front of attributes; later calls
	 * overwrite its value in place.
	 */
	private void setStatus(String value) {
		if (status == null) {
			status = new FndText("STATUS", value);
			attributes.add(0, status);
		} else {
			FndAttributeInternals.internalSetValue(status, value);
		}
	}

	// //////////////////////
	//      ERROR RELATED      //
	// //////////////////////

	public void setErrorMessage(String name, String category, String message) {
		// Builds an ERROR record with fixed SEVERITY "1". setContextRecord replaces any existing
		// top-level ERROR record at its old position instead of appending a second one.
		FndRecord error = new FndRecord("ERROR");
		error.add("CATEGORY", category);
		error.add("MESSAGE", message);
		error.add("NAME", name);
		error.add("SEVERITY", "1");

		setContextRecord(records, error);
		errormsg = error;
	}

	/**
	 * NAME is empty here, and CAUSE holds only the direct cause's message. A stack trace is added
	 * only for SystemException: each non-null frame is prefixed with "   at " and frames are
	 * joined by newlines, so two frames A and B give "   at A\n   at B".
	 */
	public void setErrorMessage(IfsException e) {
		FndRecord error = new FndRecord("ERROR");
		error.add("CATEGORY", e.getType());
		error.add("MESSAGE", e.getMessage());
		error.add("NAME", "");
		error.add("SEVERITY", "1");
		error.add("EXTRAINFO", e.getExtraInfo());
		if (e instanceof SystemException) {
			FndAutoString detailValue = new FndAutoString();
			for (int i = 0; i < e.getStackTrace().length; i++) {
				StackTraceElement element = e.getStackTrace()[i];
				if (element != null) {
					if (i > 0) {
						detailValue.append("\n");
					}
					detailValue.append("   at " + element.toString());
				}
			}
			error.add("STACKTRACE", detailValue.toString());
		}
		if (e.getCause() != null) {
			error.add("CAUSE", e.getCause().getMessage());
		}

		setContextRecord(records, error);
		errormsg = error;
	}

	/**
	 * This getter and the two below return null when there is no ERROR record or it lacks the
	 * attribute; errormsg may come from setErrorMessage or from a parsed ERROR record.
	 */
	public String getErrorMessage() {
		String s = null;
		if (errormsg != null) {
			FndAttribute msg = errormsg.getAttribute("MESSAGE");
			if (msg != null) {
				s = msg.toString();
			}
		}
		return s;
	}

	public String getErrorType() {
		String s = null;
		if (errormsg != null) {
			FndAttribute msg = errormsg.getAttribute("CATEGORY");
			if (msg != null) {
				s = msg.toString();
			}
		}
		return s;
	}

	public String getErrorExtraInfo() {
		String s = null;
		if (errormsg != null) {
			FndAttribute msg = errormsg.getAttribute("EXTRAINFO");
			if (msg != null) {
				s = msg.toString();
			}
		}
		return s;
	}

	// //////////////////////
	//   END ERROR RELATED   //
	// //////////////////////

	public static void addUserInfo(String text) {
		FndContext.getCurrentContext().addUserInfoActual(text);
	}

	/**
	 * USER_INFO lives among the nested records of FND_CONTEXT, not the top-level list;
	 * getSysContext creates FND_CONTEXT if needed. Each call adds another msg attribute to the
	 * same record.
	 */
	private void addUserInfoActual(String text) {
		FndRecord context = getSysContext();
		if (userInfo == null) {
			userInfo = new FndRecord("USER_INFO");
			setContextRecord(FndRecordInternals.getRecords(context), userInfo);
		}
		userInfo.add("msg", text);
	}

	/**
	 * Creates FND_CONTEXT on first use and appends it to the top-level records so format writes
	 * it.
	 */
	public FndRecord getSysContext() {
		if (sysContext == null) {
			sysContext = new FndRecord("FND_CONTEXT");
			records.add(sysContext);
		}
		return sysContext;
	}

	/**
	 * Runs only while debugging is on and no COUNTERS record exists. SQL counters start at 0 and
	 * CORBA_CALL at -1, and the record is nested inside FND_CONTEXT.
	 */
	private void setCounters() {
		if (debugOn() && counters == null) {
			counters = new FndRecord("COUNTERS");
			counters.add("SQL_STATEMENT", 0L);
			counters.add("SQL_FETCH", 0L);
			counters.add("CORBA_CALL", -1L);
			FndRecordInternals.addRecord(getSysContext(), counters);
		}
	}

	static void increaseCounter(String type, int value) {
		FndContext.getCurrentContext().incCounter(type, value);
	}

	/**
	 * The debug check goes through the static debugOn, i.e. the current context. The counter's
	 * text is parsed as a long and incremented, so SQL_FETCH "3" with value 2 becomes "5"; an
	 * unknown type is ignored.
	 */
	private void incCounter(String type, int value) {
		if (debugOn()) {
			setCounters();
			FndAttribute counter = counters.getAttribute(type);
			if (counter != null)
				FndAttributeInternals.internalSetValue(counter, String.valueOf(Long.parseLong(counter.toString()) + value));
		}
	}

	static boolean debugOn() {
		return FndContext.getCurrentContext().isdebugOn();
	}

	/**
	 * Debugging counts as on when a DEBUG record exists and it holds an OUTPUT attribute; the
	 * category flags are not consulted.
	 */
	public boolean isdebugOn() {
		return (debugInfo != null) && debugInfo.getAttribute("OUTPUT") != null;
	}

	/**
	 * This method will generate a new random task id the first time it is called
	 * for this FndContext. The task id will be returned the following times.
	 */
	public static String getTaskId() {
		return FndContext.getCurrentContext().currentTaskId();
	}

	/**
	 * Draws a non-negative int below Integer.MAX_VALUE and writes it as upper-case hex,
	 * left-padded to eight characters. For example 0x1A2B gives "1A2B", and replace(4, 8, "1A2B")
	 * on "00000000" yields "00001A2B".
	 */
	private String currentTaskId() {
		if (taskId == null) {
			taskId = Integer.toHexString((new Random()).nextInt(Integer.MAX_VALUE)).toUpperCase();
			if (taskId.length() < 8) {
				taskId = new StringBuffer("00000000").replace(8 - taskId.length(), 8, taskId).toString();
			}
		}
		return taskId;
	}

	/**
	 * Appends the given line to the current output buffer. The string passed as
	 * a parameter is simply appended to any existing content, no header info
	 * etc will be added.
	 * 
	 * The method does nothing if debugging isn't activated.
	 * 
	 */
	static void addDebugLine(StringBuffer text) {
		FndContext.getCurrentContext().appendDebugLine(text);
	}

	/**
	 * Appends only while debugging is on for the current context; the text is added verbatim, with
	 * no separator.
	 */
	private void appendDebugLine(StringBuffer text) {
		if (text != null & debugOn()) {
			debugOutBuffer.append(text.toString());
		}
	}

	/**
	 * Copies the whole accumulated buffer into OUTPUT; the buffer is not cleared, so each call
	 * writes all text collected so far.
	 */
	private void setDebugOutToContext() {
		if (debugOn()) {
			FndAttribute output = debugInfo.getAttribute("OUTPUT");
			FndAttributeInternals.internalSetValue(output, debugOutBuffer.toString());
		}
	}

	/**
	 * A category counts as on when its attribute is present; the Boolean value itself is not read.
	 */
	private boolean isDebugOnIn(String cat) {
		return ((debugInfo != null) && debugInfo.getAttribute(cat) != null);
	}

	public static boolean debugDbAccess() {
		return FndContext.getCurrentContext().isDebugOnIn("DB_ACCESS");
	}

	public static boolean debugStubArguments() {
		return FndContext.getCurrentContext().isDebugOnIn("STUB_ARGUMENTS");
	}

	public static boolean debugSkeletonArguments() {
		return FndContext.getCurrentContext().isDebugOnIn("SKELETON_ARGUMENTS");
	}

	public static boolean debugCallSequence() {
		return FndContext.getCurrentContext().isDebugOnIn("CALL_SEQUENCE");
	}

	public static boolean debugApplicationCode() {
		return FndContext.getCurrentContext().isDebugOnIn("APPLICATION_CODE");
	}

	/**
	 * The on path adds DEBUG through the sysContext field directly, so FND_CONTEXT must already
	 * exist. It always ensures OUTPUT exists, which is what makes isdebugOn true. A null category
	 * adds all five flags. Turning off with null removes the whole DEBUG record; turning off one
	 * category removes only that flag and keeps OUTPUT, so debugging stays on.
	 */
	private void setDebugFlag(String cat, boolean on) {
		if (on) {
			if (debugInfo == null) {
				debugInfo = new FndRecord("DEBUG");
				FndRecordInternals.addRecord(sysContext, debugInfo);
			}
			if (debugInfo.getAttribute("OUTPUT") == null) {
				FndRecordInternals.add(debugInfo, new FndText("OUTPUT", ""));
			}
			if (cat == null) {
				if (debugInfo.getAttribute("APPLICATION_CODE") == null) {
					FndRecordInternals.add(debugInfo, new FndBoolean("APPLICATION_CODE", Boolean.TRUE));
				}
				if (debugInfo.getAttribute("CALL_SEQUENCE") == null) {
					FndRecordInternals.add(debugInfo, new FndBoolean("CALL_SEQUENCE", Boolean.TRUE));
				}
				if (debugInfo.getAttribute("DB_ACCESS") == null) {
					FndRecordInternals.add(debugInfo, new FndBoolean("DB_ACCESS", Boolean.TRUE));
				}
				if (debugInfo.getAttribute("SKELETON_ARGUMENTS") == null) {
					FndRecordInternals.add(debugInfo, new FndBoolean("SKELETON_ARGUMENTS", Boolean.TRUE));
				}
				if (debugInfo.getAttribute("STUB_ARGUMENTS") == null) {
					FndRecordInternals.add(debugInfo, new FndBoolean("STUB_ARGUMENTS", Boolean.TRUE));
				}
			} else {
				if (debugInfo.getAttribute(cat) == null) {
					FndRecordInternals.add(debugInfo, new FndBoolean(cat, Boolean.TRUE));
				}
			}
		} else {
			if (cat == null) {
				FndRecordInternals.getRecords(sysContext).remove(debugInfo);
				debugInfo = null;
			} else {
				FndAttribute attr = debugInfo != null ? debugInfo.getAttribute(cat) : null;
				if (attr != null) {
					FndRecordInternals.remove(debugInfo, attr);
				}
			}
		}
	}

	public void setDebugAll(boolean on) {
		setDebugFlag(null, on);
	}

	public void setDebugApplicationCode(boolean on) {
		setDebugFlag("APPLICATION_CODE", on);
	}

	public void setDebugCallSequence(boolean on) {
		setDebugFlag("CALL_SEQUENCE", on);
	}

	public void setDebugDbAccess(boolean on) {
		setDebugFlag("DB_ACCESS", on);
	}

	public void setDebugSkeletonArguments(boolean on) {
		setDebugFlag("SKELETON_ARGUMENTS", on);
	}

	public void setDebugStubArguments(boolean on) {
		setDebugFlag("STUB_ARGUMENTS", on);
	}

	/**
	 * Flushes the buffer into OUTPUT first so the returned text is current; returns null when
	 * debugging is off.
	 */
	public String getDebugOutput() {
		setDebugOutToContext();
		return isdebugOn() ? debugInfo.getAttribute("OUTPUT").toString() : null;
	}

	public static void debugContext() {
		FndContext.getCurrentContext().debug();
	}

	/**
	 * Syncs the debug output and gathers every top-level attribute and record into a new
	 * FND_CONTEXT record.
	 */
	public void debug() {
		setDebugOutToContext();
		FndRecord record = new FndRecord("FND_CONTEXT");
		for (Iterator<FndAttribute> iterator = attributes.iterator(); iterator.hasNext();) {
			FndRecordInternals.add(record, iterator.next());
		}
		for (Iterator<FndAbstractRecord> iterator = records.iterator(); iterator.hasNext();) {
			FndRecordInternals.addRecord(record, iterator.next());
		}
	}

	public static FndRecord getCurrentSysContext() {
		return FndContext.getCurrentContext().getSysContext();
	}

	/**
	 * Falls back to the UNKNOWN instance when no status has been set or parsed.
	 */
	public String getStatus() {
		return status != null ? status.toString() : UNKNOWN;
	}

	public static int getImplementationMode() {
		return getCurrentContext().getCurrentImplementationMode();
	}

	protected int getCurrentImplementationMode() {
		return implementationMode;
	}

	public static int getImplementationMode(String handler) {
		return getCurrentContext().getCurrentImplementationMode(handler);
	}

	/**
	 * This base version returns the same mode for every handler; subclasses can override it to
	 * vary by handler.
	 */
	protected int getCurrentImplementationMode(String handler) {
		return implementationMode;
	}

	public void setCurrentImplementationMode(int mode) {
		implementationMode = mode;
	}

	public static FndStorageType getStorageType() {
		return getCurrentContext().getCurrentStorageType();
	}

	private FndStorageType getCurrentStorageType() {
		return storageType;
	}

	public static String getRequestId() {
		return getCurrentContext().getCurrentRequestId();
	}

	/**
	 * The attribute value is cast to String; null when REQUEST_ID was never parsed into
	 * FND_CONTEXT.
	 */
	private String getCurrentRequestId() {
		return requestId != null ? (String) FndAttributeInternals.internalGetValue(requestId) : null;
	}

	/**
	 * Defaults to true when the attribute is missing or null; otherwise only the exact text "TRUE"
	 * counts as on.
	 */
	public boolean isInteractiveMode() {
		return interactiveMode == null || interactiveMode.isNull() ? true : FndAttributeInternals.internalGetValue(interactiveMode).equals("TRUE");
	}

	/**
	 * Adds the attribute through the sysContext field directly, so FND_CONTEXT must already exist.
	 * The flag is stored as the text TRUE or FALSE.
	 */
	public void setInteractiveMode(boolean on) {
		if (interactiveMode == null) {
			interactiveMode = FndAttributeInternals.newAttribute("INTERACTIVE_MODE");
			FndRecordInternals.add(sysContext, interactiveMode);
		}
		if (on) {
			FndAttributeInternals.internalSetValue(interactiveMode, "TRUE");
		} else {
			FndAttributeInternals.internalSetValue(interactiveMode, "FALSE");
		}
	}

	/**
	 * Like interactive mode, this defaults to true when the attribute is missing or null.
	 */
	public boolean isMobileClient() {
		return mobileClient == null || mobileClient.isNull() ? true : FndAttributeInternals.internalGetValue(mobileClient).equals("TRUE");
	}

	public void setMobileClientMode(boolean on) {
		if (mobileClient == null) {
			mobileClient = FndAttributeInternals.newAttribute("MOBILE_CLIENT_MODE");
			FndRecordInternals.add(sysContext, mobileClient);
		}
		if (on) {
			FndAttributeInternals.internalSetValue(mobileClient, "TRUE");
		} else {
			FndAttributeInternals.internalSetValue(mobileClient, "FALSE");
		}
	}

	/**
	 * Can only switch tracing on; isSqlTraceOn reports false until this or a parsed SQL_TRACE sets
	 * "TRUE".
	 */
	public void setSqlTrace() {
		if (sqlTrace == null) {
			sqlTrace = FndAttributeInternals.newAttribute("SQL_TRACE");
			FndRecordInternals.add(sysContext, sqlTrace);
		}
		FndAttributeInternals.internalSetValue(sqlTrace, "TRUE");
	}

	public boolean isSqlTraceOn() {
		return sqlTrace == null || sqlTrace.isNull() ? false : FndAttributeInternals.internalGetValue(sqlTrace).equals("TRUE");
	}

	public String getPlsqlDebugger() {
		return plsqlDebugger == null || plsqlDebugger.isNull() ? null : (String) FndAttributeInternals.internalGetValue(plsqlDebugger);
	}

	/**
	 * Stores host and port as one string, so host "dbhost" and port 4000 give "dbhost:4000";
	 * getPlsqlDebugger returns it unchanged.
	 */
	public void setPlsqlDebugger(String host, int port) {
		if (plsqlDebugger == null) {
			plsqlDebugger = FndAttributeInternals.newAttribute("PLSQL_DEBUGGER");
			FndRecordInternals.add(sysContext, plsqlDebugger);
		}
		FndAttributeInternals.internalSetValue(plsqlDebugger, host + ":" + port);
	}

	/**
	 * Set this scope variable to identify from which domain the requests are
	 * issued.
	 * 
	 * @return The old value or null if no previous value existed.
	 */
	public String setDomain(String newDomain) {
		// Returns the previous value so callers can restore it; on the first call the attribute is
		// created in FND_CONTEXT and null is returned.
		String s;
		if (domain == null) {
			domain = new FndText("DOMAIN", newDomain);
			FndRecordInternals.add(getSysContext(), domain);
			s = null;
		} else {
			s = domain.toString();
			FndAttributeInternals.internalSetValue(domain, newDomain);
		}
		return s;
	}

	/**
	 * Gets the default date format for this scope.
	 */
	public static final SimpleDateFormat getCurrentDateFormat() {
		return getCurrentContext().getDateFormat();
	}

	/**
	 * This and the five format getters below build their format once per context from the fixed
	 * default pattern with Locale.US.
	 */
	private SimpleDateFormat getDateFormat() {
		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat(defaultDateFormat, Locale.US);
		}
		return dateFormat;
	}

	/**
	 * Gets the default time format for this scope.
	 */
	public static final SimpleDateFormat getCurrentTimeFormat() {
		return getCurrentContext().getTimeFormat();
	}

	private SimpleDateFormat getTimeFormat() {
		if (timeFormat == null) {
			timeFormat = new SimpleDateFormat(defaultTimeFormat, Locale.US);
		}
		return timeFormat;
	}

	/**
	 * Gets the default xmltime format for this scope.
	 */
	public static final SimpleDateFormat getCurrentXMLTimeFormat() {
		return getCurrentContext().getXMLTimeFormat();
	}

	private SimpleDateFormat getXMLTimeFormat() {
		if (xmlTimeFormat == null) {
			xmlTimeFormat = new SimpleDateFormat(defaultXMLTimeFormat, Locale.US);
		}
		return xmlTimeFormat;
	}

	/**
	 * Gets the default XML timestamp format for this scope.
	 */
	public static final SimpleDateFormat getCurrentXMLTimestampFormat() {
		return getCurrentContext().getXMLTimestampFormat();
	}

	private SimpleDateFormat getXMLTimestampFormat() {
		if (xmlTimestampFormat == null) {
			xmlTimestampFormat = new SimpleDateFormat(defaultXMLTimestampFormat, Locale.US);
		}
		return xmlTimestampFormat;
	}

	/**
	 * Gets the default timestamp format for this scope.
	 */
	public static final SimpleDateFormat getCurrentTimestampFormat() {
		return getCurrentContext().getTimestampFormat();
	}

	private SimpleDateFormat getTimestampFormat() {
		if (timestampFormat == null) {
			timestampFormat = new SimpleDateFormat(defaultTimestampFormat, Locale.US);
		}
		return timestampFormat;
	}

	/**
	 * Gets the default debug time format for this scope.
	 */
	public static final SimpleDateFormat getCurrentDebugTimeFormat() {
		return getCurrentContext().getDebugTimeFormat();
	}

	private SimpleDateFormat getDebugTimeFormat() {
		if (debugDateFormat == null) {
			debugDateFormat = new SimpleDateFormat(defaultDebugTimeFormat, Locale.US);
		}
		return debugDateFormat;
	}

	public final String getRunAs() {
		return runAs != null ? (String) FndAttributeInternals.internalGetValue(runAs) : null;
	}

	/**
	 * A null identity is ignored, so this cannot clear an existing run-as value.
	 */
	public final void setRunAs(String identity) {
		if (identity != null) {
			if (runAs == null) {
				runAs = new FndText("RUN_AS");
				FndRecordInternals.add(getSysContext(), runAs);
			}
			FndAttributeInternals.internalSetValue(runAs, identity);
		}
	}

	/**
	 * Returns ALL only when the attribute is absent; a present attribute with a null value yields
	 * null.
	 */
	public final String getSerializationMode() {
		return serializationMode != null ? (String) FndAttributeInternals.internalGetValue(serializationMode) : ALL;
	}

	/**
	 * The value is stored before it is validated, so after a ParseException the invalid value
	 * remains in the attribute.
	 */
	public final void setSerializationMode(String mode) throws ParseException {
		if (mode != null) {
			if (serializationMode == null) {
				serializationMode = new FndText("SERIALIZATION_MODE");
				FndRecordInternals.add(getSysContext(), serializationMode);
			}
			FndAttributeInternals.internalSetValue(serializationMode, mode);
			validateSerializationMode();
		}
	}

	/**
	 * Accepts null or exactly ALL or DIFF, case-sensitively; anything else raises BADSERIALMODE
	 * with the value as its argument.
	 */
	private void validateSerializationMode() throws ParseException {
		final String mode = getSerializationMode();
		if (mode != null && !mode.equals(ALL) && !mode.equals(DIFF)) {
			throw new ParseException("BADSERIALMODE:Invalid value [&1] for serialization mode", mode);
		}
	}

	public final FndRecordFormat.SerializationTarget getSerializationTarget() {
		return serializationTarget;
	}

	public final void setSerializationTarget(FndRecordFormat.SerializationTarget target) {
		serializationTarget = target;
	}

	public static String getCurrentLanguage() {
		return getCurrentContext().getLanguage();
	}

	/**
	 * Falls back to FndConstants.defaultLanguage when the attribute is missing, null or empty.
	 */
	public String getLanguage() {
		String s;
		if (language != null) {
			s = (String) FndAttributeInternals.internalGetValue(language);
			if (s == null || "".equals(s)) {
				s = FndConstants.defaultLanguage;
			}
		} else {
			s = FndConstants.defaultLanguage;
		}
		return s;
	}

	public static void setCurrentLanguage(String language) {
		getCurrentContext().setIfsLanguage(language);
	}

	/**
	 * The value is stored without validation, and null is accepted.
	 */
	protected void setIfsLanguage(String language) {
		String lang = language;
		if (this.language == null) {
			this.language = new FndText("LANGUAGE");
			FndRecordInternals.add(getSysContext(), this.language);
		}
		FndAttributeInternals.internalSetValue(this.language, lang);
	}

	public Locale getLocale() {
		return javaLocale != null ? javaLocale : FndConstants.defaultLocale;
	}

	public static Locale getCurrentLocale() {
		return getCurrentContext().getLocale();
	}

	/**
	 * Builds "language-country", so Locale("sv", "SE") gives "sv-SE". A locale without a country
	 * gives "en-", which a later parse of this context rejects because the country part is not two
	 * letters. A null locale throws NullPointerException.
	 */
	public void setLocale(Locale loc) {
		if (locale == null) {
			locale = new FndText("LOCALE");
			FndRecordInternals.add(getSysContext(), locale);
		}
		String s = loc.getLanguage() + "-" + loc.getCountry(); // RFC 3066 code
		FndAttributeInternals.internalSetValue(locale, s);
		javaLocale = loc;
	}

	public static void setCurrentLocale(Locale loc) {
		getCurrentContext().setLocale(loc);
	}
	
	/**
	 * Only re-derives javaLocale from a non-empty LOCALE value; the LANGUAGE attribute is not
	 * checked here.
	 */
	protected void validateLocaleAndLanguage() throws ParseException {
		if (locale != null) {
			String s = (String) FndAttributeInternals.internalGetValue(locale);
			if (s != null && !"".equals(s)) {
				javaLocale = parseRfc3066String(s);
			}
		}
	}

	/**
	 * Splits at the first dash and requires exactly two known letters on each side. "en-US" gives
	 * Locale("en", "US"); "en" has no dash and fails, and "en-US-x" fails because its country part
	 * "US-x" has four characters.
	 */
	protected static Locale parseRfc3066String(String rfc3066Code) throws ParseException {
			// RFC3066 code is <two-letter-ISO639-language-code>"-"
			// <two-letter-ISO3166-country-code>
			int ix = rfc3066Code.indexOf('-');
			if (ix == -1) {
				throw new ParseException("'&1' is not a valid 2-letter RFC 3066 language/country code", rfc3066Code);
			}

			String rfc3066LangCode = rfc3066Code.substring(0, ix);
			// Extract the language information from the RFC 3066 string
			if (rfc3066LangCode.length() != 2 || !isIso2LetterLanguageCode(rfc3066LangCode)) {
				throw new ParseException("'&1' is not a valid 2-letter ISO 639 language code.", rfc3066LangCode);
			}

			String rfc3066CntryCode = rfc3066Code.substring(ix + 1);
			// Extract the country information from the RFC 3066 string
			if (rfc3066CntryCode.length() != 2 || !isIso2LetterCountryCode(rfc3066CntryCode)) {
				throw new ParseException("'&1' is not a valid 2-letter ISO 3166 country code.", rfc3066CntryCode);
			}

			return new Locale(rfc3066LangCode, rfc3066CntryCode);
	}

	/**
	 * Case-insensitive linear search of the JDK's ISO 639 list; null or empty input gives false.
	 */
	protected static boolean isIso2LetterLanguageCode(String code) {
		boolean result = false;
		if (code != null && code.length() != 0) {
			String[] langCodes = Locale.getISOLanguages();
			for (int i = 0; i < langCodes.length; i++) {
				if (langCodes[i].equalsIgnoreCase(code)) {
					return true;
				}
			}
		}
		return result;
	}

	/**
	 * Same search over the JDK's ISO 3166 country list.
	 */
	protected static boolean isIso2LetterCountryCode(String code) {
		boolean result = false;
		if (code != null && code.length() != 0) {
			String[] cntryCodes = Locale.getISOCountries();
			for (int i = 0; i < cntryCodes.length; i++) {
				if (cntryCodes[i].equalsIgnoreCase(code)) {
					return true;
				}
			}
		}
		return result;
	}

	/**
	 * directoryId is transient, so it is null after deserialization until set again.
	 */
	public String getApplicationUser() {
		return directoryId;
	}

	public static String getCurrentApplicationUser() {
		FndContext ctx = getCurrentContext();
		return ctx.getApplicationUser();
	}

	/**
	 * Creates APP_CONTEXT on first use; parse also guarantees one exists after reading a stream.
	 */
	public FndRecord getAppContext() {
		if (appContext == null) {
			appContext = new FndRecord("APP_CONTEXT");
			records.add(appContext);
		}
		return appContext;
	}

	/**
	 * The attribute is top-level (in attributes), not inside FND_CONTEXT, and is created on first
	 * use.
	 */
	public void setBodyType(String s) {
		if (bodyType != null) {
			FndAttributeInternals.internalSetValue(bodyType, s);
		} else {
			bodyType = FndAttributeInternals.newAttribute("BODY_TYPE");
			attributes.add(bodyType);
			FndAttributeInternals.internalSetValue(bodyType, s);
		}
	}

	/**
	 * Gets the external body type as it was received, before the body type
	 * attribute was changed during parsing.
	 * 
	 * @return 0 by default, 1 if the received body type was XML
	 */
	public int getExternalBodyType() {
		return externalBodyType;
	}

	public static int getCurrentExternalBodyType() {
		FndContext ctx = FndContext.getCurrentContext();
		return ctx.getExternalBodyType();
	}

	public static FndRecord getCurrentAppContext() {
		FndContext ctx = FndContext.getCurrentContext();
		return ctx.getAppContext();
	}

	/**
	 * Records the outcome of the previous call as the STATUS attribute.
	 */
	public void afterCall(String value) {
		setStatus(value);
	}

	/**
	 * Replaces every entry whose name matches, since the loop does not stop at the first match;
	 * null entries are skipped, and the attribute is appended when none matches.
	 */
	private void setAttribute(FndAttribute newAttr) {
		boolean found = false;

		for (int i = 0; i < attributes.size(); i++) {
			FndAttribute attr = attributes.get(i);
			if (attr != null && attr.getName().toString().equals(newAttr.getName().toString())) {
				attributes.set(i, newAttr);
				found = true;
			}
		}
		if (!found) {
			attributes.add(newAttr);
		}
	}

	/**
	 * Same replace-or-append rule as setAttribute, but over records. Each entry is cast to
	 * FndRecord.
	 */
	private void setContextRecord(List<FndAbstractRecord> sysCtx, FndRecord newRecord) {
		boolean found = false;

		for (int i = 0; i < sysCtx.size(); i++) {
			FndRecord rec = (FndRecord) sysCtx.get(i);
			if (rec != null && rec.getName().toString().equals(newRecord.getName().toString())) {
				sysCtx.set(i, newRecord);
				found = true;
			}
		}
		if (!found) {
			sysCtx.add(newRecord);
		}
	}

	/**
	 * All four serialization entry points funnel into the same format or parse, so buffer and item
	 * forms are identical here.
	 */
	@Override
	public void parseBuffer(FndTokenReader stream) throws ParseException {
		parse(stream);
	}

	@Override
	public void parseItem(FndTokenReader stream) throws ParseException {
		parse(stream);
	}

	@Override
	public void formatBuffer(FndTokenWriter stream) throws ParseException {
		format(stream);
	}

	@Override
	public void formatItem(FndTokenWriter stream) throws ParseException {
		format(stream);
	}

	/**
	 * Writes the debug buffer into the context first so it travels along. The layout is a start
	 * delimiter, then each existing attribute, then each record preceded by a name delimiter and
	 * its name, then an end delimiter. A record without a name is written without the name marker.
	 */
	@Override
	public void format(FndTokenWriter stream) throws ParseException {
		setDebugOutToContext();
		stream.write('\033');
		for (int i = 0; i < attributes.size(); i++) {
			FndAttribute attribute = (FndAttribute) attributes.get(i);
			if (attribute.exist()) {
				FndAttributeInternals.format(attribute, stream);
			}
		}
		for (int i = 0; i < records.size(); i++) {
			FndRecord r = (FndRecord) records.get(i);
			String name = r.getName();
			if (name != null) {
				stream.write('\030');
				stream.write(name);
			}
			r.formatBuffer(stream);
		}
		stream.write('\032');
	}

	/**
	 * An estimate: a fixed 256 plus the size of the DEBUG record, which can grow with debug
	 * output.
	 */
	public final int serializedSize() {
		int size = 256;
		if (debugInfo != null) {
			size += debugInfo.serializedSize();
		}
		return size;
	}

	/**
	 * Returns the index of the first record with exactly this name, or -1.
	 */
	private int findRecord(String name) {
		for (int i = 0; i < records.size(); i++) {
			if (((FndRecord) records.get(i)).getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void parse(FndTokenReader stream) throws ParseException {
		// An optional leading delimiter is skipped, then any run of start delimiters, before
		// entries are read up to the end delimiter.
		char ch = stream.getDelimiter();
		if (ch == '\031') {
			ch = stream.getDelimiter();
		}
		while (ch == '\033') {
			ch = stream.getDelimiter();
		}
		while (ch != '\032') {
			FndAttribute attribute = null;
			// A name delimiter introduces an entry; what follows the name decides its kind.
			if (ch == '\030') {
				String name = stream.getToken();
				ch = stream.getDelimiter();
				// Fixed-length form: a type token follows, and the attribute of that type parses
				// its own value.
				if (ch == '\027') { // Read fix length value...
					String type = stream.getToken();
					attribute = FndAttributeInternals.newAttribute(type, name);
					FndAttributeInternals.parse(attribute, stream);
					setAttribute(attribute);
				} else {
					// A length token may precede a record or variable value; it is read and
					// discarded.
					if (ch == '\026') { // We may find string length here in Native utf8
						stream.getToken(); // compared to native ansi, with string length.
						ch = stream.getDelimiter(); // just throw it away for now
					}
					// A nested start delimiter means a record. It is parsed fully, then replaces a
					// same-named record or is appended.
					if (ch == '\033') { // Read a record start...
						FndRecord record = new FndRecord(name);
						record.parseBuffer(stream);
						int recordPos = findRecord(name);
						if (recordPos > -1) {
							records.set(recordPos, record);
						} else {
							records.add(record);
						}
						// FND_CONTEXT rebinds every typed field to the parsed attributes, so a
						// field becomes null when its attribute is absent. Serialization mode and
						// locale are validated here, so bad values fail the whole parse.
						if (name.equals("FND_CONTEXT")) {
							sysContext = record;
							runAs = sysContext.getAttribute("RUN_AS");
							serializationMode = sysContext.getAttribute("SERIALIZATION_MODE");
							validateSerializationMode();
							domain = sysContext.getAttribute("DOMAIN");
							language = sysContext.getAttribute("LANGUAGE");
							locale = sysContext.getAttribute("LOCALE");
							validateLocaleAndLanguage();
							interactiveMode = sysContext.getAttribute("INTERACTIVE_MODE");
							sqlTrace = sysContext.getAttribute("SQL_TRACE");
							plsqlDebugger = sysContext.getAttribute("PLSQL_DEBUGGER");
							operation = sysContext.getAttribute("OPERATION");
							encyptionEnabled = sysContext.getAttribute("ENCRYPTION_ENABLED");
							requestId = sysContext.getAttribute("REQUEST_ID");
							mobileClient = sysContext.getAttribute("MOBILE_CLIENT_MODE");
							// Nested records are matched by name ignoring case to restore the
							// debug, counters, call routing and user info references.
							List<FndAbstractRecord> fndRecords = FndRecordInternals.getRecords(record);
							for (int i = 0; i < fndRecords.size(); i++) {
								FndRecord debugRecord = (FndRecord) fndRecords.get(i);
								if (debugRecord.getName().equalsIgnoreCase("DEBUG"))
									 {
									debugInfo = debugRecord;
								} else if (debugRecord.getName().equalsIgnoreCase("COUNTERS"))
									 {
									counters = debugRecord;
								} else if (debugRecord.getName().equalsIgnoreCase("CALL_ROUTING"))
									 {
									callRouting = debugRecord;
								} else if (debugRecord.getName().equalsIgnoreCase("USER_INFO")) {
									userInfo = debugRecord;
								}
							}
							// Adds COUNTERS only if debugging is on and none was received.
							setCounters();
							// A top-level STATUS parsed earlier takes precedence over the one
							// inside FND_CONTEXT.
							if (status == null) {
								status = sysContext.getAttribute("STATUS");
							}
						} else if (name.equals("APP_CONTEXT")) {
							appContext = record;
						} else if (name.equals("ERROR")) {
							errormsg = record;
						}
					} else if (ch == '\025') { // Read a variable length value..
						attribute = FndAttributeInternals.newAttribute(FndAttributeType.UNKNOWN, name, stream.getToken());
						setAttribute(attribute);
					}
				}
				if (attribute != null) {
					if (name.equals("BODY_TYPE")) {
						bodyType = attribute;
						// A received XML body type is remembered in externalBodyType and rewritten
						// to BUF in the attribute itself.
						if (!bodyType.isNull() && FndAttributeInternals.internalGetValue(bodyType).equals("XML")) {
							externalBodyType = 1;
							FndAttributeInternals.internalSetValue(bodyType, "BUF");
						}
					} else if (name.equals("STATUS")) {
						status = attribute;
					}
				}
			}
			ch = stream.getDelimiter();
		}
		// Guarantees an APP_CONTEXT record after any parse, even when the stream had none.
		if (appContext == null) {
			appContext = new FndRecord("APP_CONTEXT");
			records.add(appContext);
		}
	}

	public boolean useXA() {
		return useXA;
	}

	public void setUseXA(boolean flag) {
		useXA = flag;
	}

	/**
	 * True when no aspect is included, including when GENERIC_ASPECTS is missing or every listed
	 * aspect is excluded.
	 */
	public boolean areGenericAspectsDisabled() {
		if (genericAspects == null) {
			createGenericAspectMap();
		}
		return genericAspects.size() == 0;
	}

	public boolean isGenericAspectEnabled(String aspectName) {
		if (genericAspects == null) {
			createGenericAspectMap();
		}
		return genericAspects.get(aspectName) != null;
	}

	/**
	 * Splits on spaces and commas into tokens of the form name or name:value, with the value
	 * lower-cased and defaulting to "include". For "A,B:EXCLUDE C:Extra", A maps to include and C
	 * to extra, while B is omitted because its value becomes "exclude". getSysContext creates
	 * FND_CONTEXT if missing.
	 */
	private void createGenericAspectMap() {
		genericAspects = new HashMap<String, String>();
		FndAttribute attr = getSysContext().getAttribute("GENERIC_ASPECTS");
		if (attr != null && !attr.isNull()) {
			StringTokenizer st = new StringTokenizer(attr.toString(), " ,");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				String aspectName;
				int pos = token.indexOf(':');
				if (pos >= 0) {
					aspectName = token.substring(0, pos);
				} else {
					aspectName = token;
				}
				String s;
				if (pos >= 0) {
					s = token.substring(pos + 1).toLowerCase();
				} else {
					s = null;
				}
				if (s == null) {
					s = "include";
				}
				if (!"exclude".equals(s)) {
					genericAspects.put(aspectName, s);
				}
			}
		}
	}

	/**
	 * Defaults to false when the attribute is missing or null; only "TRUE" enables it.
	 */
	public boolean isEncryptionEnabled() {
		return encyptionEnabled == null || encyptionEnabled.isNull() ? false : FndAttributeInternals.internalGetValue(encyptionEnabled).equals("TRUE");
	}

	/**
	 * Unlike the interactive and mobile setters, this goes through getSysContext, so FND_CONTEXT
	 * is created if needed.
	 */
	public void setEncryptionEnabled(boolean flag) {
		if (encyptionEnabled == null) {
			encyptionEnabled = FndAttributeInternals.newAttribute("ENCRYPTION_ENABLED");
			FndRecordInternals.add(getSysContext(), encyptionEnabled);
		}
		if (flag) {
			FndAttributeInternals.internalSetValue(encyptionEnabled, "TRUE");
		} else {
			FndAttributeInternals.internalSetValue(encyptionEnabled, "FALSE");
		}
	}
}
