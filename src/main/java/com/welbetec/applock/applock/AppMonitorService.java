/*
 * Polls the top running task about every 80 ms on a background thread and opens PwdConfirmActivity
 * when the task's base activity is in a protected package. onStart stops any earlier poller by
 * setting mStop and joining it, reloads the protected list with init, then starts a new thread.
 * The screen receiver sets mStop on screen-off; on screen-on it clears the flag and restarts the
 * service if Util.canStartService allows. A per-app havePostDialog flag keeps the prompt from
 * reopening on every poll.
 */
package com.welbetec.applock.applock;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.welbetec.applock.Util;
import com.welbetec.applock.db.UserInfoManager;

import java.util.ArrayList;
import java.util.List;

public class AppMonitorService extends Service {
	private ArrayList<ProtectAppInfo> mUnderProtectedApp;
	static final String PACKAGE_NAME = "com.welbetec.applock";
	/**
	 * getRunningTasks is asked for one task, so only the topmost task is inspected.
	 */
	private static final int MAX_RUNNING_NUM = 1;
	private UserInfoManager mUserInfoManager;
	private ActivityManager mActivityManager;
	/**
	 * Written from the main thread by onStart, onDestroy and the receiver, and read by the poller
	 * thread, hence volatile.
	 */
	private volatile boolean mStop;
	private Thread mMonitor;

	public AppMonitorService() {
		mUnderProtectedApp = new ArrayList<ProtectAppInfo> ();
		mStop = false;
	}

	boolean mPostDialog = false;

	class ProtectAppInfo {
		public AppInfo info;
		/**
		 * Set when a prompt is launched. Cleared when the app's task reports zero running
		 * activities, or when the top task is neither a protected app nor this app.
		 */
		public boolean havePostDialog;

		public ProtectAppInfo() {
			havePostDialog = false;
		}
	}

	private void initIntentFilter() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mReceiver, filter);
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_SCREEN_ON)) {
				mStop = false;
				if (Util.canStartService(context)) {
					startService(new Intent(context, AppMonitorService.class));
				}
			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				mStop = true;
			}
		}
	};

	/**
	 * Rebuilds the protected list from storage, so lock changes made in the list screen take
	 * effect at the next onStart.
	 */
	private void init() {
		mStop = false;
		mUserInfoManager = UserInfoManager.getUserInfoManager(getApplicationContext());
		mUnderProtectedApp.clear();
		ArrayList<AppInfo> appInfoList = mUserInfoManager.getAppInfoList();
		for (int i = 0; i < appInfoList.size(); i++) {
			ProtectAppInfo pInfo = new ProtectAppInfo();
			pInfo.info = appInfoList.get(i);
			pInfo.havePostDialog = false;
			mUnderProtectedApp.add(pInfo);
		}
		mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e("devlog", "onCreate()");
		initIntentFilter();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("devlog", "onDestroy()");
		unregisterReceiver(mReceiver);
		mStop = true;
	}

	@Override
	public void onStart(Intent intent, int startid) {
		super.onStart(intent, startid);

		Log.e("devlog", "onStart()");

		// Joining before init ensures the old thread is no longer iterating mUnderProtectedApp
		// while the list is cleared and refilled.
		if (mMonitor != null) {
			mStop = true;
			try {
				mMonitor.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		init();

		mMonitor = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!mStop) {
					List<RunningTaskInfo> runningTaskInfo = mActivityManager
							.getRunningTasks(MAX_RUNNING_NUM);
					for (RunningTaskInfo info : runningTaskInfo) {
						AppInfo appInfo = new AppInfo();
						appInfo.mPackageName = info.baseActivity.getPackageName();
						appInfo.mClassName = info.baseActivity.getClassName();
						boolean inStack = false;
						for (ProtectAppInfo ptInfo : mUnderProtectedApp) {
							boolean samePackage = ptInfo.info.mPackageName
									.equals(appInfo.mPackageName);
							// When the top task is this app's own, for example the password
							// prompt, inStack stays true and the flags are kept.
							boolean prevShown = appInfo.mPackageName.equals(PACKAGE_NAME);
							if (inStack || samePackage || prevShown) {
								inStack = true;
							}
							int numOfRunning = info.numRunning;
							// A task with no running activities resets the flag, so the next
							// launch of that app prompts again.
							if (samePackage && numOfRunning == 0) {
								ptInfo.havePostDialog = false;
							}
							// Trace: top task com.a is protected with numRunning 1 and the flag
							// false, so the prompt opens and the flag becomes true. The next poll
							// sees the same task and does nothing. Switching to an unprotected
							// launcher clears every flag, so reopening com.a prompts again.
							// Matching is by package only; the stored class name is not compared.
							if (samePackage && numOfRunning != 0 && !ptInfo.havePostDialog) {
								ptInfo.havePostDialog = true;
								Intent intent = new Intent();
								intent.setClass(AppMonitorService.this, PwdConfirmActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra("package_name", ptInfo.info.mPackageName);
								intent.putExtra("from_menu_activity", false);
								startActivity(intent);
							}
						}
						if (!inStack) {
							for (ProtectAppInfo ptInfo : mUnderProtectedApp) {
								ptInfo.havePostDialog = false;
							}
						}
					}
					runningTaskInfo.clear();
					try {
						Thread.sleep(80);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		mMonitor.start();

	}
}
