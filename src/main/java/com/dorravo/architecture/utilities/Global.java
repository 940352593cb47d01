package com.dorravo.architecture.utilities;

/**
 * Cache keys and the enumerations whose texts are stored in the database.
 */
public class Global {

	/** Cache key of the application context. */
	public static final String MobileApplication = "MobileApplication";

	public static final String MetrixRowId = "metrix_row_id";

	/** mm_message_out.status; toString() is the stored text. */
	public enum MessageStatus {
		READY, WAITING, WAITING_PREVIOUS, SENT, ERROR
	}

	/** The entries of the sync monitor's Sync tab. */
	public enum ActivityType {
		SyncStarted, SyncEnded, Upload, Download, Error, InitializationStarted, InitializationEnded,
		InitializationFailed, InitializationRequested, Information
	}

	public enum AttachmentType {
		Jpeg, Jpg, PNG, BMP, GIF
	}

	/** How queued messages are grouped for upload (SYNC_TYPE_MOBILE). */
	public enum UploadType {
		RELATIONSHIP_KEY, TRANSACTION_INDEPENDENT, MESSAGE_SEQUENCE
	}
}
