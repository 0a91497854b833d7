/*
 * Holds one row of a file list: name, path, size text, folder and checked flags, media kind.
 */
package com.welbetec.applock;

public class FileInfo {
	public String mFileName;
	public String mFilePath;
	public String mFileType;
	public String mFileSize;
	public boolean mIsFolder;
	public boolean mIsChecked;
	public MediaFile.MediaFileType mMimeType;
}
