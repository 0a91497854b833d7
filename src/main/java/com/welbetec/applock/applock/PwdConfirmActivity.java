/*
 * Password prompt that finishes once the typed text equals the default user's stored password,
 * either while typing or when Confirm is pressed. Cancel opens the home screen and finishes; Back
 * is consumed, so it does not close the prompt. AppMonitorService starts it in a new task, with
 * the package_name and from_menu_activity extras.
 */
package com.welbetec.applock.applock;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welbetec.applock.PrefUtils;
import com.welbetec.applock.R;
import com.welbetec.applock.db.UserInfoManager;
import com.welbetec.applock.db.UserInfoManager.User;

public class PwdConfirmActivity extends Activity {
	private ActivityManager mActivityManager;
	private UserInfoManager mUserInfoManager;
	private String mPackageName;
	private boolean isFromMenuActivity;
	private EditText mPassword;
	private Button mConfirm;
	private Button mCancel;
	private User user;
	private TextView mNotice;

	private boolean mIsConfirmClicked = false;

	/**
	 * The whole field is compared after every edit, so typing the last matching character closes
	 * the prompt without pressing Confirm. A mismatch here shows no message.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			mIsConfirmClicked = true;
			String pwd = mPassword.getText().toString();
			if (pwd.equals(user.mPassword)) {
				PwdConfirmActivity.this.finish();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		mUserInfoManager = UserInfoManager.getUserInfoManager(getApplicationContext());
		// The user is read once at creation, so a password change made while the prompt is open is
		// not seen.
		user = mUserInfoManager.getDefaultUser();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pwd_confirm);

		Intent intent = getIntent();
		mPackageName = intent.getStringExtra("package_name");
		isFromMenuActivity = intent.getBooleanExtra("from_menu_activity", false);

		mPassword = findViewById(R.id.pwd);
		mPassword.addTextChangedListener(textWatcher);
		mConfirm = findViewById(R.id.confirm);
		mConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mIsConfirmClicked = true;
				String pwd = mPassword.getText().toString();
				// A plain String.equals match, exact and case-sensitive. A mismatch shows the
				// wrong-password toast and leaves the prompt open.
				if (pwd.equals(user.mPassword)) {
					PwdConfirmActivity.this.finish();
				} else {
					Toast.makeText(PwdConfirmActivity.this, R.string.wrong_password,
							Toast.LENGTH_LONG).show();
				}
			}
		});

		mCancel = findViewById(R.id.cancel);
		mCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showHome();
			}
		});

		mNotice = findViewById(R.id.confirm_pwd_notice);
		String notice = PrefUtils.getPwdTips(PwdConfirmActivity.this);
		mNotice.setText(notice);
	}

	/**
	 * Sends ACTION_MAIN with CATEGORY_HOME in a new task. If no home activity resolves, the
	 * exception is printed and finish still runs.
	 */
	private void showHome() {
		Intent backhome = new Intent(Intent.ACTION_MAIN, null);
		backhome.addCategory(Intent.CATEGORY_HOME);
		backhome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		try {
			startActivity(backhome);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes Back, so it neither finishes this activity nor reaches the app
		// behind it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
