/*
 * Lets the user type a new password hint and saves it through PrefUtils on confirm, where
 * PasswordDialog picks it up on its next show(); cancel closes without saving. dismiss() is
 * overridden to clear the input, so each opening starts empty whichever button closed it.
 */
package com.welbetec.applock;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class PwdTipsModifyDialog extends Dialog implements android.view.View.OnClickListener {

	private EditText mPwdTipsView;
	private Button mConfirm;
	private Button mExit;
	
	public PwdTipsModifyDialog(Context context, int theme) {
		super(context, theme);
	}
	
	public PwdTipsModifyDialog(Context context) {
		super(context, R.style.myDialogTheme);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 setContentView(R.layout.pwd_tips_modify_dialog);
		 
		 mPwdTipsView = findViewById(R.id.tips_view);		 
		 mConfirm = findViewById(R.id.confirm_btn);
		 mConfirm.setOnClickListener(this);		 
		 mExit = findViewById(R.id.cancel_btn);
		 mExit.setOnClickListener(this);
	}	
	
	private void savePwdTips() {
		String tips = mPwdTipsView.getText().toString();		
		// Saves whatever was typed, even an empty string, which then replaces the default hint
		// because getPwdTips falls back only when the key is absent.
		PrefUtils.savePwdTips(getContext(), tips);
	}
	
	@Override
	public void dismiss() {
		// Clearing here covers both buttons and any other way the dialog is dismissed.
		mPwdTipsView.setText("");
		super.dismiss();
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.confirm_btn:
			savePwdTips();
			dismiss();
			break;
		case R.id.cancel_btn: {
			dismiss();			
		}
			break;
		default:
			break;
		}
	}
}
