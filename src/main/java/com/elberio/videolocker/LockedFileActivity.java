/*
 * Shows the videos locked in one folder (the "FolderName" extra) and lets the user lock more videos
 * from the device into it, or move some of its videos to another folder of "FolderNameList". A
 * video is locked by moving it to <storage>/<app folder>/<file_id> and adding its LOCKED_TABLE row.
 * getLockedFiles hands the columns back in VideoItem fields read as LockedFolderActivity reads
 * them: size carries the thumbnail, thumbnail the duration and duration the file size. The
 * finishOnPause flag closes the screen, with the AppUtils.leftAppResult result, when the user
 * leaves it other than by the back button.
 */
package com.elberio.videolocker;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.elberio.videolocker.model.VideoItem;
import com.elberio.videolocker.util.AppUtils;
import com.elberio.videolocker.util.DatabaseManager;
import com.elberio.videolocker.util.ThumbnailLoader;
import com.elberio.videolocker.util.VideoScanner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LockedFileActivity extends BaseActivity {
    private ThumbnailLoader imageLoader;
    private DatabaseManager dbHelper;
    private ProgressDialog progressDialog;
    private FileAdapter adapter;
    private String folderName;
    /**
     * Filled from the "FolderNameList" extra; moveVideos builds its destination choices from it,
     * so it must be present whenever the move action is used.
     */
    private List<String> folderNames;
    /**
     * Replaced as a whole by each LoadTask; the adapter and moveVideos both index into it, so a
     * dialog position maps to the right video only while no reload has swapped the list.
     */
    private List<VideoItem> videos = new ArrayList<>();
    /**
     * Set again in every onStart and cleared only by leave(), so a pause that was not started by
     * back or home finishes the screen with leftAppResult.
     */
    private boolean finishOnPause;

    private AdView adView = null;

    /**
     * Receives the checked positions in ascending order, and is never called with an empty list.
     */
    interface ChosenListener {
        void onChosen(List<Integer> positions);
    }

    /**
     * Offers the labels for multiple choice; OK hands the checked positions on, and nothing
     * checked does nothing.
     */
    private void chooseSeveral(int titleId, String[] labels, final ChosenListener listener) {
        // Shared by the item listener and the OK handler; it starts all false, so pressing OK
        // without ticking anything gives an empty list.
        final boolean[] checked = new boolean[labels.length];
        new AlertDialog.Builder(this)
                .setTitle(titleId)
                .setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<Integer> positions = new ArrayList<>();
                        for (int i = 0; i < checked.length; i++) {
                            if (checked[i]) positions.add(i);
                        }
                        if (!positions.isEmpty()) listener.onChosen(positions);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The video's thumbnail as the locked files' thumbnail column gives it: a path after the app
     * folder, where ThumbnailLoader saves the thumbnail of the hidden file.
     */
    private static String thumbnailOf(String hiddenPath) {
        // Example: hiddenPath "/sd/App/500_0.mp4" loses its extension at the last dot
        // ("/sd/App/500_0"), then all separators ("sdApp500_0"), giving a separator, the thumbnail
        // folder name, another separator and "sdApp500_0".
        return File.separator + VideoScanner.thumbnailFolderName + File.separator
                + hiddenPath.substring(0, hiddenPath.lastIndexOf(".")).replace(File.separator, "");
    }

    private void moveVideos() {
        // A copy, so removing the current folder leaves folderNames untouched; the remaining names
        // are the possible destinations.
        final List<String> otherFolders = new ArrayList<>(folderNames);
        otherFolders.remove(folderName);
        // Labels are in videos order, so dialog position i is videos index i.
        String[] names = new String[videos.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = videos.get(i).getName();
        }
        chooseSeveral(R.string.lbl_move_videos, names, new ChosenListener() {
            @Override
            public void onChosen(final List<Integer> positions) {
                // A plain item list: tapping a folder picks it and closes the dialog, so exactly
                // one destination is chosen.
                new AlertDialog.Builder(LockedFileActivity.this)
                        .setTitle(R.string.lbl_move_to)
                        .setItems(otherFolders.toArray(new String[0]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                for (int position : positions) {
                                    // Only the row's folder name changes, found by the video's
                                    // path; the hidden file stays where it is.
                                    dbHelper.updateFolderName(otherFolders.get(which), videos.get(position).getPath());
                                }
                                // The backup is written after every change, then the reload drops
                                // the moved videos from this folder's list.
                                AppUtils.backupDatabase(LockedFileActivity.this);
                                new LoadTask().execute();
                            }
                        })
                        .show();
            }
        });
    }

    private void leave() {
        // Cleared before finish so the onPause that follows does not set leftAppResult; the result
        // stays the default.
        finishOnPause = false;
        finish();
    }

    @Override
    public void onBackPressed() {
        leave();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both callbacks look up R.id.adView, so they rely on the layout being set by the time
        // they run.
        setPremiumCallback(new PremiumCallback() {
            @Override
            public void onUpgraded() {
                findViewById(R.id.adView).setVisibility(View.GONE);
            }

            @Override
            public void onNotPremium() {
                // Assigned only for non-premium users; otherwise adView stays null and the pause,
                // resume and destroy checks skip it.
                adView = (AdView) findViewById(R.id.adView);
                AppUtils.setupBannerAd(adView);
            }
        });
        setContentView(R.layout.activity_locked_file);
        showBackButton();

        folderName = getIntent().getStringExtra("FolderName");
        folderNames = getIntent().getStringArrayListExtra("FolderNameList");
        setActionBarTitle(folderName);
        ListView listVideo = (ListView) findViewById(R.id.listVideo);
        dbHelper = DatabaseManager.getInstance(this);
        imageLoader = new ThumbnailLoader();
        adapter = new FileAdapter();
        listVideo.setAdapter(adapter);
        new LoadTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_locked_file, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                leave();
                return true;
            case R.id.action_add:
                // The add flow chains ScanTask, a multiple-choice dialog, LockTask and finally
                // LoadTask.
                new ScanTask().execute();
                return true;
            case R.id.action_move:
                moveVideos();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
        // Dismissed and nulled here, so a task finishing after the pause finds null and skips its
        // own dismissal.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        if (finishOnPause) {
            setResult(AppUtils.leftAppResult, new Intent());
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-armed each time the screen becomes visible again, including after returning from
        // another activity.
        finishOnPause = true;
    }

    class FileAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return videos.size();
        }

        @Override
        public Object getItem(int i) {
            return videos.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // A recycled row is reused and only refilled, so each text must be set for every
            // position.
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.item_locked_file, viewGroup, false);
            VideoItem video = videos.get(i);
            ((TextView) view.findViewById(R.id.txtName)).setText(video.getName());
            ((TextView) view.findViewById(R.id.txtDuration)).setText(video.getThumbnail());
            ((TextView) view.findViewById(R.id.txtSize)).setText(video.getDuration());
            imageLoader.loadLockedThumbnail(LockedFileActivity.this, video, (ImageView) view.findViewById(R.id.imgThumbnail));
            return view;
        }
    }

    class LoadTask extends AsyncTask<Void, Void, List<VideoItem>> {
        @Override
        protected void onPreExecute() {
            // Kept in the field so onPause or onPostExecute can dismiss it.
            progressDialog = ProgressDialog.show(LockedFileActivity.this, null, getString(R.string.msg_loading));
        }

        @Override
        protected List<VideoItem> doInBackground(Void... params) {
            // The database read runs off the main thread; the result reaches the UI only in
            // onPostExecute.
            return dbHelper.getLockedFiles(folderName);
        }

        @Override
        protected void onPostExecute(List<VideoItem> result) {
            // The adapter reads videos directly, so the new list must be assigned before
            // notifying.
            videos = result;
            adapter.notifyDataSetChanged();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /** Finds the device's videos, then offers them to be locked into this folder. */
    class ScanTask extends AsyncTask<Void, Void, List<String>> {
        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(LockedFileActivity.this, null, getString(R.string.lbl_scanning));
        }

        @Override
        protected List<String> doInBackground(Void... params) {
            return new VideoScanner().scanVideos();
        }

        @Override
        protected void onPostExecute(final List<String> paths) {
            // The progress dialog goes before the choice dialog is shown, so the two are never up
            // together.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Labels are full paths, and the chosen positions index straight back into paths.
            chooseSeveral(R.string.lbl_choose_videos, paths.toArray(new String[0]), new ChosenListener() {
                @Override
                public void onChosen(List<Integer> positions) {
                    List<String> chosen = new ArrayList<>();
                    for (int position : positions) {
                        chosen.add(paths.get(position));
                    }
                    new LockTask(chosen).execute();
                }
            });
        }
    }

    class LockTask extends AsyncTask<Void, Void, Void> {
        private List<String> paths;

        public LockTask(List<String> paths) {
            this.paths = paths;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(LockedFileActivity.this, null, getString(R.string.lbl_locking));
        }

        /**
         * The file_id, the hidden file's name, is the time of this task and the video's place in
         * it, with the video's extension kept.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // One timestamp for the whole batch; the index i keeps ids unique within it. Example:
            // time 500 and the second path "/m/b.3gp" give "500_1.3gp".
            long time = System.currentTimeMillis();
            for (int i = 0; i < paths.size(); i++) {
                String path = paths.get(i);
                File file = new File(path);
                String fileId = time + "_" + i + path.substring(path.lastIndexOf("."));
                // The hidden file goes under the app folder on the same storage root that holds
                // the source.
                String hiddenPath = VideoScanner.findStorageContaining(path) + File.separator
                        + VideoScanner.appFolderName + File.separator + fileId;
                // Name, duration and size are read from the original path, so all of this must
                // happen before the move.
                ContentValues values = new ContentValues();
                values.put("file_id", fileId);
                values.put("folder_name", folderName);
                values.put("file_name", file.getName());
                values.put("thumbnail", thumbnailOf(hiddenPath));
                values.put("duration", AppUtils.getVideoDuration(path));
                values.put("file_size", AppUtils.formatFileSize(file.length()));
                // The row is inserted only when the move succeeded, so a video that could not be
                // moved keeps its place and gets no row.
                if (AppUtils.moveFile(path, hiddenPath)) {
                    dbHelper.insertRow(values, "LOCKED_TABLE");
                }
                // The old path is rescanned whether or not the move worked.
                AppUtils.scanMediaFile(LockedFileActivity.this, path);
            }
            // Backed up once after the whole batch instead of after each video.
            AppUtils.backupDatabase(LockedFileActivity.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Reloading shows the newly locked videos.
            new LoadTask().execute();
        }
    }
}
