/*
 * Tests the app-lock page and the monitor service under Robolectric, with a shadowed
 * ActivityManager whose task list reports one chosen component in front. Before each test a
 * launcher app is registered with the package manager, so the page lists exactly that app; one
 * test adds a second. Tests cover locking and unlocking through the row icon, a late label fetch
 * not overwriting a reused row, starting and stopping the monitor with the page, and the monitor
 * asking for the password once each time a locked app comes to the front, but not while the screen
 * is off.
 */
package com.welbetec.applock.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welbetec.applock.AppTestBase;
import com.welbetec.applock.MainActivity;
import com.welbetec.applock.R;
import com.welbetec.applock.db.UserInfoManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@Config(shadows = AppLockTest.FrontTask.class)
public class AppLockTest extends AppTestBase {
	private static final ComponentName NOTES = new ComponentName("com.example.notes", "com.example.notes.Main");
	private static final ComponentName HOME = new ComponentName("com.example.home", "com.example.home.Home");

	/** Like a device, hands each caller its own copy of the running tasks, here the one task set in front. */
	@Implements(ActivityManager.class)
	public static class FrontTask extends ShadowActivityManager {
		/**
		 * Component reported as the base activity of the front task; it is volatile because the
		 * monitor reads it from its own thread.
		 */
		static volatile ComponentName front;
		/**
		 * Counts calls, so a test can wait until the monitor has looked again.
		 */
		static volatile int polls;
		/**
		 * Threads that have polled, which lets a test check how many pollers run.
		 */
		static final Set<Thread> pollers = ConcurrentHashMap.newKeySet();

		@Implementation
		protected List<RunningTaskInfo> getRunningTasks(int maxNum) {
			polls++;
			pollers.add(Thread.currentThread());
			RunningTaskInfo task = new RunningTaskInfo();
			task.baseActivity = front;
			task.numRunning = 1;
			List<RunningTaskInfo> tasks = new ArrayList<RunningTaskInfo>();
			tasks.add(task);
			return tasks;
		}
	}

	private void addLauncherApp(ComponentName component) {
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// The app needs both the activity and a MAIN/LAUNCHER filter to be listed as launchable.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, launcher);
	}

	@Before
	public void addLauncherApp() {
		addLauncherApp(NOTES);
	}

	/**
	 * Waits up to five seconds (500 × 10 ms), idling the looper, until the single row shows the
	 * label the package manager gives for NOTES, because that label arrives from another thread.
	 */
	private View showAppRow(MainActivity activity) throws InterruptedException {
		ListView list = activity.findViewById(R.id.app_list);
		assertEquals(1, list.getCount());
		View row = list.getChildAt(0);
		String label = app.getPackageManager().resolveActivity(new Intent().setComponent(NOTES), 0)
				.loadLabel(app.getPackageManager()).toString();
		TextView name = row.findViewById(R.id.app_name);
		for (int i = 0; i < 500 && !label.equals(name.getText().toString()); i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(label, name.getText().toString());
		return row;
	}

	@Test
	public void appListLocksAnAppAndShowsItLockedAgain() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View row = showAppRow(activity);
		// Before the click the row shows the unlock icon; the click flips it to lock and saves the
		// app's package and class.
		assertImage(R.drawable.unlock, row.findViewById(R.id.app_check));
		row.findViewById(R.id.app_check).performClick();
		assertImage(R.drawable.lock, row.findViewById(R.id.app_check));
		AppInfo locked = UserInfoManager.getUserInfoManager(app).getAppInfoList().get(0);
		assertEquals(NOTES.getPackageName(), locked.mPackageName);
		assertEquals(NOTES.getClassName(), locked.mClassName);

		// A new activity reads the lock back from the database, and a second click removes it.
		row = showAppRow(Robolectric.buildActivity(MainActivity.class).setup().get());
		assertImage(R.drawable.lock, row.findViewById(R.id.app_check));
		row.findViewById(R.id.app_check).performClick();
		assertEquals(0, UserInfoManager.getUserInfoManager(app).getAppInfoList().size());
	}

	@Test
	public void aLateIconFetchDoesNotOverwriteARowReboundToAnotherApp() throws Exception {
		addLauncherApp(HOME);
		ListView list = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.app_list);
		AppLockFragment.Apps first = (AppLockFragment.Apps) list.getItemAtPosition(0);
		AppLockFragment.Apps second = (AppLockFragment.Apps) list.getItemAtPosition(1);
		// Waits, sleeping only, until both apps' background fetches have filled in their names.
		for (int i = 0; i < 500 && (first.name == null || second.name == null); i++) {
			Thread.sleep(10);
		}
		// Clearing the first app's results makes its next binding fetch them again.
		first.drawable = null;
		first.name = null;
		View row = list.getAdapter().getView(0, null, list);
		// the row is rebound to the second app before the first app's fetch is handled
		list.getAdapter().getView(1, row, list);
		// Waits for that fetch to finish, then idles the looper so any update it posted runs.
		for (int i = 0; i < 500 && first.name == null; i++) {
			Thread.sleep(10);
		}
		Thread.sleep(100);
		idle();
		// The reused row must still show the second app's name.
		assertEquals(second.name, ((TextView) row.findViewById(R.id.app_name)).getText().toString());
	}

	@Test
	public void monitorStartsWhenThePagePausesUnlessThePreferenceSaysNo() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// setup() stops the monitor on resume; the page then starts it on pause and stops it again
		// on resume.
		assertNotNull(shadowOf(app).getNextStoppedService());
		controller.pause();
		assertEquals(AppMonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		controller.resume();
		assertEquals(AppMonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		// With the start_lock_service preference off, pausing starts nothing.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("start_lock_service", false).commit();
		controller.pause();
		assertNull(shadowOf(app).getNextStartedService());
	}

	/**
	 * Puts the given app in front, waits for three more polls (up to one second), then drains and
	 * counts the started activities. Each one must be the password activity for NOTES.
	 */
	private int confirmationsAfter(ComponentName front) throws InterruptedException {
		FrontTask.front = front;
		int start = FrontTask.polls;
		for (int i = 0; i < 100 && FrontTask.polls < start + 3; i++) {
			Thread.sleep(10);
		}
		int count = 0;
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; count++) {
			assertEquals(PwdConfirmActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(NOTES.getPackageName(), intent.getStringExtra("package_name"));
		}
		return count;
	}

	@Test
	public void monitorAsksForThePasswordOnceEachTimeALockedAppComesToTheFront() throws Exception {
		// NOTES is locked, and HOME is in front when the service starts.
		UserInfoManager.getUserInfoManager(app).addAppInfo(NOTES.getPackageName(), NOTES.getClassName());
		FrontTask.front = HOME;
		ServiceController<AppMonitorService> service = Robolectric.buildService(AppMonitorService.class).create().startCommand(0, 1);
		try {
			// A second start command must not add a second polling thread; the pollers check after
			// the first confirmation counts them.
			service.startCommand(0, 2);
			FrontTask.pollers.clear();
			assertEquals(1, confirmationsAfter(NOTES));
			assertEquals(1, FrontTask.pollers.size());
			// With the password activity in front no request is made, and NOTES coming back asks
			// nothing. Only going to HOME and back asks again.
			assertEquals(0, confirmationsAfter(new ComponentName(app, PwdConfirmActivity.class)));
			assertEquals(0, confirmationsAfter(NOTES));
			assertEquals(0, confirmationsAfter(HOME));
			assertEquals(1, confirmationsAfter(NOTES));

			// After screen off no request is made, even when NOTES returns after HOME.
			app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
			idle();
			confirmationsAfter(HOME);
			assertEquals(0, confirmationsAfter(NOTES));

			app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
			idle();
			// Screen on starts the service again.
			assertEquals(AppMonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		} finally {
			// Destroying the service ends its polling before the next test.
			service.destroy();
		}
	}
}
