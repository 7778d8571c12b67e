/*
 * Runs the numeric lock screen. Keypad taps build enteredPassword. When a password is stored, the
 * entry is checked against it. When none is stored, the new password must be typed twice
 * identically before it is saved to the LOGIN_DATA table. initLockState loads the stored state
 * only once storage permission is held; otherwise it asks with request code 1001, and
 * onRequestPermissionsResult either retries or closes the screen. A correct or newly saved
 * password leads to LockedFolderActivity, or on first run to RecoveryActivity, and the
 * forgot-password link routes to security questions or a recovery email.
 */
package com.elberio.videolocker;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.elberio.videolocker.model.KeyValue;
import com.elberio.videolocker.util.AppPreferences;
import com.elberio.videolocker.util.AppUtils;
import com.elberio.videolocker.util.DatabaseManager;
import com.elberio.videolocker.util.PasswordEmailTask;
import com.elberio.videolocker.util.PermissionHelper;
import com.elberio.videolocker.util.VideoScanner;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class MainActivity extends LoginBaseActivity implements View.OnClickListener
{
	private TextView forgotPasswordView;
	/**
	 * Mirrors whether recovery data exists. The link it shows is the only path into
	 * onForgotPassword, and that link is hidden when no recovery data is stored.
	 */
	private boolean showForgotPassword = false;
	
	/**
	 * Set in initLockState from whether a stored password exists. It selects check mode or
	 * two-step creation mode in submitPassword, and it enables auto-submit in onClick.
	 */
	protected boolean hasPassword;
	DatabaseManager loginStore;
	String savedPassword;
	/**
	 * Holds the first entry while a password is being created. It is null before the first entry
	 * and an empty string after a mismatch, and both mean the first entry is still awaited.
	 */
	String firstPassword;
	
	private void sendRecoveryEmail(final String email, final String password, boolean confirmation)
	{
		// Without a network nothing is sent. With confirmation true the user must accept a yes/no
		// dialog before PasswordEmailTask runs; otherwise the task starts at once.
		if (!AppUtils.isNetworkAvailable(this)) AppUtils.showToast(this, getString(R.string.msg_no_internet));
		else
		{
			if (!confirmation)
			{
				new PasswordEmailTask(MainActivity.this, email, password).execute();
			}
			else
			{
				new AlertDialog.Builder(this)
						.setMessage(R.string.msg_send_forgot_password)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								new PasswordEmailTask(MainActivity.this, email, password).execute();
								dialog.dismiss();
							}
						})
						.setNegativeButton(R.string.no, null)
						.create().show();
			}
		}
	}
	
	private void submitPassword(boolean fromOkButton)
	{
		if (hasPassword)
		{
			// savedPassword is non-null here because hasPassword was derived from it. A wrong
			// entry clears the field so the user starts over.
			if (savedPassword.equals(enteredPassword))
			{
				/* Correct password */
				Intent resultIntent = new Intent(this, LockedFolderActivity.class);
				startActivity(resultIntent);
				finish();
			}
			else
			{
				/* Wrong password */
				enteredPassword = "";
				passwordField.setText(enteredPassword);
				messageView.setText(R.string.login_wrong_pw);
			}
		}
		else
		{
			// TextUtils.isEmpty covers both the initial null and the empty string left by a
			// mismatch, so either case restarts at the first entry.
			if (TextUtils.isEmpty(firstPassword))
			{
				/* Save original password (first attempt) */
				firstPassword = enteredPassword;
				enteredPassword = "";
				passwordField.setText(enteredPassword);
				messageView.setText(R.string.login_enter_confirm_pw);
			}
			else if (firstPassword.equals(enteredPassword))
			{
				/* confirmed password */
				String currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
				// Clearing the table first leaves only the new password row in LOGIN_DATA.
				loginStore.clearTable("LOGIN_DATA");
				ContentValues cv = new ContentValues();
				cv.put("pw", enteredPassword);
				cv.put("pw_date", currentDateTimeString);
				loginStore.insertRow(cv, "LOGIN_DATA");
				AppUtils.showToast(this, getString(R.string.login_saved_pw));
				
				// On first run the user is sent on to set up recovery options, and the flag is
				// then cleared so this happens once. The finish() below runs in both branches,
				// which keeps the keypad out of the back stack.
				if(AppPreferences.getInstance(this).isFirstRun())
				{
					ready = false;   // waiting result
					Intent resultIntent = new Intent(this, RecoveryActivity.class);
					resultIntent.putExtra("FSetting", false);
					startActivityForResult(resultIntent, 0);
					AppPreferences.getInstance(this).setFirstRun(false);
				}
				else
				{
					Intent resultIntent = new Intent(this, LockedFolderActivity.class);
					startActivity(resultIntent);
				}
				finish();
			}
			else
			{
				/* password doesn't match */
				AppUtils.showToast(this, getString(R.string.login_incorrect));
				// Both entries are discarded, so creation starts again from the first entry.
				firstPassword = "";
				enteredPassword = "";
				passwordField.setText(enteredPassword);
				messageView.setText(R.string.login_create_pw);
			}
		}
	}
	
	private void onForgotPassword()
	{
		// Handles three cases. With questions and an email, a dialog offers the choice. With
		// questions alone, RecoveryDialog opens directly. Otherwise the email path runs with a
		// confirmation dialog.
		final List recoveryItems = loginStore.getRecoveryItems();
		final KeyValue recoveryEmail = loginStore.getRecoveryEmail();
		if(recoveryItems.size() > 0 && recoveryEmail != null)
		{
			new AlertDialog.Builder(this)
					.setTitle(R.string.forgot_password)
					.setMessage(R.string.msg_choose_rec_options)
					.setPositiveButton(R.string.by_question, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							new RecoveryDialog(MainActivity.this, recoveryItems, savedPassword);
							dialog.dismiss();
						}
					})
					.setNegativeButton(R.string.by_email, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							sendRecoveryEmail(recoveryEmail.getValue(), savedPassword, false);
							dialog.dismiss();
						}
					})
					.create().show();
		}
		else if(recoveryItems.size() > 0)
		{
			new RecoveryDialog(MainActivity.this, recoveryItems, savedPassword);
		}
		else
		{
			sendRecoveryEmail(recoveryEmail.getValue(), savedPassword, true);
		}
	}
	
	void initLockState()
	{
        // Request code 1001 is matched in onRequestPermissionsResult, which calls this method
        // again once permission is granted.
        if(!PermissionHelper.hasStoragePermission(MainActivity.this))
        {
            PermissionHelper.requestStoragePermission(MainActivity.this, 1001, getString(R.string.required_storage_permission));
        }
        else
        {
            loginStore = DatabaseManager.getInstance(this);
            savedPassword = loginStore.getPassword();
            showForgotPassword = loginStore.hasRecoveryData();
            forgotPasswordView.setVisibility(showForgotPassword ? View.VISIBLE : View.GONE);
            // A null stored password means none was ever saved, so the screen asks the user to
            // create one.
            hasPassword = savedPassword != null;

            if (hasPassword) messageView.setText(R.string.login_enter_pw);
            else messageView.setText(R.string.login_create_pw);
        }
	}
	
	// Xử lý sự kiện người dùng click key pad
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.txtForgetPw)
		{
			onForgotPassword();
		}
		else
		{
			// Each key carries its value as a numeric tag: 10 deletes, 12 submits, 11 types the
			// digit 0, and any other tag types itself.
			int num = Integer.parseInt(v.getTag().toString());
			
			switch (num)
			{
				case 10: /* Xử lý trường hợp người dùng bấm nút X ( Xóa ) */
					if (enteredPassword.length() > 0) enteredPassword = enteredPassword.substring(0, enteredPassword.length() - 1);
					break;
				case 12: /* Xử lý trường hợp người dùng bấm nút OK */
					// Passwords need 4 to 8 digits. Three or fewer digits clear the entry; more
					// than 8 only plays a fade animation.
					if (enteredPassword.length() <= 3)
					{
						enteredPassword = "";
						passwordField.setText(enteredPassword);
						if (!hasPassword) messageView.setText(R.string.login_create_pw);
						break;
					}
					/* Nếu mật khẩu dài hơn 8 ký tự */
					if (enteredPassword.length() > 8)
					{
						passwordField.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
						return;
					}
					
					// Thực hiện thao tác xử lý mật khẩu
					submitPassword(true);
					break;
				default: /* Xử lý trường hợp người dùng bấm nút nhập ký tự */
					// Input stops at 8 digits; any further tap only plays the fade animation.
					if (enteredPassword.length() >= 8)
					{
						passwordField.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
						return;
					}
					// The ternary yields an int, which string concatenation appends. For example,
					// tag 11 appends "0" and tag 7 appends "7".
					enteredPassword += num == 11 ? 0 : num;
			}
			passwordField.setText(enteredPassword);
			// In check mode the entry is submitted as soon as its length matches the stored
			// password, without pressing OK. For example, with a 4-digit password the fourth digit
			// triggers the check, and a mismatch clears the field.
			if (hasPassword && enteredPassword.length() == savedPassword.length()) submitPassword(false);
		}
	}
	
	// Hàm khởi tạo
	@SuppressLint("MissingSuperCall")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		// onCreate does not call super.onCreate itself. setupKeypad receives the saved state, the
		// layout and this listener, and it runs before messageView is used below.
		super.setupKeypad(savedInstanceState, R.layout.activity_login, this);
		hideActionBar();
		forgotPasswordView = (TextView) findViewById(R.id.txtForgetPw);
		messageView.setTypeface(AppUtils.loadTypeface(this));
		forgotPasswordView.setOnClickListener(this);
		VideoScanner.createThumbnailDirs();

		initLockState();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(requestCode == 1001)
		{
            // On denial, the dialog's only button finishes the activity, because the lock state
            // loads only with storage access.
            if(PermissionHelper.isGranted(grantResults))
			{
                initLockState();
			}
			else
			{
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.permission_title)
                        .setMessage(R.string.required_storage_permission_important)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                finish();
                            }
                        })
                        .show();
			}
		}
	}
}
