package com.welbetec.applock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.welbetec.applock.db.UserInfoManager;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** What the app's tests share: a fresh info.db and mounted storage for each test, and waiting for the app's own threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Application app;

	@Before
	public void resetApp() throws Exception {
		// Each test gets a new application, so the database singleton left by the previous test is
		// closed and cleared, and the next lookup opens a new info.db.
		Field manager = UserInfoManager.class.getDeclaredField("mUserInfoManager");
		manager.setAccessible(true);
		if (manager.get(null) != null) {
			((UserInfoManager) manager.get(null)).closeDataBase();
		}
		manager.set(null, null);
		// The file lock page lists a storage only while it reports itself mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the work of another thread has posted the toast, or fails after five seconds. */
	protected void awaitToast(int textId) throws InterruptedException {
		String text = app.getString(textId);
		// Each pass idles the main looper so that a toast posted by a worker thread gets shown.
		for (int i = 0; i < 500 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Checks at once, for toasts raised on the main thread.
	 */
	protected void assertToast(int textId) {
		assertEquals(app.getString(textId), ShadowToast.getTextOfLatestToast());
	}

	protected static void assertImage(int drawableId, View view) {
		// Compares the resource id the drawable was created from, not the pixels.
		assertEquals(drawableId, shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId());
	}
}
