/*
 * Shows a password prompt that closes itself once the typed text equals the default user's stored
 * password, either on the confirm button or as soon as the last character is typed. On creation it
 * loads the default user from UserInfoManager and keeps that password in step with a file through
 * Util. show() reloads the hint text and the user on each call, so changes made between showings
 * are picked up. The exit button dismisses the prompt and then notifies the listener, and the back
 * key is ignored.
 */
package com.welbetec.applock;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welbetec.applock.db.UserInfoManager;

public class PasswordDialog extends Dialog implements android.view.View.OnClickListener {
	
	/**
	 * Callback for the host; in this class only onExit is ever invoked.
	 */
	public interface PasswordDialogListener {
		void onConfirmed();
		void onExit();		
	}
	
	private TextView mTitleView;
	private TextView mTitleViewTips;
	private EditText mPwdView;
	private Button mConfirm;
	private Button mExit;
	private PasswordDialogListener mPasswordDialogListener;
	private UserInfoManager mUserInfo;	
	/**
	 * Default user whose mPassword every input is compared against; reloaded in show() once
	 * onCreate has set mUserInfo.
	 */
	private UserInfoManager.User mUser;
	
	public PasswordDialog(Context context) {
		super(context, R.style.myDialogTheme);		
	}

	public  PasswordDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pwd_dialog);
		mUserInfo = UserInfoManager.getUserInfoManager(getContext());
		mUser = mUserInfo.getDefaultUser();
		
		// 第一次密码为1234，之后从文件中读取
		if(mUser.mPassword.equals(UserInfoManager.DEFAULT_PWD)) {
			// A stored value equal to DEFAULT_PWD is replaced by the file's content and saved
			// back, while any other stored value is written out to the file; readPwdFromFile
			// itself returns DEFAULT_PWD when the file is missing or unreadable.
			mUser.mPassword = Util.readPwdFromFile();
			mUserInfo.updateUser(mUser.mName,mUser.mPassword);
		}
		else
			Util.writePwdToFile(mUser.mPassword);		
			
		mTitleView = findViewById(R.id.dialog_title);
		mTitleViewTips = findViewById(R.id.confirm_pwd_tips);
		String tips = PrefUtils.getPwdTips(getContext());
		mTitleViewTips.setText(tips);
		mPwdView = findViewById(R.id.pwd_view);
		mPwdView.addTextChangedListener(textWatcher);

		mConfirm = findViewById(R.id.confirm_btn);
		mConfirm.setOnClickListener(this);

		mExit = findViewById(R.id.exit_btn);
		mExit.setOnClickListener(this);
	}
	
	public void setPasswordDialogListener(PasswordDialogListener l) {
		mPasswordDialogListener = l;
	}

	@Override
	public void show() {
		// Both fields are null until onCreate runs, which super.show() triggers on the first call,
		// so the first showing skips these steps and onCreate loads them instead.
		if (mTitleViewTips != null) { 
			String tips = PrefUtils.getPwdTips(getContext());
			mTitleViewTips.setText(tips);
		}

		if (mUserInfo != null) {
			mUser = mUserInfo.getDefaultUser();				
		}
		
		super.show();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.confirm_btn:
			String pwd = mPwdView.getText().toString();
			// Exact, case-sensitive match; on a mismatch the typed text stays in the field and a
			// toast is shown.
			boolean rightPwd = pwd.equals(mUser.mPassword);
			if (rightPwd) {
				mPwdView.setText("");
				// Success clears the field and dismisses without calling the listener.
				dismiss();
			} else {						
				Toast.makeText(getContext(), R.string.wrong_password, Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.exit_btn:
			// Dismisses first, so the listener's onExit runs with the dialog already closed.
			dismiss();
			if (mPasswordDialogListener != null) {
				mPasswordDialogListener.onExit();
			}
			break;
		default:
			break;
		}
	}

	/** 文本变化时检查密码是否正确 */
	private TextWatcher textWatcher = new TextWatcher() {
		// Unlocks without the confirm button: with a stored "abc", typing the third character
		// dismisses the dialog. Clearing the field fires this again with "", which matches no
		// non-empty password.
		@Override
		public void afterTextChanged(Editable s) {
			String pwd = mPwdView.getText().toString();
			if(pwd.equals(mUser.mPassword)){
				mPwdView.setText("");
				dismiss();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		
		}
	};

	@Override
	public void onBackPressed() {
		// Swallows the back key, so the dialog closes only through a matching password or the exit
		// button.
		return;
	}
}
