/*
 * Formats byte counts for display, reads two switches from the default SharedPreferences, and
 * reads and writes the lock password as plain text in a file under the external storage root.
 * PasswordDialog uses the read/write pair to keep that file and the stored user password in step.
 */
package com.welbetec.applock;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.welbetec.applock.db.UserInfoManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;

public class Util {

	/**
	 * Appended to the external storage path by both password methods.
	 */
	private static final String FILE_NAME = "/tencent/pwd";

	/**
	 * 格式化文件大小。如果是大于MB为单位就是以MB表示，如果大于KB就以KB表示，都不是以B为单位
	 * 
	 */
	public static String formatSize(long size) {
		double fileSize = 0;

		String reFileSize = null;
		StringBuilder resultBuffer = null;
		if (size >= 1024) {
			reFileSize = " KB";
			// Long division truncates KB: 1536 bytes gives 1.0, shown as "1 KB".
			fileSize = size / 1024;
			if (fileSize >= 1024) {
				reFileSize = " MB";
				// MB keeps two decimals, rounded half up: 5,000,000 bytes gives 4882 KB, then
				// 4.767578125, shown as "4.77 MB".
				fileSize = fileSize / 1024;

				String str1 = Double.toString(fileSize);
				BigDecimal bd1 = new BigDecimal(str1);
				BigDecimal bd2 = new BigDecimal("1");

				BigDecimal bd3 = bd1.divide(bd2, 2, BigDecimal.ROUND_HALF_UP);

				fileSize = bd3.doubleValue();
				str1 = Double.toString(fileSize);

				resultBuffer = new StringBuilder(str1);
			} else {
				resultBuffer = new StringBuilder(Integer.toString((int) fileSize));
			}
		} else {
			if (size == 0) {
				// Zero bytes prints "0" with no unit.
				reFileSize = null;
			} else
				reFileSize = " B";
			resultBuffer = new StringBuilder(Long.toString(size));
		}
		// Commas go every three digits left of the dot, or of the end: 1000 bytes gives "1,000 B",
		// and 1907348.63 MB gives "1,907,348.63 MB".
		int dot_index = resultBuffer.lastIndexOf(".");
		int index = 0;
		if (dot_index > 0) {
			index = dot_index - 3;
		} else
			index = resultBuffer.length() - 3;
		while (index > 0) {
			resultBuffer.insert(index, ',');
			index = index - 3;
		}
		if (null != reFileSize)
			resultBuffer.append(reFileSize);
		return resultBuffer.toString();
	}

	public static boolean canStartService(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Defaults to true when the key was never set.
		return sp.getBoolean("start_lock_service", true);
	}

	public static boolean needLockFolder(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Defaults to false when the key was never set.
		return sp.getBoolean("start_lock_folder", false);
	}

	public static void writePwdToFile(String pwd) {
		String sdPath = Environment.getExternalStorageDirectory().getPath();
		File file = new File(sdPath + FILE_NAME);
		// An old file is deleted and then recreated by FileWriter; a missing file gets its parent
		// directories created first. A failed write is only printed.
		if (file.exists()) {
			file.delete();
		} else {
			File temp = file.getParentFile();
			temp.mkdirs();
		}
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(pwd);
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String readPwdFromFile() {
		String pwd = UserInfoManager.DEFAULT_PWD;
		// Reads up to 256 characters in one call; trim strips surrounding whitespace and the
		// unused '\0' padding of the buffer. A missing file or a read error leaves DEFAULT_PWD.
		final int length = 256;
		char[] buffer = new char[length];
		String sdPath = Environment.getExternalStorageDirectory().getPath();
		File file = new File(sdPath + FILE_NAME);
		if (file.exists()) {
			try (FileReader reader = new FileReader(file)) {
				reader.read(buffer);
				pwd = String.valueOf(buffer).trim();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return pwd;
	}
}
