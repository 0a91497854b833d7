/*
 * Hosts two pages in a ViewPager, the app-lock page at position 0 and the file-lock page at
 * position 1, and shows the password dialog each time the activity resumes. As the adapter
 * instantiates the file-lock fragment it keeps a reference to it, so that key presses on that page
 * can go to the fragment first. The one options menu item opens the password-tips dialog. Exiting
 * the password dialog finishes the activity.
 */
package com.welbetec.applock;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.welbetec.applock.applock.AppLockFragment;

public class MainActivity extends FragmentActivity implements PasswordDialog.PasswordDialogListener {
	/**
	 * Position of the file-lock page; every other position gets the app-lock page.
	 */
	private static final int FILE_LOCK_PAGE = 1;

	private ViewPager mPager;
	private FileLockFragment mFileLockFragment;
	private PasswordDialog mPasswordDialog;
	private PwdTipsModifyDialog mPwdTipsModifyDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mPager = findViewById(R.id.pager);
		mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return (position == FILE_LOCK_PAGE) ? new FileLockFragment() : new AppLockFragment();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// super.instantiateItem may hand back a fragment the fragment manager restored
				// instead of one from getItem, so the reference is taken here and not in getItem.
				Object fragment = super.instantiateItem(container, position);
				if (position == FILE_LOCK_PAGE) {
					mFileLockFragment = (FileLockFragment) fragment;
				}
				return fragment;
			}

			@Override
			public int getCount() {
				// Two pages: position 0 is app lock and position 1 is file lock.
				return 2;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString((position == FILE_LOCK_PAGE) ? R.string.file_lock : R.string.app_lock);
			}
		});
		mPasswordDialog = new PasswordDialog(this);
		mPasswordDialog.setPasswordDialogListener(this);
		mPwdTipsModifyDialog = new PwdTipsModifyDialog(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shown on every resume, so returning to the app asks for the password again.
		mPasswordDialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.pwd_tips);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		mPwdTipsModifyDialog.show();
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The fragment may consume a key only while its page is showing, for example back to climb
		// folders; if it returns false, the activity's default handling runs.
		if (mPager.getCurrentItem() == FILE_LOCK_PAGE && mFileLockFragment.onKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfirmed() {
	}

	@Override
	public void onExit() {
		// The password dialog's exit button ends the activity.
		finish();
	}
}
