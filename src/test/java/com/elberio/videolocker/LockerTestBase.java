/*
 * Resets shared state before every test: the database and preference singletons, background task
 * execution, the storage permission and the storage folder. Background work runs inline on the
 * calling thread, while results stay queued on the main looper until idle(). Helpers start
 * activities through the full lifecycle, save password rows, press keypad keys, and read the
 * latest toast, dialog and started intent.
 */
package com.elberio.videolocker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.elberio.videolocker.util.AppPreferences;
import com.elberio.videolocker.util.DatabaseManager;
import com.elberio.videolocker.util.VideoScanner;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Executor;

import static org.robolectric.Shadows.shadowOf;

/** Each test starts with a fresh app: no database, no settings, an empty storage folder. */
@RunWith(RobolectricTestRunner.class)
public abstract class LockerTestBase {
    /** The storage root the build hands the app (VideoScanner reads EXTERNAL_STORAGE). */
    protected static final File STORAGE = new File(System.getenv("EXTERNAL_STORAGE"));
    protected Application app;

    @Before
    public void freshApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Both singletons are reset so a database or preferences object from an earlier test is
        // not reused; reflection reaches the preferences field.
        DatabaseManager.instance = null;
        Field prefs = AppPreferences.class.getDeclaredField("instance");
        prefs.setAccessible(true);
        prefs.set(null, null);
        // background tasks run at once, their results wait for idle()
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                // Runs on the calling thread, so doInBackground finishes before execute() returns.
                command.run();
            }
        });
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Removes the root folder as well; setting the root and creating the thumbnail folders
        // rebuilds what the app expects.
        delete(STORAGE);
        VideoScanner.externalStorageRoot = STORAGE.getPath();
        VideoScanner.createThumbnailDirs();
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file or a missing folder, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void savePassword(String password) {
        ContentValues values = new ContentValues();
        values.put("pw", password);
        values.put("pw_date", "today");
        // A row like a stored password, so login screens find one.
        DatabaseManager.getInstance(app).insertRow(values, "LOGIN_DATA");
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs create, start and resume; idle() then delivers anything those posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    /** Presses keypad keys: a digit, 'D' for backspace or 'K' for OK. */
    protected static void press(LoginBaseActivity activity, String keys) {
        for (char key : keys.toCharArray()) {
            // Digits 1 to 9 are their own tags, '0' is 11, 'D' is 10 and 'K' is 12; for example
            // "12K" presses tags 1, 2 and 12.
            int tag = key == 'D' ? 10 : key == 'K' ? 12 : key == '0' ? 11 : key - '0';
            activity.keyContainer.findViewWithTag(tag).performClick();
        }
        idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    protected static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
