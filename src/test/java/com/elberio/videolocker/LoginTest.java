package com.elberio.videolocker;

import android.content.Intent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LoginTest extends LockerTestBase {

    private MainActivity main() {
        return start(MainActivity.class, new Intent());
    }

    @Test
    public void creatingPasswordOnFirstRunSavesItAndOpensRecovery() {
        MainActivity activity = main();
        assertEquals(app.getString(R.string.login_create_pw), activity.messageView.getText().toString());
        press(activity, "1234K");
        assertEquals(app.getString(R.string.login_enter_confirm_pw), activity.messageView.getText().toString());
        press(activity, "1234K");
        Intent next = next(activity);
        assertEquals(RecoveryActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("FSetting", true));
        assertEquals("1234", com.elberio.videolocker.util.DatabaseManager.getInstance(app).getPassword());
        assertTrue(activity.isFinishing());
    }
}
