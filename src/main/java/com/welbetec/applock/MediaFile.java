/*
 * Maps the extension of a file name to a coarse media kind and a MIME type, using a static table
 * filled once when the class loads. getFileType takes the text from the last dot onward,
 * lower-cases it and looks it up. Any name that doesn't match gets a fresh unknown entry with a
 * null MIME type, so callers never receive null. The locked-file extension sits in the same table,
 * with its own kind and no MIME type.
 */
package com.welbetec.applock;

import java.util.HashMap;

public class MediaFile {
	private static final int FILE_TYPE_UNKNOWN = 0;
	private static final int FILE_TYPE_AUDIO = 1;
	private static final int FILE_TYPE_VIDEO = 2;
	private static final int FILE_TYPE_IMAGE = 3;
	/**
	 * Kind for the locked-file extension; it is the only kind constant visible outside this class.
	 */
	public static final int FILE_TYPE_LOCKED = 47;

	public static class MediaFileType {
		public int fileType;
		public String mimeType;

		MediaFileType(int fileType, String mimeType) {
			this.fileType = fileType;
			this.mimeType = mimeType;
		}
	}

	/**
	 * Keys keep their leading dot and are lower case; a later put of the same key would replace
	 * the earlier entry.
	 */
	private static final HashMap<String, MediaFileType> sFileTypeMap = new HashMap<String, MediaFileType>();

	private static void addFileType(String extension, int fileType, String mimeType) {
		sFileTypeMap.put(extension, new MediaFileType(fileType, mimeType));
	}

	static {
		addFileType(".dflock", FILE_TYPE_LOCKED, null);

		addFileType(".mp3", FILE_TYPE_AUDIO, "audio/mpeg");
		addFileType(".m4a", FILE_TYPE_AUDIO, "audio/mp4");
		addFileType(".wav", FILE_TYPE_AUDIO, "audio/x-wav");
		addFileType(".amr", FILE_TYPE_AUDIO, "audio/amr");
		addFileType(".awb", FILE_TYPE_AUDIO, "audio/amr-wb");
		addFileType(".wma", FILE_TYPE_AUDIO, "audio/x-ms-wma");
		addFileType(".ogg", FILE_TYPE_AUDIO, "audio/ogg");
		addFileType(".qcp", FILE_TYPE_AUDIO, "audio/qcelp");
		addFileType(".aac", FILE_TYPE_AUDIO, "audio/aac");

		addFileType(".mp4", FILE_TYPE_VIDEO, "video/mp4");
		addFileType(".m4v", FILE_TYPE_VIDEO, "video/mp4");
		addFileType(".3gpp", FILE_TYPE_VIDEO, "video/3gpp");
		addFileType(".3gpp2", FILE_TYPE_VIDEO, "video/3gpp2");
		addFileType(".wmv", FILE_TYPE_VIDEO, "video/x-ms-wmv");
		addFileType(".asf", FILE_TYPE_VIDEO, "video/x-ms-asf");
		addFileType(".avi", FILE_TYPE_VIDEO, "video/avi");
		addFileType(".ogm", FILE_TYPE_VIDEO, "video/ogg");
		addFileType(".mkv", FILE_TYPE_VIDEO, "video/x-matroska");
		addFileType(".divx", FILE_TYPE_VIDEO, "video/divx");

		addFileType(".jpeg", FILE_TYPE_IMAGE, "image/jpeg");
		addFileType(".jpg", FILE_TYPE_IMAGE, "image/jpeg");
		addFileType(".gif", FILE_TYPE_IMAGE, "image/gif");
		addFileType(".png", FILE_TYPE_IMAGE, "image/png");
		addFileType(".bmp", FILE_TYPE_IMAGE, "image/x-ms-bmp");
		addFileType(".wbmp", FILE_TYPE_IMAGE, "image/vnd.wap.wbmp");
	}

	public static MediaFileType getFileType(String path) {
		MediaFileType type = null;
		// The search covers the whole path, so only the last dot counts:
		// "/sdcard/photo.jpg.dflock" looks up ".dflock" and is locked, while "/a.b/readme" looks
		// up ".b/readme" and comes back unknown.
		int index = path.lastIndexOf(".");
		if (index >= 0) {
			// Lower-casing lets "/sdcard/Song.MP3" find the ".mp3" entry.
			type = sFileTypeMap.get(path.substring(index).toLowerCase());
		}
		if (type == null) {
			// A new object on each call, so a caller that changes its public fields affects no
			// other caller.
			type = new MediaFileType(FILE_TYPE_UNKNOWN, null);
		}
		return type;
	}
}
