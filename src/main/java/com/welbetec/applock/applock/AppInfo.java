/*
 * Holds one launcher activity's package name and class name as a pair.
 */
package com.welbetec.applock.applock;

public class AppInfo {
	public String mPackageName;
	public String mClassName;
}
