/*
 * Exercises MainActivity's password dialog, the password-tips menu and the pwd file on external
 * storage under Robolectric. Each test builds the activity through resume, which shows the
 * password dialog, and then drives the dialogs by setting text and clicking their buttons.
 */
package com.welbetec.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import com.welbetec.applock.db.UserInfoManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTestBase {

	private static TextView view(Dialog dialog, int id) {
		return dialog.findViewById(id);
	}

	@Test
	public void passwordDialogUnlocksTheAppAndExitFinishesIt() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof PasswordDialog && dialog.isShowing());
		assertEquals(app.getString(R.string.confirm_pwd_tips), view(dialog, R.id.confirm_pwd_tips).getText().toString());

		// A wrong password shows a toast and leaves the dialog up.
		view(dialog, R.id.pwd_view).setText("12");
		view(dialog, R.id.confirm_btn).performClick();
		assertToast(R.string.wrong_password);
		assertTrue(dialog.isShowing());
		// Setting the right text is enough to close the dialog, with no click on confirm, so the
		// check runs as the text changes.
		view(dialog, R.id.pwd_view).setText(UserInfoManager.DEFAULT_PWD);
		assertFalse(dialog.isShowing());

		// Going through pause and resume shows the dialog again.
		controller.pause().resume();
		assertTrue(dialog.isShowing());
		view(dialog, R.id.exit_btn).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void passwordTipsAreSavedFromTheMenuAndShownByThePasswordDialog() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Dialog password = ShadowDialog.getLatestDialog();
		Menu menu = new RoboMenu(app);
		controller.get().onCreateOptionsMenu(menu);
		MenuItem item = menu.getItem(0);
		assertEquals(app.getString(R.string.pwd_tips), item.getTitle());

		// With the options-panel feature, onMenuItemSelected reaches onOptionsItemSelected, which
		// opens the tips dialog whatever the item.
		controller.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		Dialog tips = ShadowDialog.getLatestDialog();
		assertTrue(tips instanceof PwdTipsModifyDialog && tips.isShowing());
		view(tips, R.id.tips_view).setText("my first car");
		view(tips, R.id.confirm_btn).performClick();
		assertFalse(tips.isShowing());

		controller.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		// Cancel throws this edit away, so the saved tip stays "my first car".
		view(tips, R.id.tips_view).setText("dropped");
		view(tips, R.id.cancel_btn).performClick();
		assertFalse(tips.isShowing());

		controller.pause().resume();
		// After resuming, the password dialog shows the saved tip in place of the default prompt.
		assertEquals("my first car", view(password, R.id.confirm_pwd_tips).getText().toString());
	}

	@Test
	public void firstPasswordIsTakenFromThePwdFileAndAnotherIsWrittenToIt() throws Exception {
		// A pwd file under the storage root supplies the first password to a fresh database.
		File pwdFile = new File(Environment.getExternalStorageDirectory(), "tencent/pwd");
		pwdFile.getParentFile().mkdirs();
		Files.writeString(pwdFile.toPath(), "5678");
		Robolectric.buildActivity(MainActivity.class).setup();
		Dialog dialog = ShadowDialog.getLatestDialog();
		UserInfoManager users = UserInfoManager.getUserInfoManager(app);
		assertEquals("5678", users.getDefaultUser().mPassword);
		view(dialog, R.id.pwd_view).setText("5678");
		assertFalse(dialog.isShowing());

		// Once the password has changed and the activity has started again, the file holds the new
		// password.
		users.updateUser("user", "4321");
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("4321", Files.readString(pwdFile.toPath()));
	}
}
