/*
 * Drives the app's keypad screens under Robolectric through helpers inherited from LockerTestBase
 * (start, press, next, toast, idle, savePassword). The tests cover creating a password with a
 * confirmation, the eight-digit limit, logging in and changing the password. They also cover the
 * storage-permission refusal, the closing of unlocked screens when the app is left, and how many
 * openings it takes for the rate prompt to appear. The stored password is read back through
 * DatabaseManager, so the checks go by what was saved and not only by what the screen shows.
 */
package com.elberio.videolocker;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.elberio.videolocker.util.AppUtils;
import com.elberio.videolocker.util.DatabaseManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends LockerTestBase {

    /**
     * Launches MainActivity with an empty intent; whether it prompts to create or to enter a
     * password depends on whether one was saved before.
     */
    private MainActivity main() {
        return start(MainActivity.class, new Intent());
    }

    /**
     * Both MainActivity and ChangePwActivity are passed here, so both share the prompt view
     * declared on LoginBaseActivity.
     */
    private static String message(LoginBaseActivity activity) {
        return activity.messageView.getText().toString();
    }

    @Test
    public void creatingPasswordOnFirstRunSavesItAndOpensRecovery() {
        MainActivity activity = main();
        assertEquals(app.getString(R.string.login_create_pw), message(activity));
        // The prompt changes after the trailing K, so K ends the entry; the screen then asks for
        // the same entry again.
        press(activity, "1234K");
        assertEquals(app.getString(R.string.login_enter_confirm_pw), message(activity));
        press(activity, "1234K");
        Intent next = next(activity);
        assertEquals(RecoveryActivity.class.getName(), next.getComponent().getClassName());
        // After creation the recovery screen gets FSetting set to false, which RecoveryTest uses
        // for the first-run path, as opposed to opening it from Settings.
        assertFalse(next.getBooleanExtra("FSetting", true));
        // Only the digits are stored, without the K.
        assertEquals("1234", DatabaseManager.getInstance(app).getPassword());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void creatingPasswordStartsOverOnMismatchOrShortEntry() {
        MainActivity activity = main();
        // Three digits are too few: the field is cleared and the create prompt stays, so the next
        // input starts a fresh first entry.
        press(activity, "123K");
        assertEquals("", activity.passwordField.getText().toString());
        assertEquals(app.getString(R.string.login_create_pw), message(activity));
        // Here 1234 is accepted as the first entry, but the confirmation that follows doesn't
        // equal it, so a toast reports the error, the screen returns to the create prompt and the
        // password stays null.
        press(activity, "1234K56789DK");
        assertEquals(app.getString(R.string.login_incorrect), toast());
        assertEquals(app.getString(R.string.login_create_pw), message(activity));
        assertEquals(null, DatabaseManager.getInstance(app).getPassword());
        // After the failed round, a matching pair is entered from scratch and 5678 is saved.
        press(activity, "5678K5678K");
        assertEquals("5678", DatabaseManager.getInstance(app).getPassword());
    }

    @Test
    public void eightDigitPasswordIsTheLongestThatCanBeCreatedAndChanged() {
        MainActivity activity = main();
        // Nine digits are typed but the field holds only the first eight, so the ninth keypress is
        // dropped and does not replace a digit.
        press(activity, "123456789");
        assertEquals("12345678", activity.passwordField.getText().toString());
        // The leading K submits the eight digits already in the field, then the confirmation is
        // typed and submitted.
        press(activity, "K12345678K");
        assertEquals("12345678", DatabaseManager.getInstance(app).getPassword());
        ChangePwActivity change = start(ChangePwActivity.class, new Intent());
        // Sequence: current password, K, a nine-digit new password whose ninth digit is dropped
        // (leaving 87654321), K, the confirmation, K. The saved value shows that the same cap
        // applies on the change screen.
        press(change, "12345678K876543219K87654321K");
        assertEquals("87654321", DatabaseManager.getInstance(app).getPassword());
    }

    @Test
    public void savedPasswordOpensLockedFoldersAndWrongOneIsRefused() {
        savePassword("2580");
        MainActivity activity = main();
        // With a saved password the keypad asks for it instead of offering to create one.
        assertEquals(app.getString(R.string.login_enter_pw), message(activity));
        // At login four digits trigger the check without a K; a wrong one clears the field, shows
        // the wrong-password prompt and keeps the screen open.
        press(activity, "2581");
        assertEquals(app.getString(R.string.login_wrong_pw), message(activity));
        assertEquals("", activity.passwordField.getText().toString());
        assertFalse(activity.isFinishing());
        press(activity, "2580");
        // The right password opens the locked folders and finishes the keypad.
        assertEquals(LockedFolderActivity.class.getName(), next(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changedPasswordIsTheOneThatLogsIn() {
        savePassword("1111");
        ChangePwActivity change = start(ChangePwActivity.class, new Intent());
        assertEquals(app.getString(R.string.login_enter_curr_pw), message(change));
        // A wrong current password leaves the change screen on the same prompt.
        press(change, "2222K");
        assertEquals(app.getString(R.string.login_enter_curr_pw), message(change));
        press(change, "1111K");
        assertEquals(app.getString(R.string.login_enter_new_pw), message(change));
        // The new password and its confirmation; on success a toast confirms and the change screen
        // finishes.
        press(change, "4321K4321K");
        assertEquals(app.getString(R.string.login_saved_pw), toast());
        assertTrue(change.isFinishing());
        // A fresh keypad shows that 4321, not 1111, is now the password checked at login.
        MainActivity activity = main();
        press(activity, "4321");
        assertEquals(LockedFolderActivity.class.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void storagePermissionIsAskedAndRefusalClosesTheApp() {
        // Robolectric reports the storage permission as denied, so MainActivity requests it when
        // it starts.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = main();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Delivers the denial directly with request code 1001; the activity then shows a
        // support-library AlertDialog and stays open until that dialog's positive button is
        // pressed.
        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        android.support.v7.app.AlertDialog refusal =
                (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(activity.isFinishing());
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingAnUnlockedScreenClosesItAndTheFolders() {
        savePassword("1111");
        // setup() takes the activity to resumed; pausing an unlocked change screen finishes it
        // with AppUtils.leftAppResult, the result the folder screen reacts to below.
        ActivityController<ChangePwActivity> change = Robolectric.buildActivity(ChangePwActivity.class).setup();
        change.pause();
        assertTrue(change.get().isFinishing());
        assertEquals(AppUtils.leftAppResult, shadowOf(change.get()).getResultCode());

        ActivityController<LockedFolderActivity> folders = Robolectric.buildActivity(LockedFolderActivity.class).setup();
        idle();
        folders.get().findViewById(R.id.fabAddFolder).performClick();
        // Delivering leftAppResult after the add-folder button was pressed makes the folder screen
        // finish as well.
        folders.get().onActivityResult(0, AppUtils.leftAppResult, new Intent());
        assertTrue(folders.get().isFinishing());

        ActivityController<LockedFolderActivity> left = Robolectric.buildActivity(LockedFolderActivity.class).setup();
        // Pausing the folder screen itself also finishes it.
        left.pause();
        assertTrue(left.get().isFinishing());
    }

    /**
     * Returns the first recorded dialog that is still showing and isn't a ProgressDialog, or null
     * when there is none; progress dialogs are skipped so only other dialogs count as the prompt.
     */
    private static Dialog ratePrompt() {
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing() && !(shown instanceof ProgressDialog)) return shown;
        }
        return null;
    }

    @Test
    public void ratePromptShowsOnTheThirdOpeningUntilNever() {
        // The opening count survives across activity instances, so the first two openings show
        // nothing and the third one does.
        for (int opening = 1; opening <= 2; opening++) {
            start(LockedFolderActivity.class, new Intent());
            assertEquals(null, ratePrompt());
        }
        start(LockedFolderActivity.class, new Intent());
        AlertDialog prompt = (AlertDialog) ratePrompt();
        assertEquals(app.getString(R.string.rate_dialog_title), shadowOf(prompt).getTitle().toString());
        // The neutral button is the choice that stops the prompt for good, as openings 4 to 6
        // check.
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        // Clears Robolectric's list of shown dialogs so that later lookups only see dialogs from
        // openings 4 to 6.
        ShadowDialog.reset();
        for (int opening = 4; opening <= 6; opening++) {
            start(LockedFolderActivity.class, new Intent());
            assertEquals(null, ratePrompt());
        }
    }
}
