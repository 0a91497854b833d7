/*
 * Exercises UserInfoManager's user, file-record and app tables through its public calls, checking
 * the integer each add, update or delete returns and what the matching getters read back. Before
 * each test, openInfoDb takes a manager from the app that AppTestBase provides.
 */
package com.welbetec.applock.db;

import static org.junit.Assert.assertEquals;

import com.welbetec.applock.AppTestBase;
import com.welbetec.applock.FileInfo;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;

public class UserInfoManagerTest extends AppTestBase {
	private UserInfoManager manager;

	@Before
	public void openInfoDb() {
		manager = UserInfoManager.getUserInfoManager(app);
	}

	@Test
	public void userIsAddedWithTheDefaultPasswordThenUpdatedAndDeleted() {
		// The default user reads DEFAULT_PWD until a user is added, and reads it again once that
		// user is deleted.
		assertEquals(UserInfoManager.DEFAULT_PWD, manager.getDefaultUser().mPassword);
		// addUser signals success with 0, whereas updateUser and deleteUser signal it with 1.
		assertEquals(0, manager.addUser("user", "2468"));
		assertEquals("2468", manager.getDefaultUser().mPassword);
		assertEquals(1, manager.updateUser("user", "1357"));
		assertEquals("1357", manager.getDefaultUser().mPassword);
		assertEquals(1, manager.deleteUser("user"));
		assertEquals(UserInfoManager.DEFAULT_PWD, manager.getDefaultUser().mPassword);
	}

	@Test
	public void fileRecordsAreAddedOnceListedByFolderAndDeleted() {
		assertEquals(1, manager.addInfo("/sdcard/docs/a.txt", ".txt", "private"));
		// Adding the same path, type and folder a second time returns 0, and the list below still
		// holds one record.
		assertEquals(0, manager.addInfo("/sdcard/docs/a.txt", ".txt", "private"));
		manager.addInfo("/sdcard/docs/b.mp3", ".mp3", "other");
		// Only records filed under "private" come back, so the .mp3 under "other" is left out; the
		// result carries the bare name a.txt rather than the full path.
		ArrayList<FileInfo> files = manager.getFileList("private");
		assertEquals(1, files.size());
		assertEquals("a.txt", files.get(0).mFileName);
		assertEquals(".txt", files.get(0).mFileType);
		assertEquals(1, manager.deleteInfo("/sdcard/docs/a.txt", ".txt", "private"));
		assertEquals(0, manager.getFileList("private").size());
	}

	@Test
	public void appsAreAddedOnceAndDeleted() {
		assertEquals(1, manager.addAppInfo("com.example.notes", "com.example.notes.Main"));
		assertEquals(0, manager.addAppInfo("com.example.notes", "com.example.notes.Main"));
		assertEquals(1, manager.getAppInfoList().size());
		assertEquals(1, manager.deleteAppInfo("com.example.notes", "com.example.notes.Main"));
		assertEquals(0, manager.getAppInfoList().size());
	}

	@Test
	public void nullArgumentsAreRefused() {
		// Each call given a null argument returns -1, and the final check expects no app rows in
		// the list afterwards.
		assertEquals(-1, manager.addUser(null, "1"));
		assertEquals(-1, manager.updateUser("user", null));
		assertEquals(-1, manager.deleteUser(null));
		assertEquals(-1, manager.addInfo(null, ".txt", "private"));
		assertEquals(-1, manager.deleteInfo("/sdcard/a.txt", ".txt", null));
		assertEquals(-1, manager.addAppInfo(null, "c"));
		assertEquals(-1, manager.deleteAppInfo("p", null));
		assertEquals(0, manager.getAppInfoList().size());
	}
}
