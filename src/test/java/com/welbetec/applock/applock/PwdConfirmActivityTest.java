/*
 * Starts PwdConfirmActivity for a locked package and checks its tip, its back handling, the
 * password check and cancel.
 */
package com.welbetec.applock.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.welbetec.applock.AppTestBase;
import com.welbetec.applock.PrefUtils;
import com.welbetec.applock.R;
import com.welbetec.applock.db.UserInfoManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PwdConfirmActivityTest extends AppTestBase {

	private PwdConfirmActivity start() {
		// The locked package goes in the same package_name extra that the monitor puts on its
		// intents.
		Intent intent = new Intent(app, PwdConfirmActivity.class).putExtra("package_name", "com.example.notes");
		return Robolectric.buildActivity(PwdConfirmActivity.class, intent).setup().get();
	}

	private static TextView view(PwdConfirmActivity activity, int id) {
		return activity.findViewById(id);
	}

	@Test
	public void passwordOverALockedAppShowsTheTipAndFinishesOnTheRightOne() {
		PrefUtils.savePwdTips(app, "my first car");
		PwdConfirmActivity activity = start();
		assertEquals("my first car", view(activity, R.id.confirm_pwd_notice).getText().toString());
		// Back is consumed instead of leaving the screen.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

		// A wrong password shows a toast, and the activity stays open.
		view(activity, R.id.pwd).setText("12");
		view(activity, R.id.confirm).performClick();
		assertToast(R.string.wrong_password);
		assertFalse(activity.isFinishing());

		// Typing the right password finishes the activity at once, with no click.
		view(activity, R.id.pwd).setText(UserInfoManager.DEFAULT_PWD);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelGoesHome() {
		PwdConfirmActivity activity = start();
		// Cancel starts the home screen and finishes the activity.
		view(activity, R.id.cancel).performClick();
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertTrue(activity.isFinishing());
	}
}
