package com.welbetec.applock;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class SDCardUtils {

	/**
	 * The root path of each mounted storage volume, the primary external storage first.
	 */
	public static ArrayList<String> getSDCardPaths(Context context) {
		ArrayList<String> paths = new ArrayList<String>();
		// The primary storage is listed only while it is mounted.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			paths.add(Environment.getExternalStorageDirectory().getPath());
		}
		// the first of these dirs lies on the primary storage, the others each on a secondary volume
		File[] dirs = context.getExternalFilesDirs(null);
		// Index 0 is skipped because the primary storage was handled above.
		for (int i = 1; i < dirs.length; i++) {
			if (dirs[i] != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dirs[i]))) {
				String path = dirs[i].getPath();
				// Keeps the volume root. For example, "/storage/X/Android/data/pkg/files" becomes
				// "/storage/X".
				paths.add(path.substring(0, path.indexOf("/Android/data/")));
			}
		}
		return paths;
	}
}
