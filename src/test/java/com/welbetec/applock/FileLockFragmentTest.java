/*
 * Drives the file-lock page of MainActivity under Robolectric, against a small tree written under
 * the emulated external storage before each test. Setup dismisses the startup password dialog and
 * moves the pager to page 1. Helpers then read the list's FileInfo names, bind rows and click
 * entries by name, idling the main looper after each click. Tests cover browsing from the
 * storage-roots view into folders and back, opening a file through a view intent, locking and
 * unlocking a selection (folder contents included) on a background worker, leaving selection mode,
 * and the messages shown for storage broadcasts.
 */
package com.welbetec.applock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

public class FileLockFragmentTest extends AppTestBase {
	private File root;
	private File docs;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private ListView list;

	/**
	 * Writes a file of the given size and returns its bytes, so a test can compare them with the
	 * file after a lock or unlock.
	 */
	private static byte[] write(File file, int size) throws Exception {
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			// Values cycle from 1 to 251 and are never zero, which gives a varied pattern to
			// compare the lock transform against.
			bytes[i] = (byte) (i % 251 + 1);
		}
		Files.write(file.toPath(), bytes);
		return bytes;
	}

	private static byte[] read(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}

	@Before
	public void showFileLockPage() throws Exception {
		root = Environment.getExternalStorageDirectory();
		docs = new File(root, "docs");
		new File(docs, "sub").mkdirs();
		// 2048 bytes, so the file reaches past the first 1024 bytes that locking changes, and its
		// size reads as 2 KB.
		write(new File(docs, "b.txt"), 2048);
		write(new File(docs, "a.jpg"), 10);
		// The listing expectations leave this file out, so names that start with a dot are
		// expected to be hidden.
		write(new File(docs, ".hidden"), 1);
		// A plain c.txt next to an already locked c.txt.dflock. The lock test expects c.txt to
		// stay as it is and the locked copy to keep its bytes.
		write(new File(docs, "c.txt.dflock"), 10);
		write(new File(docs, "c.txt"), 5);
		write(new File(docs, "sub/d.txt"), 10);
		// sub holds one plain file and one locked file, so locking and unlocking a whole folder
		// can be checked on both.
		write(new File(docs, "sub/e.txt.dflock"), 10);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// setup() runs through resume, and resume shows the password dialog; dismissing it leaves
		// the pages free to use.
		ShadowDialog.getLatestDialog().dismiss();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1, false);
		list = activity.findViewById(R.id.list);
	}

	/**
	 * Reads the names in adapter order, which is the order the page displays.
	 */
	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add(((FileInfo) list.getItemAtPosition(i)).mFileName);
		}
		return names;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Binds a fresh row view for the named entry instead of reading the list's laid-out children.
	 */
	private View row(String name) {
		return list.getAdapter().getView(names().indexOf(name), null, list);
	}

	/**
	 * performItemClick with a null view still reaches the list's item-click listener. Idling then
	 * runs any work the click posted before the next assertion.
	 */
	private void open(String name) {
		int position = names().indexOf(name);
		list.performItemClick(null, position, position);
		idle();
	}

	/**
	 * Asserts that the activity consumed back; on page 1 that means the file-lock fragment handled
	 * it.
	 */
	private void back() {
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}

	@Test
	public void browsesTheStorageRootsAndOpensFiles() {
		// The top level lists the storage roots under the path "/"; here only the internal one is
		// mounted.
		assertEquals(Arrays.asList(app.getString(R.string.internal_sd)), names());
		assertEquals("/", text(R.id.path));
		open(app.getString(R.string.internal_sd));
		open("docs");
		assertEquals(docs.getPath(), text(R.id.path));
		// Expected in name order, with .hidden left out.
		assertEquals(Arrays.asList("a.jpg", "b.txt", "c.txt", "c.txt.dflock", "sub"), names());
		// 2048 bytes shows as "2 KB".
		assertEquals("2 KB", ((TextView) row("b.txt").findViewById(R.id.size)).getText().toString());
		assertImage(R.drawable.file_text, row("b.txt").findViewById(R.id.icon));
		assertImage(R.drawable.file_image, row("a.jpg").findViewById(R.id.icon));
		assertImage(R.drawable.folder, row("sub").findViewById(R.id.icon));

		open("b.txt");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertEquals(Uri.fromFile(new File(docs, "b.txt")), view.getData());
		// checkActivities(true) makes startActivity throw for an intent that no activity resolves,
		// so the second open must end in the can't-open toast.
		shadowOf(app).checkActivities(true);
		open("b.txt");
		assertToast(R.string.can_not_open_file);

		// Back from docs climbs to the storage root, and a second back returns to the roots list.
		back();
		assertEquals(root.getPath(), text(R.id.path));
		back();
		assertEquals("/", text(R.id.path));
		assertEquals(Arrays.asList(app.getString(R.string.internal_sd)), names());
	}

	@Test
	public void locksAndUnlocksTheSelectedFilesAndTheFilesOfSelectedFolders() throws Exception {
		byte[] plain = read(new File(docs, "b.txt"));
		byte[] locked = read(new File(docs, "c.txt.dflock"));
		open(app.getString(R.string.internal_sd));
		open("docs");
		row("b.txt").findViewById(R.id.check).performClick();
		// Checking one row enters selection mode: the lock bar shows, and since the picked file is
		// unlocked its action reads lock.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lock_bar).getVisibility());
		assertEquals(app.getString(R.string.lock_file), text(R.id.privacy));
		// While a lock selection is under way, already locked entries hide their check box.
		assertEquals(View.INVISIBLE, row("c.txt.dflock").findViewById(R.id.check).getVisibility());
		activity.findViewById(R.id.select_all).performClick();
		activity.findViewById(R.id.privacy).performClick();
		// The work runs on another thread behind a progress dialog, hence awaitToast rather than a
		// plain idle.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		awaitToast(R.string.lock_files_sucess);

		// a.jpg and b.txt gain the suffix. c.txt stays as it is beside the existing c.txt.dflock,
		// and sub keeps its own name.
		assertEquals(Arrays.asList("a.jpg.dflock", "b.txt.dflock", "c.txt", "c.txt.dflock", "sub"), names());
		// Selecting the folder locks the plain file inside it and leaves the already locked one
		// alone.
		assertEquals(Arrays.asList("d.txt.dflock", "e.txt.dflock"), Arrays.asList(new File(docs, "sub").list()).stream().sorted().toList());
		byte[] transformed = read(new File(docs, "b.txt.dflock"));
		for (int i = 0; i < plain.length; i++) {
			// Only the first 1024 bytes are negated. For b.txt, byte 0 (value 1) becomes -1, while
			// byte 1024 (1024 % 251 + 1 = 21) stays 21.
			assertEquals(i < 1024 ? (byte) -plain[i] : plain[i], transformed[i]);
		}
		// Files that were already locked keep their exact bytes, so they are not transformed a
		// second time.
		assertArrayEquals(locked, read(new File(docs, "c.txt.dflock")));
		assertArrayEquals(locked, read(new File(docs, "sub/e.txt.dflock")));
		assertEquals(View.GONE, activity.findViewById(R.id.lock_bar).getVisibility());

		// Picking a locked row turns the bar's action into unlock; select all then takes in the
		// other rows as well.
		row("a.jpg.dflock").findViewById(R.id.check).performClick();
		assertEquals(app.getString(R.string.unlock_file), text(R.id.privacy));
		activity.findViewById(R.id.select_all).performClick();
		activity.findViewById(R.id.privacy).performClick();
		awaitToast(R.string.unlock_files_sucess);
		// c.txt.dflock stays locked next to the plain c.txt, and the files locked earlier are back
		// under their plain names.
		assertEquals(Arrays.asList("a.jpg", "b.txt", "c.txt", "c.txt.dflock", "sub"), names());
		assertArrayEquals(plain, read(new File(docs, "b.txt")));
		assertTrue(new File(docs, "sub/d.txt").exists());

		controller.pause().stop();
		// Stopping the activity passes the storage root to the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(root.getPath()));
	}

	@Test
	public void selectAllOffLeavesSelectionMode() {
		open(app.getString(R.string.internal_sd));
		open("docs");
		row("b.txt").findViewById(R.id.check).performClick();
		activity.findViewById(R.id.select_all).performClick();
		activity.findViewById(R.id.select_all).performClick();
		// Turning select all off again clears every check and hides the bar, which ends selection
		// mode.
		assertEquals(View.GONE, activity.findViewById(R.id.lock_bar).getVisibility());
		for (int i = 0; i < list.getCount(); i++) {
			assertFalse(((FileInfo) list.getItemAtPosition(i)).mIsChecked);
		}
	}

	/** Stands in for the device's media provider: answers the scanner query with the volume being scanned. */
	private static class MediaScanner extends ContentProvider {
		/**
		 * Volume name given in answer to the next query; with null the cursor is empty.
		 */
		String volume;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The row holds a single value, so this answers only a one-column projection.
			MatrixCursor cursor = new MatrixCursor(projection);
			if (volume != null) {
				cursor.addRow(new Object[] { volume });
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void storageEventsShowWhyThereIsNoCardAndMountingListsAgain() {
		MediaScanner scanner = new MediaScanner();
		// Queries to the media store's authority now reach the stub instead of a real provider.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, scanner);
		String[][] events = {
				{ Intent.ACTION_MEDIA_REMOVED, app.getString(R.string.sdcard_removed_txt) },
				{ Intent.ACTION_MEDIA_UNMOUNTED, app.getString(R.string.sdcard_removed_txt) },
				{ Intent.ACTION_MEDIA_SHARED, app.getString(R.string.sdcard_busy_txt) },
				{ Intent.ACTION_MEDIA_EJECT, app.getString(R.string.sdcard_error_txt) },
				{ Intent.ACTION_MEDIA_BAD_REMOVAL, app.getString(R.string.sdcard_scanning_txt) } };
		for (String[] event : events) {
			// Only the bad-removal case reports a volume under scan, and its expected message is
			// the scanning one; every other event gets an empty answer.
			scanner.volume = (event[0] == Intent.ACTION_MEDIA_BAD_REMOVAL) ? "external" : null;
			app.sendBroadcast(new Intent(event[0], Uri.fromFile(root)));
			idle();
			// Each event hides the list and shows the no-card panel with that event's own message.
			assertEquals(View.VISIBLE, activity.findViewById(R.id.no_sd_card).getVisibility());
			assertEquals(View.INVISIBLE, list.getVisibility());
			assertEquals(event[1], text(R.id.no_sd_card_str));
		}
		// The storage root is entered before the remount. After the mount broadcast the list shows
		// that folder again, and its only entry is docs.
		open(app.getString(R.string.internal_sd));
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(root)));
		idle();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.no_sd_card).getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(Arrays.asList("docs"), names());
	}
}
