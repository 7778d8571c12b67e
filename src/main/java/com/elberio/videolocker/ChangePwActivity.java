/*
 * Lets the user change the stored numeric passcode on an on-screen keypad in three entries: the
 * current code, a new code, then the new code again. Keypad clicks edit enteredPassword, and the
 * confirm key passes it to advanceStep, which tracks the stage through step and newPassword. A
 * confirmed match replaces the LOGIN_DATA contents with the new code and a timestamp, then closes
 * the screen. The screen also closes with a result when it is paused other than by back
 * navigation.
 */
package com.elberio.videolocker;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.elberio.videolocker.util.AppUtils;
import com.elberio.videolocker.util.DatabaseManager;

import java.text.DateFormat;
import java.util.Date;

public class ChangePwActivity
  extends LoginBaseActivity
  implements View.OnClickListener
{
  DatabaseManager loginStore;
  String currentPassword;
  String newPassword;
  private boolean finishOnPause;
  private int step;
  
  /**
   * Step 1 advances only when the entry equals the stored code, and a wrong entry falls to the
   * next branch, which clears it and asks again. In step 2, an empty newPassword means the entry
   * is the new code; otherwise the entry is its confirmation.
   */
  private void advanceStep()
  {
    if ((this.currentPassword.equals(enteredPassword)) && (step == 1))
    {
      step += 1;
      messageView.setText(getString(R.string.login_enter_new_pw));
      enteredPassword = "";
      passwordField.setText(enteredPassword);
      return;
    }
    if (step != 2)
    {
      enteredPassword = "";
      passwordField.setText(enteredPassword);
      messageView.setText(getString(R.string.login_enter_curr_pw));
      return;
    }
    if (TextUtils.isEmpty(newPassword))
    {
      newPassword = enteredPassword;
      enteredPassword = "";
      passwordField.setText(enteredPassword);
      messageView.setText(R.string.login_enter_confirm_pw);
      return;
    }
    if (newPassword.equals(enteredPassword))
    {
      // Clearing the table before the insert makes the new row replace the old one.
      this.loginStore.clearTable("LOGIN_DATA");
      ContentValues values = new ContentValues();
      values.put("pw", enteredPassword);
      values.put("pw_date", DateFormat.getDateTimeInstance().format(new Date()));
      this.loginStore.insertRow(values, "LOGIN_DATA");
      AppUtils.showToast(this, getString(R.string.login_saved_pw));
      finish();
      return;
    }
    // On a mismatch the first new entry is dropped as well, so the user types both the new code
    // and its confirmation again.
    AppUtils.showToast(this, getString(R.string.login_incorrect));
    newPassword = "";
    enteredPassword = "";
    passwordField.setText(enteredPassword);
    messageView.setText(R.string.login_enter_new_pw);
  }
  
  public void onBackPressed()
  {
    // Clearing the flag stops the onPause that follows this finish from setting the leftAppResult
    // result.
    this.finishOnPause = false;
    finish();
  }
  
  // key tags: 10 deletes the last digit, 11 enters 0, 12 confirms
  public void onClick(View view)
  {
    int key = Integer.parseInt(view.getTag().toString());
    switch (key)
    {
    default: 
      // Digit entry stops at eight characters, and a further press only fades the field as
      // feedback.
      if (enteredPassword.length() >= 8)
      {
        passwordField.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        return;
      }
      // Tag 11 appends 0, so pressing it after 123 gives 1230; other tags append their own number.
      enteredPassword += key != 11 ? key : 0;
      break;
    case 10: 
      if (enteredPassword.length() > 0) {
        enteredPassword = enteredPassword.substring(0, enteredPassword.length() - 1);
      }
      break;
    case 12: 
      // Confirm needs at least four characters, so entering 123 clears the field, and in step 2
      // the prompt changes to the create text.
      if (enteredPassword.length() > 3)
      {
        if (enteredPassword.length() > 8)
        {
          passwordField.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
          return;
        }
        advanceStep();
        break;
      }
      enteredPassword = "";
      passwordField.setText(enteredPassword);
      if (step == 2) {
        messageView.setText(getString(R.string.login_create_pw));
      }
      break;
    }
    passwordField.setText(enteredPassword);
  }
  
  @SuppressLint({"MissingSuperCall"})
  protected void onCreate(Bundle savedInstanceState)
  {
    super.setupKeypad(savedInstanceState, R.layout.activity_pw_change, this);
    showBackButton();
    setTitle(R.string.setting_title_change_pw);
    messageView.setText(getString(R.string.login_enter_curr_pw));
    this.step = 1;
    this.loginStore = DatabaseManager.getInstance(this);
    // Read once at creation; step 1 compares entries against this value.
    this.currentPassword = this.loginStore.getPassword();
  }
  
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    }
    return super.onOptionsItemSelected(item);
  }
  
  // leaving the screen other than by back navigation closes it with a result
  protected void onPause()
  {
    super.onPause();
    if (this.finishOnPause)
    {
      setResult(AppUtils.leftAppResult, new Intent());
      finish();
    }
    // Set back to true after every pause, so a back press only spares the one pause that follows
    // it.
    this.finishOnPause = true;
  }
  
  protected void onStart()
  {
    super.onStart();
    // Each start restores close-on-pause for the next time the screen is left.
    this.finishOnPause = true;
  }
}
