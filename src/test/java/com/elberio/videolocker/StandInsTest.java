/*
 * Tests the parts of the app that reach outside services. The forgot-password mail goes to a small
 * HTTP mail server that this test launches as a separate JVM on the port of the app's website URL,
 * and that server writes each mail as a file in OUTBOX. Billing reads as unpaid unless
 * PaidInventory shadows Inventory, and the settings screen and the keypad banner follow that paid
 * state. The mail test needs the port free first and open later, so awaitPort polls the port and
 * the After hook stops the server.
 */
package com.elberio.videolocker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;

import com.elberio.videolocker.billing.Inventory;
import com.elberio.videolocker.billing.Purchase;
import com.elberio.videolocker.util.DatabaseManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The work the app hands to its stand-ins: the password mail, billing and the banner. */
public class StandInsTest extends LockerTestBase {
    /**
     * A folder shared with the launched server process, which gets its path as an argument; the
     * path is relative to the directory the tests run in.
     */
    private static final File OUTBOX = new File("target/outbox-standin");
    /**
     * Stays null until startMailServer runs, so only the mail test leaves a process to stop.
     */
    private Process mailServer;

    /** The paid setup: the inventory holds the premium upgrade. */
    @Implements(Inventory.class)
    public static class PaidInventory {
        @Implementation
        protected Purchase getPurchase(String sku) {
            return new Purchase("premium", "videoLocker_premium_upgrade");
        }
    }

    @After
    public void stopMailServer() throws Exception {
        // Killing the server and waiting for it to exit frees the port before another test runs.
        if (mailServer != null) {
            mailServer.destroy();
            mailServer.waitFor();
        }
    }

    private URL website() throws Exception {
        // Only this URL's host and port are used, so the server listens where the app sends its
        // request.
        return new URL(app.getString(R.string.elberio_group_website));
    }

    private boolean accepts(URL url) {
        // A successful connect means something is listening; try-with-resources closes the socket
        // straight away.
        try (Socket socket = new Socket(url.getHost(), url.getPort())) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Waits, bounded, until the website's port accepts connections or not. */
    private void awaitPort(boolean open) throws Exception {
        // Polls every 100 ms and fails the test after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (accepts(website()) != open) {
            if (System.currentTimeMillis() > end) fail("port never " + (open ? "opened" : "freed"));
            Thread.sleep(100);
        }
    }

    private void startMailServer() throws Exception {
        // Uses the java binary of the JVM running the tests, which runs the server's source file
        // directly without a separate compile step.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        mailServer = new ProcessBuilder(java, "stubs/mailserver/PasswordMailServer.java",
                String.valueOf(website().getPort()), OUTBOX.getPath())
                .redirectErrorStream(true)
                .redirectOutput(new File("target/mailserver.log"))
                .start();
        // The isAlive check follows the port check because, if this process had exited, an open
        // port would belong to something else.
        awaitPort(true);
        assertTrue(mailServer.isAlive());
    }

    /** Clicks the forgot-password link and answers yes to sending the mail. */
    private void sendForgottenPassword(MainActivity activity) {
        activity.findViewById(R.id.txtForgetPw).performClick();
        // The link first asks for confirmation, and only the positive button sends the request.
        AlertDialog confirm = dialog();
        assertEquals(app.getString(R.string.msg_send_forgot_password), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void forgotPasswordMailsItToTheRecoveryEmailOnlyWhenTheWebsiteAnswers() throws Exception {
        // listFiles gives null while the folder doesn't exist, and the loop then does nothing; old
        // mails are removed so that the count below is exact.
        for (File old : OUTBOX.listFiles() == null ? new File[0] : OUTBOX.listFiles()) old.delete();
        savePassword("2468");
        // With a recovery e-mail stored, the link offers to mail the password instead of asking
        // questions.
        DatabaseManager.getInstance(app).saveRecoveryEmail("owner@example.com");
        MainActivity activity = start(MainActivity.class, new Intent());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtForgetPw).getVisibility());

        // The first attempt runs with nothing listening on the website port, so the app reports a
        // send error by toast.
        awaitPort(false);
        sendForgottenPassword(activity);
        assertEquals(app.getString(R.string.error_send_mail), toast());

        startMailServer();
        // Same activity, now with the server up: the app shows the sent message and exactly one
        // mail file appears, addressed to the stored e-mail and holding the password.
        sendForgottenPassword(activity);
        assertEquals(app.getString(R.string.msg_sent), shadowOf(dialog()).getMessage().toString());
        File[] mails = OUTBOX.listFiles();
        assertEquals(1, mails.length);
        String mail = new String(Files.readAllBytes(mails[0].toPath()), StandardCharsets.UTF_8);
        // The server writes "To: ", the address and a newline as the mail's first line.
        assertTrue(mail, mail.startsWith("To: owner@example.com\n"));
        assertTrue(mail, mail.contains("2468"));
    }

    /**
     * Calls the preference's click listener directly instead of clicking a view, then returns the
     * intent that the listener started.
     */
    private static Intent click(SettingsActivity activity, String key) {
        Preference preference = activity.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return next(activity);
    }

    @Test
    public void settingsOffersTheUpgradeWhileUnpaidAndOpensEachChoice() {
        SettingsActivity activity = start(SettingsActivity.class, new Intent());
        Preference upgrade = activity.findPreference("upgradePro");
        // With the default unpaid inventory the upgrade preference stays enabled under the upgrade
        // title.
        assertTrue(upgrade.isEnabled());
        assertEquals(app.getString(R.string.setting_title_upgrade), upgrade.getTitle().toString());

        assertEquals(ChangePwActivity.class.getName(), click(activity, "changePw").getComponent().getClassName());
        assertEquals(RecoveryActivity.class.getName(), click(activity, "recoveryPw").getComponent().getClassName());

        Intent rate = click(activity, "rateApp");
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rating and more-apps both open store pages by ACTION_VIEW, built from the package name
        // and from the publisher name in resources.
        assertEquals("market://details?id=" + app.getPackageName(), rate.getDataString());

        Intent more = click(activity, "moreApp");
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals("market://search?q=pub:" + app.getString(R.string.setting_pub_name), more.getDataString());

        Intent chooser = click(activity, "shareApp");
        // Sharing goes through a chooser that wraps the actual send intent, whose text begins with
        // the share message.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(share);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.setting_share_app_msg)));
    }

    @Test
    @Config(shadows = PaidInventory.class, instrumentedPackages = "com.elberio.videolocker.billing")
    public void paidShowsTheProVersionAndNoBanner() {
        SettingsActivity activity = start(SettingsActivity.class, new Intent());
        Preference upgrade = activity.findPreference("upgradePro");
        // When paid, the upgrade is disabled and retitled as the pro version, and the keypad hides
        // its banner.
        assertFalse(upgrade.isEnabled());
        assertEquals(app.getString(R.string.title_pro_version), upgrade.getTitle().toString());
        MainActivity keypad = start(MainActivity.class, new Intent());
        assertEquals(View.GONE, keypad.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void keypadShowsTheBannerWhileUnpaid() {
        MainActivity activity = start(MainActivity.class, new Intent());
        // While unpaid, the keypad's banner is visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
    }
}
