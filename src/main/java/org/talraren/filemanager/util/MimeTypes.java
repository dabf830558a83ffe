package org.talraren.filemanager.util;

import java.util.HashMap;
import java.util.Map;

public class MimeTypes {

	// Holds the MimeType mapping
	private Map<String, String> mMimeTypes = new HashMap<String, String>();

	/**
	 * Put a new MimeType to the list
	 */
	public void put(String extension, String mimetype) {
		mimetype = mimetype.toLowerCase();
		mMimeTypes.put(extension, mimetype);
	}

	/**
	 * Gets the MimeType of a file name
	 */
	public String getMimeType(String name) {
		// Only lowercase extension keys can match, because the lookup key is lowercased here.
		String extension = FileUtils.getExtension(name).toLowerCase();
		String type = mMimeTypes.get(extension);
		if (type == null) {
			// Unknown or unmapped extensions fall back to the wildcard type.
			type = "*/*";
		}
		return type;
	}
}
