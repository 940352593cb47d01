package com.dorravo.architecture.assistants;

import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.utilities.Global;

public class MetrixMessageAssistant {

	/** True while an outgoing message has failed; uploads then wait. */
	public static boolean errorMessagesExist() {
		return MetrixDatabaseManager.getCount("mm_message_out", "status=?", String.valueOf(Global.MessageStatus.ERROR)) > 0;
	}
}
