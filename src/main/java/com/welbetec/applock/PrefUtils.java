/*
 * Saves and reads the password hint in the private "filelock" preferences under "pwd_tips"; a read
 * returns the confirm_pwd_tips string resource while no hint has been saved.
 */
package com.welbetec.applock;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 核心配置工具类
 */
public class PrefUtils {

	/**
	 * 文件锁密码提示问题
	 */
	public static void savePwdTips(Context context, String tips) {
		SharedPreferences sp = context.getSharedPreferences("filelock", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("pwd_tips", tips);
		// commit writes synchronously; its success result is ignored.
		editor.commit();
	}

	public static String getPwdTips(Context context) {
		SharedPreferences sp = context.getSharedPreferences("filelock", Context.MODE_PRIVATE);
		return sp.getString("pwd_tips", context.getString(R.string.confirm_pwd_tips));
	}
}
