/*
 * Drives LockedFolderActivity and LockedFileActivity through Robolectric, against the empty
 * storage and database that LockerTestBase prepares. Helpers write small dummy videos, open the
 * folder screen with its extras, answer dialogs by label, and read list rows, grid labels and
 * database rows. The tests cover locking, moving between folders, renaming, deleting, unlocking
 * and creating folders, restoring from the backup, the result when the screen is left, and pixel
 * contrast on a rendered screen. After each action idle() runs the queued task results, so
 * assertions see their effects.
 */
package com.elberio.videolocker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elberio.videolocker.model.VideoItem;
import com.elberio.videolocker.util.AppUtils;
import com.elberio.videolocker.util.DatabaseManager;
import com.elberio.videolocker.util.VideoScanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LockedFilesTest extends LockerTestBase {

    /** A small dummy video under the storage root; its content is its path. */
    private static File video(String path) throws Exception {
        // The path is relative to STORAGE, and missing parent folders are created.
        File file = new File(STORAGE, path);
        file.getParentFile().mkdirs();
        // The content is the path's bytes, so a hidden or unlocked copy can be checked byte for
        // byte; "Movies/a.mp4" gives 12 bytes.
        Files.write(file.toPath(), path.getBytes());
        return file;
    }

    private static File hidden(VideoItem video) {
        // Where a locked video lies: the app folder on STORAGE plus the row's path.
        return new File(STORAGE, VideoScanner.appFolderName + File.separator + video.getPath());
    }

    /**
     * The first name is the folder being opened; the rest is the full list, which includes it.
     */
    private static Intent folder(String name, String... names) {
        return new Intent().putExtra("FolderName", name)
                .putStringArrayListExtra("FolderNameList", new ArrayList<>(Arrays.asList(names)));
    }

    private LockedFolderActivity folders() {
        return start(LockedFolderActivity.class, new Intent());
    }

    private List<VideoItem> locked(String folder) {
        return DatabaseManager.getInstance(app).getLockedFiles(folder);
    }

    /** Checks the items with these labels in the latest dialog's list, then presses its OK if any. */
    private static void choose(String... labels) {
        AlertDialog dialog = dialog();
        ListView list = dialog.getListView();
        // Dialogs without a list skip the loop. Clicking a multi-choice item toggles it, while
        // clicking a plain item list picks the item and closes the dialog.
        for (int i = 0; list != null && i < list.getCount(); i++) {
            if (Arrays.asList(labels).contains(list.getItemAtPosition(i).toString())) {
                list.performItemClick(null, i, i);
            }
        }
        // A closed dialog means an item list already made its choice; an open one is confirmed
        // with OK, which is all choose() does when given no labels.
        if (dialog.isShowing()) dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Locks the given videos through the add action, and returns the screen. */
    private static LockedFileActivity lock(Intent intent, File... videos) {
        LockedFileActivity activity = start(LockedFileActivity.class, intent);
        // clickMenuItem returns whether the menu handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_add));
        idle();
        String[] labels = new String[videos.length];
        // ScanTask lists full paths, so each file is chosen by its path.
        for (int i = 0; i < videos.length; i++) labels[i] = videos[i].getPath();
        choose(labels);
        return activity;
    }

    private static ListView list(LockedFileActivity activity) {
        return (ListView) activity.findViewById(R.id.listVideo);
    }

    private static void type(String text) {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void createFolder(LockedFolderActivity activity, String name) {
        activity.findViewById(R.id.fabAddFolder).performClick();
        type(name);
    }

    /** Long presses the grid cell, picks the action from the item list and confirms it. */
    private static void folderAction(LockedFolderActivity activity, int cell, String action) {
        AdapterView<?> grid = (AdapterView<?>) activity.findViewById(R.id.gridVideo);
        // The listener is called directly with the cell as its position.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, cell, 0);
        choose(action);
    }

    private static String label(LockedFolderActivity activity, int cell) {
        AdapterView<?> grid = (AdapterView<?>) activity.findViewById(R.id.gridVideo);
        View view = grid.getAdapter().getView(cell, null, grid);
        return ((TextView) view.findViewById(R.id.txtFolderName)).getText().toString();
    }

    private String total(int count) {
        return String.format(app.getString(R.string.lbl_total_video), count);
    }

    private static String text(LockedFolderActivity activity) {
        return ((TextView) activity.findViewById(R.id.txtVideoCount)).getText().toString();
    }

    @Test
    public void addingLocksTheChosenVideoIntoTheFolder() throws Exception {
        File a = video("Movies/a.mp4");
        File b = video("Movies/b.3gp");
        LockedFolderActivity start = folders();
        createFolder(start, "Trip");
        // The intent that creating the folder started is used to open the folder's file screen.
        LockedFileActivity activity = lock(next(start), a);

        // Only the chosen video was moved; the other stays where it was.
        assertFalse(a.exists());
        assertTrue(b.exists());
        List<VideoItem> rows = locked("Trip");
        assertEquals(1, rows.size());
        assertEquals("a.mp4", rows.get(0).getName());
        assertArrayEquals("Movies/a.mp4".getBytes(), Files.readAllBytes(hidden(rows.get(0)).toPath()));
        ListView list = list(activity);
        assertEquals(1, list.getAdapter().getCount());
        View item = list.getAdapter().getView(0, null, list);
        assertEquals("a.mp4", ((TextView) item.findViewById(R.id.txtName)).getText().toString());
        // 12 is the byte length of "Movies/a.mp4", shown in the size text.
        assertEquals(AppUtils.formatFileSize(12),
                ((TextView) item.findViewById(R.id.txtSize)).getText().toString());

        LockedFolderActivity folders = folders();
        assertEquals(1, ((AdapterView<?>) folders.findViewById(R.id.gridVideo)).getCount());
        assertEquals("Trip(1)", label(folders, 0));
        assertEquals(total(1), text(folders));
    }

    @Test
    public void movingShowsTheVideoInTheOtherFolderOnly() throws Exception {
        // Home must be in the list, or the move dialog would offer no destination.
        LockedFileActivity trip = lock(folder("Trip", "Trip", "Home"), video("Movies/a.mp4"));
        assertTrue(shadowOf(trip).clickMenuItem(R.id.action_move));
        // The first dialog ticks videos by name; the second is an item list that picks the
        // destination.
        choose("a.mp4");
        choose("Home");

        assertEquals(0, list(trip).getAdapter().getCount());
        assertEquals(0, locked("Trip").size());
        // A fresh screen for Home loads its rows from the database.
        ListView home = list(start(LockedFileActivity.class, folder("Home", "Trip", "Home")));
        assertEquals(1, home.getAdapter().getCount());
        VideoItem moved = (VideoItem) home.getAdapter().getItem(0);
        assertEquals("a.mp4", moved.getName());
        assertTrue(hidden(moved).exists());
    }

    @Test
    public void folderActionsRenameDeleteUnlockAndCreate() throws Exception {
        lock(folder("Trip", "Trip", "Home"), video("Movies/a.mp4"));
        lock(folder("Home", "Trip", "Home"), video("Movies/b.3gp"));
        // Kept before the delete, since the row it comes from will be gone afterwards.
        File b = hidden(locked("Home").get(0));
        LockedFolderActivity activity = folders();
        assertEquals(total(2), text(activity));

        // A name that already exists gives a toast, and a blank name starts no screen.
        createFolder(activity, "Home");
        assertEquals(app.getString(R.string.lbl_folder_exist), toast());
        createFolder(activity, "  ");
        assertNull(next(activity));

        folderAction(activity, 0, app.getString(R.string.menu_rename));
        ((EditText) shadowOf(dialog()).getView()).setText("Journey");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the next main-thread task runs, so the grid still shows the old label until idle()
        // delivers the reload.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("the grid changed before the reload was done", "Trip(1)", label(activity, 0));
        idle();
        assertEquals("Journey(1)", label(activity, 0));
        assertEquals(0, locked("Trip").size());
        VideoItem a = locked("Journey").get(0);
        assertTrue(hidden(a).exists());

        folderAction(activity, 1, app.getString(R.string.menu_delete));
        // Confirms the delete dialog without ticking anything.
        choose();
        assertFalse(b.exists());
        assertEquals(0, locked("Home").size());
        assertEquals(total(1), text(activity));

        // A file below "Journey/a.mp4" makes that path a folder, so the video cannot be moved to
        // it.
        File taken = new File(STORAGE, VideoScanner.unlockedFolderName + "/Journey/a.mp4/other.mp4");
        assertTrue(taken.getParentFile().mkdirs() && taken.createNewFile());
        folderAction(activity, 0, app.getString(R.string.menu_unlock));
        choose();
        assertEquals("a video that could not be moved out stays locked", 1, locked("Journey").size());
        // Removing the blocker lets the second unlock go through.
        assertTrue(hidden(a).exists() && taken.delete() && taken.getParentFile().delete());

        folderAction(activity, 0, app.getString(R.string.menu_unlock));
        choose();
        assertEquals(0, locked("Journey").size());
        assertFalse("the unlocked video is still hidden", hidden(a).exists());
        File unlocked = new File(STORAGE, VideoScanner.unlockedFolderName + "/Journey/a.mp4");
        // Unlocked videos land in the unlocked folder, under the folder's name and the video's
        // name.
        assertArrayEquals("Movies/a.mp4".getBytes(), Files.readAllBytes(unlocked.toPath()));
        assertEquals(total(0), text(activity));
    }

    @Test
    public void lockingBacksUpTheRowsThatAFreshDatabaseRestores() throws Exception {
        // No backup exists yet because freshApp emptied the storage.
        assertFalse(AppUtils.getIdbFile().exists());
        lock(folder("Trip", "Trip"), video("Movies/a.mp4"), video("Movies/b.3gp"));
        assertTrue(AppUtils.getIdbFile().exists());
        List<VideoItem> before = locked("Trip");
        assertEquals(2, before.size());
        // Two videos locked in one batch get different ids from their indexes.
        assertNotEquals(before.get(0).getPath(), before.get(1).getPath());

        // The database and its singleton are both dropped, so the next read builds a new database,
        // which then has to get its rows from the backup.
        assertTrue(app.deleteDatabase("videolocker_db"));
        DatabaseManager.instance = null;
        List<VideoItem> after = locked("Trip");
        assertEquals(2, after.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(before.get(i).getPath(), after.get(i).getPath());
            assertEquals(before.get(i).getName(), after.get(i).getName());
        }
    }

    @Test
    public void leavingOtherThanByBackFinishesWithTheLeftAppResult() {
        ActivityController<LockedFileActivity> paused =
                Robolectric.buildActivity(LockedFileActivity.class, folder("Trip", "Trip")).setup();
        idle();
        // A pause without back finishes the screen with leftAppResult.
        paused.pause();
        assertTrue(paused.get().isFinishing());
        assertEquals(AppUtils.leftAppResult, shadowOf(paused.get()).getResultCode());

        ActivityController<LockedFileActivity> back =
                Robolectric.buildActivity(LockedFileActivity.class, folder("Trip", "Trip")).setup();
        idle();
        // Back clears the flag first, so the result stays RESULT_CANCELED.
        back.get().onBackPressed();
        back.pause();
        assertTrue(back.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back.get()).getResultCode());
    }

    /** Luminance of a pixel, as used for contrast ratios. */
    private static double luminance(int pixel) {
        // Each channel is scaled to 0..1 and linearized (divided by 12.92 up to 0.03928, raised to
        // the power 2.4 above it), then weighted and summed; white gives 1.0.
        double sum = 0;
        double[] weights = {0.2126, 0.7152, 0.0722};
        int[] parts = {Color.red(pixel), Color.green(pixel), Color.blue(pixel)};
        for (int i = 0; i < 3; i++) {
            double c = parts[i] / 255.0;
            sum += weights[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
        }
        return sum;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theBarAndTheAddButtonCanBeSeen() {
        LockedFolderActivity activity = folders();
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));

        int[] at = new int[2];
        activity.findViewById(R.id.mainToolbar).getLocationInWindow(at);
        double bar = luminance(screen.getPixel(at[0] + 1, at[1] + 1));
        // White text has luminance 1, so the contrast is 1.05 / (bar + 0.05); a bar luminance of
        // 0.3 gives exactly 3.
        assertTrue("white title on the bar", 1.05 / (bar + 0.05) >= 3);

        View fab = activity.findViewById(R.id.fabAddFolder);
        fab.getLocationInWindow(at);
        int x = at[0] + fab.getWidth() / 2, y = at[1] + fab.getHeight() / 2;
        // Three density-independent pixels converted to screen pixels.
        int beside = Math.round(3 * activity.getResources().getDisplayMetrics().density);
        // The centre and a point 2*beside to the right are pure white, while a point one step
        // right and one step down is not, so the white does not cover the whole button.
        assertEquals(Color.WHITE, screen.getPixel(x, y));
        assertEquals(Color.WHITE, screen.getPixel(x + 2 * beside, y));
        assertNotEquals(Color.WHITE, screen.getPixel(x + beside, y + beside));
    }
}
