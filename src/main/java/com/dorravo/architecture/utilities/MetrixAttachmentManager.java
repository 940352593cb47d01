package com.dorravo.architecture.utilities;

import android.os.Environment;

import java.io.File;

/**
 * The folder that downloaded attachments are kept in: the documents tree under Downloads.
 */
public class MetrixAttachmentManager {
	private static final MetrixAttachmentManager instance = new MetrixAttachmentManager();

	public static MetrixAttachmentManager getInstance() {
		return instance;
	}

	public String getAttachmentPath() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "IFSDocuments").getPath();
	}

	/** Deletes the files and folders below dir; dir itself stays. */
	public void deleteAttachmentFiles(String dir) {
		File[] files = new File(dir).listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (file.isDirectory())
				deleteAttachmentFiles(file.getPath());
			file.delete();
		}
	}
}
