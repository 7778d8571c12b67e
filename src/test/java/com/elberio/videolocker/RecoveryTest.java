/*
 * Checks the recovery screen, where three security questions with answers plus an e-mail are
 * entered and saved through DatabaseManager. It also checks the forgot-password dialog on the
 * keypad, which asks those questions back. Helpers fill text fields by view id, press Done or
 * Recover, and then read the stored rows and the activity's next intent. Answers and the e-mail
 * are trimmed, and the questions and the e-mail are each saved only when that part is valid on its
 * own.
 */
package com.elberio.videolocker;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elberio.videolocker.model.KeyValue;
import com.elberio.videolocker.util.DatabaseManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecoveryTest extends LockerTestBase {
    /**
     * Parallel id arrays: index i holds the views for question i+1 and its answer, as done() fills
     * them.
     */
    private static final int[] QUESTIONS = {R.id.editQuestion1, R.id.editQuestion2, R.id.editQuestion3};
    private static final int[] ANSWERS = {R.id.editAnswer1, R.id.editAnswer2, R.id.editAnswer3};

    private RecoveryActivity recovery(boolean firstRun) {
        Intent intent = new Intent(app, RecoveryActivity.class);
        // Only the first-run path sets FSetting, and sets it to false; from Settings the extra is
        // absent. After saving, the first-run screen goes on to the locked folders, while the
        // Settings one just finishes.
        if (firstRun) intent.putExtra("FSetting", false);
        RecoveryActivity activity = start(RecoveryActivity.class, intent);
        // Discards every queued started intent, so later next() calls return only what pressing
        // Done starts.
        while (next(activity) != null) { } // the accounts permission prompt
        return activity;
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** Types questions "Q1".."Q3" with the given answers and the e-mail, then presses Done. */
    private static void done(RecoveryActivity activity, String[] answers, String email) {
        View root = activity.getWindow().getDecorView();
        for (int i = 0; i < 3; i++) {
            type(root, QUESTIONS[i], "Q" + (i + 1));
            type(root, ANSWERS[i], answers[i]);
        }
        type(root, R.id.editEmail, email);
        // Done is an options-menu item, so it is clicked through the activity's shadow and not
        // through a view.
        shadowOf(activity).clickMenuItem(R.id.action_done);
        idle();
    }

    private DatabaseManager store() {
        return DatabaseManager.getInstance(app);
    }

    /**
     * Checks both the number of stored rows and their order, so a second save must replace the
     * earlier rows instead of adding to them.
     */
    private void assertAnswers(String... answers) {
        List<KeyValue> items = store().getRecoveryItems();
        assertEquals(answers.length, items.size());
        for (int i = 0; i < answers.length; i++) {
            assertEquals("Q" + (i + 1), items.get(i).getKey());
            assertEquals(answers[i], items.get(i).getValue());
        }
    }

    private void assertReturned(RecoveryActivity activity, boolean toLocked) {
        Intent next = next(activity);
        // First-run saves continue to LockedFolderActivity and Settings saves start nothing; in
        // both cases the screen finishes.
        if (toLocked) assertEquals(LockedFolderActivity.class.getName(), next.getComponent().getClassName());
        else assertNull(next);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void doneWithQuestionsAndEmailSavesBothAndShowsForgotLink() {
        RecoveryActivity firstRun = recovery(true);
        // The spaces around the second answer and around the e-mail are dropped before storing, as
        // the asserts below show.
        done(firstRun, new String[] {"a1", " a2 ", "a3"}, " me@example.com ");
        assertEquals(app.getString(R.string.saved_question_and_email), toast());
        assertReturned(firstRun, true);
        assertAnswers("a1", "a2", "a3");
        assertEquals("me@example.com", store().getRecoveryEmail().getValue());

        // saving again from Settings replaces both and stays out of the locked folder
        RecoveryActivity fromSettings = recovery(false);
        done(fromSettings, new String[] {"b1", "b2", "b3"}, "you@example.com");
        assertEquals(app.getString(R.string.saved_question_and_email), toast());
        assertReturned(fromSettings, false);
        assertAnswers("b1", "b2", "b3");
        assertEquals("you@example.com", store().getRecoveryEmail().getValue());

        savePassword("1234");
        MainActivity main = start(MainActivity.class, new Intent());
        // With recovery data and a password stored, the keypad shows the forgot-password link.
        assertEquals(View.VISIBLE, main.findViewById(R.id.txtForgetPw).getVisibility());
    }

    @Test
    public void doneSavesOnlyTheValidPart() {
        RecoveryActivity first = recovery(true);
        // A blank third answer and an e-mail without a dot both fail: nothing is stored, nothing
        // is started and the screen stays, with the toast naming the question error.
        done(first, new String[] {"a1", "a2", "   "}, "me@example");
        assertEquals(app.getString(R.string.invalid_security_question), toast());
        assertFalse(store().hasRecoveryData());
        assertNull(next(first));
        assertFalse(first.isFinishing());

        // Valid answers with the same bad e-mail save the questions only, the e-mail stays null,
        // and the screen still moves on.
        done(first, new String[] {"a1", "a2", "a3"}, "me@example");
        assertEquals(app.getString(R.string.saved_question), toast());
        assertReturned(first, true);
        assertAnswers("a1", "a2", "a3");
        assertNull(store().getRecoveryEmail());

        RecoveryActivity second = recovery(false);
        // An empty second answer with a valid e-mail saves only the e-mail and leaves the earlier
        // answers a1 to a3 untouched.
        done(second, new String[] {"b1", "", "b3"}, "me@example.com");
        assertEquals(app.getString(R.string.saved_email), toast());
        assertReturned(second, false);
        assertEquals("me@example.com", store().getRecoveryEmail().getValue());
        assertAnswers("a1", "a2", "a3");
    }

    /**
     * Fills the dialog's three answer fields and presses Recover; the questions shown come from
     * storage.
     */
    private static void answer(Dialog dialog, String a1, String a2, String a3) {
        View root = dialog.getWindow().getDecorView();
        type(root, R.id.editAnswer1, a1);
        type(root, R.id.editAnswer2, a2);
        type(root, R.id.editAnswer3, a3);
        root.findViewById(R.id.btnRecover).performClick();
        idle();
    }

    @Test
    public void forgotPasswordShowsItForTheRightAnswersOnly() {
        savePassword("4321");
        for (int i = 1; i <= 3; i++) {
            // Rows are written straight into the RECOVERY_DATA table with question and answer
            // columns, without going through the recovery screen.
            ContentValues values = new ContentValues();
            values.put("question", "Q" + i);
            values.put("answer", "a" + i);
            store().insertRow(values, "RECOVERY_DATA");
        }
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.txtForgetPw).performClick();
        idle();
        Dialog recovery = ShadowDialog.getLatestDialog();
        // With only questions stored, the link opens a RecoveryDialog that shows the stored
        // questions in order.
        assertTrue(recovery instanceof RecoveryDialog);
        assertTrue(recovery.isShowing());
        assertEquals("Q2", ((TextView) recovery.findViewById(R.id.txtQuestion2)).getText().toString());

        // An answer of only whitespace counts as empty and gets its own toast.
        answer(recovery, "a1", " ", "a3");
        assertEquals(app.getString(R.string.recovery_empty_answer), toast());
        // The right answers in the wrong order fail, so each answer is matched to its own
        // question; the same dialog stays open for another try.
        answer(recovery, "a1", "a3", "a2");
        assertEquals(app.getString(R.string.recovery_wrong_answer), toast());
        assertSame(recovery, ShadowDialog.getLatestDialog());
        assertTrue(recovery.isShowing());

        // Trimmed answers match; the password is then shown in a new dialog built from
        // recovery_display_pw, and the question dialog closes.
        answer(recovery, "a1", " a2 ", "a3");
        assertEquals(String.format(app.getString(R.string.recovery_display_pw), "4321"),
                shadowOf(dialog()).getMessage().toString());
        assertFalse(recovery.isShowing());
    }
}
