/*
 * The app's start here, with Robolectric as its host (not part of the test run): it launches the
 * manifest's launcher activity, grants the storage permission as the user would at its prompt, and
 * prints what the screen shows. Run: mvn -q test-compile exec:exec
 */
package com.elberio.videolocker;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void show() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + launcher.getSimpleName() + " ==");
        print(activity.getWindow().getDecorView(), new StringBuilder());
    }

    /** Prints each shown text on its own line, and the keys of a row of buttons on one line. */
    private static void print(View view, StringBuilder keys) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Button) {
            keys.append("[").append(((Button) view).getText()).append("] ");
            if (((ViewGroup) view.getParent()).indexOfChild(view) % 3 == 2) {
                System.out.println(keys.toString().trim());
                keys.setLength(0);
            }
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), keys);
            }
        }
    }
}
