/*
 * Resolves a MIME type for a path through MediaFile.getFileType first and, when that yields none,
 * through the extension map filled by putMimeType. Map keys include the leading dot, matching
 * getExtensionName.
 */
package com.welbetec.applock;

import java.util.HashMap;
import java.util.Map;

public class TypeParser {
	Map<String, String> mMimeType = new HashMap<String, String>();
	
    public Object putMimeType(String key, String value) {
    	mMimeType.put(key, value);
        // Always returns null; XMLParser ignores the result.
        return null;
    }
    
    protected String getMimeType(String uri) {
		MediaFile.MediaFileType mdType = MediaFile
				.getFileType(uri);
		String mimeType = null;
		if (mdType != null) {
			mimeType = mdType.mimeType;
		}
		if (mimeType == null) {
			String extension = getExtensionName(uri);
			mimeType = mMimeType.get(extension);
		}
		return mimeType;
	}
    
    protected String getExtensionName(String uri) {
		if(uri == null)
			return null;		
		int offsetIndex = uri.lastIndexOf(".");
		String str = "";
		if(offsetIndex >= 0) {
			// Keeps the dot and lowercases it, so "photo.JPG" gives ".jpg"; a path with no dot
			// gives "", which finds nothing unless "" was registered.
			str = uri.substring(offsetIndex);
			str = str.toLowerCase();
		}
		return str;
	}
}
