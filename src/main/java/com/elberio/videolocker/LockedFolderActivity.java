/*
 * Shows the user's locked videos grouped into folders in a grid, and lets them create, open,
 * unlock, rename or delete a folder. Folder data is rebuilt from the LOCKED_TABLE rows by
 * loadFolders on a LoadTask background thread, and refreshView then pushes it into FolderAdapter.
 * The Unlock and Delete tasks change files and database rows, back up the database, and then start
 * another LoadTask. The videoNames, folderNames and folders lists are shared by the adapter and
 * the dialogs, and they always change together: the loader fills new ones, and LoadTask puts them
 * in place on the UI thread. The finishOnPause flag closes the screen when the user leaves it,
 * except while this class opens its own screens or dialogs.
 */
package com.elberio.videolocker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.melnykov.fab.FloatingActionButton;
import com.elberio.videolocker.model.VideoFolder;
import com.elberio.videolocker.model.VideoItem;
import com.elberio.videolocker.util.AppPreferences;
import com.elberio.videolocker.util.AppUtils;
import com.elberio.videolocker.util.DatabaseManager;
import com.elberio.videolocker.util.PermissionHelper;
import com.elberio.videolocker.util.ThumbnailLoader;
import com.elberio.videolocker.util.VideoScanner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity handles the floating add-folder button, plus taps and long presses on grid cells.
 */
public class LockedFolderActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private GridView gridVideo;
    private ImageView noFolderImage;
    private TextView videoCountText;
    private ThumbnailLoader imageLoader;
    private DatabaseManager dbHelper;
    private ProgressDialog progressDialog;
    private FolderAdapter adapter;
    /**
     * Holds the names of real videos only, which excludes placeholder rows with an empty
     * file_name, and its size is the total shown in videoCountText.
     */
    private List<String> videoNames;
    /**
     * Kept index-aligned with folders, so folderNames.indexOf(name) gives the position of that
     * folder's VideoFolder.
     */
    private List<String> folderNames;
    private List<VideoFolder> folders;
    /**
     * Set true in onStart and after a permission result, and set false just before this class
     * starts another activity or a permission request, so onPause finishes the screen only when
     * the user leaves by some other way.
     */
    private boolean finishOnPause;
    
    private AdView adView = null;

    /**
     * The index comes from the long-press item list, in this order: 0 unlock, 1 rename, 2 delete;
     * any other index does nothing.
     */
    private void runFolderAction(int i, final VideoFolder folder) {
        switch (i) {
            case 0:
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.lbl_confirm))
                        .setMessage(String.format(getString(R.string.lbl_unlock_msg), folder.getFolderName()))
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The task is given the folder's current video list, so an
                                        // empty folder unlocks nothing and only reloads.
                                        new UnlockTask(folder.getVideos()).execute();
                                    }
                                })
                        .setNegativeButton(android.R.string.no, null)
                        .show();

                return;
            case 1:
                final EditText textEdit = new EditText(this);
                textEdit.setHint(getString(R.string.lbl_enter_folder_name));
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.menu_rename))
                        .setView(textEdit)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // A name that is blank after trimming is dropped without
                                        // any message, and a name equal to an existing folder gets
                                        // a toast instead of a rename.
                                        String strFolder = textEdit.getText().toString().trim();
                                        if (strFolder.length() != 0) {
                                            if (!folderNames.contains(strFolder)) {
                                                // The new name is passed first and the old name
                                                // second, then the database is backed up and the
                                                // grid is reloaded so every list gets the new name.
                                                dbHelper.renameFolder(strFolder, folder.getFolderName());
                                                AppUtils.backupDatabase(LockedFolderActivity.this);
                                                new LoadTask().execute();
                                            } else {
                                                AppUtils.showToast(LockedFolderActivity.this, getString(R.string.lbl_folder_exist));
                                            }
                                        }
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return;
            case 2:
                new AlertDialog.Builder(this)
                        .setTitle(R.string.lbl_confirm)
                        .setMessage(String.format(getString(R.string.lbl_delete_msg), folder.getFolderName()))
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The folder name is passed so its database rows can be
                                        // removed before its files are deleted.
                                        new DeleteTask(folder.getVideos(), folder.getFolderName()).execute();
                                    }
                                })
                        .setNegativeButton(android.R.string.no, null)
                        .show();
                return;
            default:
                return;
        }
    }

    /**
     * Shows a rate-the-app prompt with three choices: Rate and Never mark the app as rated, so the
     * prompt stops, while Later sets the launch counter back to 0.
     */
    private void showRatePrompt() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.rate_dialog_title)
                .setMessage(R.string.rate_dialog_msg)
                .setPositiveButton(R.string.btn_rate, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AppPreferences.getInstance(LockedFolderActivity.this).setRated(true);
                        openStorePage();
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.btn_never_rate, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AppPreferences.getInstance(LockedFolderActivity.this).setRated(true);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.btn_later_rate, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // This runs after onCreate has already saved the incremented count, so it
                        // overwrites that value; with a threshold of 3, the prompt appears again
                        // after three more creations.
                        AppPreferences.getInstance(LockedFolderActivity.this).setCount(0);
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * finishOnPause is cleared first so that leaving for the store does not finish this screen.
     */
    private void openStorePage() {
        finishOnPause = false;
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // The market: URI is tried first, and if starting it throws, the same intent is sent again
        // with the https store page.
        try {
            intent.setData(Uri.parse("market://details?id=" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="+ getPackageName()));
            startActivity(intent);
        }
    }

    /**
     * Fills the three given lists from every LOCKED_TABLE row. It runs on the LoadTask worker
     * thread, so it is handed new lists and not the shared ones that the UI thread reads.
     */
    private void loadFolders(List<String> videoNames, List<String> folderNames, List<VideoFolder> folders) {
        VideoItem video;
        videoNames.clear();
        folderNames.clear();
        folders.clear();
        // If any step throws, the error is logged and the lists stay as far as they got, which may
        // be empty.
        SQLiteDatabase database = dbHelper.getDatabase(true);

        try {
            Cursor cursor = database.rawQuery("select * from LOCKED_TABLE", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    video = new VideoItem();
                    // The VideoItem fields are reused: dateAdded carries the folder_name column
                    // and size carries the thumbnail column, and later code reads them with these
                    // meanings.
                    video.setPath(cursor.getString(cursor.getColumnIndex("file_id")));
                    video.setName(cursor.getString(cursor.getColumnIndex("file_name")));
                    video.setDateAdded(cursor.getString(cursor.getColumnIndex("folder_name")));
                    video.setSize(cursor.getString(cursor.getColumnIndex("thumbnail")));
                    // An empty file_name marks a placeholder row that only makes a folder exist.
                    // Such a row is never counted or listed as a video.
                    if (!TextUtils.isEmpty(video.getName())) {
                        videoNames.add(video.getName());
                    }
                    // The first row seen for a folder creates its VideoFolder. For example, rows
                    // (A,"v1"), (A,""), (B,"") give folder A with one video and folder B with
                    // none, and videoNames has size 1.
                    if (!folderNames.contains(video.getDateAdded())) {
                        folderNames.add(video.getDateAdded());
                        VideoFolder folder = new VideoFolder();
                        folder.setFolderName(video.getDateAdded());
                        List<VideoItem> videos = new ArrayList<>();
                        if (!TextUtils.isEmpty(video.getName())) {
                            videos.add(video);
                        }
                        folder.setVideos(videos);
                        folders.add(folder);
                        // Skips the add-to-existing step below, because this row's video, if any,
                        // was already put in the new folder.
                        continue;
                    }
                    if (TextUtils.isEmpty(video.getName())) continue;
                    folders.get(folderNames.indexOf(video.getDateAdded()))
                            .getVideos().add(video);
                } while (cursor.moveToNext());
            }
            cursor.close();
            database.close();
            return;
        } catch (Exception exception) {
            Log.e("ERROR", exception.toString());
            return;
        }
    }

    /**
     * The empty-state image shows only when there are no folders at all, and a folder with zero
     * videos still hides it.
     */
    private void refreshView() {
        if (folders != null && folders.size() > 0) {
            noFolderImage.setVisibility(View.GONE);
        } else {
            noFolderImage.setVisibility(View.VISIBLE);
        }
        // The adapter is made once and reads the shared folders list directly, so later loads only
        // need notifyDataSetChanged.
        if (adapter == null) {
            adapter = new FolderAdapter(this);
            gridVideo.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        videoCountText.setText(String.format(getString(R.string.lbl_total_video), videoNames.size()));
    }

    /**
     * Without storage permission it only asks for it, using request code 1001, which
     * onRequestPermissionsResult matches. Otherwise it starts a background reload.
     */
    void reloadFolders() {
        if (!PermissionHelper.hasStoragePermission(this)) {
            // The permission dialog pauses this activity, so the flag is cleared to keep onPause
            // from finishing the screen.
            finishOnPause = false;
            PermissionHelper.requestStoragePermission(this, 1001,
                    getString(R.string.required_storage_permission));
        } else {
            new LoadTask().execute();
        }
    }

    /**
     * Opens SettingsActivity for a result, and onActivityResult may finish this screen depending
     * on the result code it returns.
     */
    public void openSettings() {
        finishOnPause = false;
        startActivityForResult(new Intent(this, SettingsActivity.class), 0);
    }

    /**
     * Shows the create-folder dialog, which the add button triggers.
     */
    public void showCreateFolderDialog() {
        final EditText editText = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.lbl_create_new_folder))
                .setView(editText)
                .setPositiveButton(getString(R.string.lbl_create),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String strFolder = editText.getText().toString().trim();
                                if (!TextUtils.isEmpty(strFolder)) {
                                    if (!folderNames.contains(strFolder)) {
                                        // Inserts a placeholder row with an empty file_name and a
                                        // file_id taken from the current time in milliseconds, so
                                        // the new folder exists with zero videos until files are
                                        // added.
                                        ContentValues values = new ContentValues();
                                        values.put("file_id", "" + System.currentTimeMillis());
                                        values.put("folder_name", strFolder);
                                        values.put("file_name", "");
                                        values.put("thumbnail", "");
                                        dbHelper.insertRow(values, "LOCKED_TABLE");
                                        finishOnPause = false;
                                        Intent intent = new Intent(LockedFolderActivity.this,
                                                LockedFileActivity.class);
                                        intent.putExtra("FolderName", strFolder);
                                        // The raw cast works because folderNames is always built
                                        // as an ArrayList in onCreate.
                                        intent.putStringArrayListExtra("FolderNameList", (ArrayList) folderNames);
                                        // The list is not reloaded here, because onStart reloads
                                        // it when this screen comes back.
                                        startActivityForResult(intent, 0);
                                    } else {
                                        AppUtils.showToast(LockedFolderActivity.this,
                                                getString(R.string.lbl_folder_exist)
                                        );
                                    }
                                }
                            }
                        })
                .setNegativeButton(getString(R.string.lbl_cancel), null)
                .create()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning screen whose result code equals AppUtils.leftAppResult makes this screen
        // finish too.
        if (resultCode == AppUtils.leftAppResult) {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        showCreateFolderDialog();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The callback is registered before setContentView. onUpgraded hides the ad view, and
        // onNotPremium keeps a reference to it so the lifecycle methods can pause, resume and
        // destroy it.
        setPremiumCallback(new PremiumCallback() {
            @Override
            public void onUpgraded() {
                View view = findViewById(R.id.adView);
                view.setVisibility(View.GONE);
            }

            @Override
            public void onNotPremium() {
                adView = (AdView) findViewById(R.id.adView);
                AppUtils.setupBannerAd(adView);
            }
        });

        setContentView(R.layout.activity_locked_folder);

        FloatingActionButton fabAddFolder = (FloatingActionButton) findViewById(R.id.fabAddFolder);
        fabAddFolder.setOnClickListener(this);

        gridVideo = (GridView) findViewById(R.id.gridVideo);
        gridVideo.setOnItemClickListener(this);
        gridVideo.setOnItemLongClickListener(this);

        // Links the button to the grid's scrolling.
        fabAddFolder.attachToListView(gridVideo);
        noFolderImage = (ImageView) findViewById(R.id.imgNoFolder);
        videoCountText = (TextView) findViewById(R.id.txtVideoCount);
        // The lists are created here, before onStart, so the adapter and the dialogs always find
        // them non-null, even before the first LoadTask is done.
        dbHelper = DatabaseManager.getInstance(this);
        imageLoader = new ThumbnailLoader();
        videoNames = new ArrayList<>();
        folderNames = new ArrayList<>();
        folders = new ArrayList<>();

        // Until the app is marked rated, each creation adds one to a stored counter, and the
        // prompt shows once the counter reaches 3, for example on the third creation.
        if (!AppPreferences.getInstance(this).isRated()) {
            int count = AppPreferences.getInstance(this).getCount() + 1;
            if (count >= 3)
                showRatePrompt();

            AppPreferences.getInstance(this).setCount(count);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_folder, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onDestroy() {
    	// adView is set only by onNotPremium, so on the upgraded path there is nothing to destroy.
    	if (adView != null) {
    		adView.destroy();
    	}
    	super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Opening a folder is an in-app move, so the flag is cleared to keep onPause from
        // finishing this screen.
        finishOnPause = false;
        VideoFolder folder = folders.get(position);
        Intent intent = new Intent(this, LockedFileActivity.class);
        intent.putExtra("FolderName", folder.getFolderName());
        intent.putStringArrayListExtra("FolderNameList", (ArrayList) folderNames);
        startActivityForResult(intent, 0);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        final VideoFolder folder = folders.get(i);
        // The order of these labels sets the index that runFolderAction switches on.
        String[] strings = new String[]{
                getString(R.string.menu_unlock),
                getString(R.string.menu_rename),
                getString(R.string.menu_delete)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(strings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                runFolderAction(i, folder);
            }
        });
        builder.create().show();
        // Returning true consumes the long press, so a normal item click does not also fire.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_settings:
                // The item is still passed to the superclass after this.
                openSettings();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }

        // Any open progress dialog is dismissed and the field cleared, so that running tasks which
        // finish later see null and skip dismissing it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        // finish runs only when no in-app navigation or permission request cleared the flag since
        // onStart.
        if (finishOnPause) {
            finish();
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1001) {
            // If permission is denied, nothing loads and the grid keeps whatever it showed before.
            if (PermissionHelper.isGranted(grantResults)) {
                reloadFolders();
            }
        }
        // Runs whatever the result, so that leaving after the permission prompt again finishes the
        // screen.
        finishOnPause = true;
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
        // The flag is re-armed each time the screen becomes visible, and the folder list is
        // reloaded, which also happens on return from LockedFileActivity or SettingsActivity.
        finishOnPause = true;
        reloadFolders();
    }

    /**
     * Reads the outer activity's folders list directly, so it reflects the latest load once
     * notified.
     */
    class FolderAdapter extends BaseAdapter {
        private Activity activity;
        private LayoutInflater inflater;

        public FolderAdapter(Activity activity) {
            this.activity = activity;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return folders.size();
        }

        @Override
        public Object getItem(int i) {
            return folders.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // A recycled row view keeps its ViewHolder in the tag, which saves repeated
            // findViewById calls.
            View view = convertView;
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.item_locked_folder, null);
                holder.thumbnail = (ImageView) view.findViewById(R.id.imgFolder);
                holder.folderName = (TextView) view.findViewById(R.id.txtFolderName);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            VideoFolder folder = folders.get(i);
            // The label is the folder name followed by the video count, for example Trip(3).
            holder.folderName.setText(folder.getFolderName() + "(" + folder.getVideos().size() + ")");
            // Selecting the TextView lets a long name scroll if the layout makes it a marquee.
            holder.folderName.setSelected(true);
            if (folder.getVideos().size() < 1) {
                holder.thumbnail.setImageResource(R.drawable.placeholder_video);
            } else {
                // The first video in the folder gives the cell image.
                imageLoader.loadLockedThumbnail(activity, folder.getVideos().get(0), holder.thumbnail);
            }
            return view;
        }

        private class ViewHolder {
            ImageView thumbnail;
            TextView folderName;
        }
    }

    class LoadTask extends AsyncTask<Void, Void, Void> {
        private final List<String> loadedVideoNames = new ArrayList<>();
        private final List<String> loadedFolderNames = new ArrayList<>();
        private final List<VideoFolder> loadedFolders = new ArrayList<>();

        /**
         * Runs on the worker thread through doInBackground and fills this task's own lists.
         */
        protected Void loadVideos(Void... params) {
            loadFolders(loadedVideoNames, loadedFolderNames, loadedFolders);
            return null;
        }

        /**
         * Runs on the UI thread. It puts the loaded lists in place of the shared ones and refreshes
         * the grid, then closes the loading dialog if onPause has not already cleared it.
         */
        protected void finishLoad(Void v) {
            super.onPostExecute(v);
            videoNames = loadedVideoNames;
            folderNames = loadedFolderNames;
            folders = loadedFolders;
            refreshView();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadVideos(params);
        }

        @Override
        protected void onPostExecute(Void v) {
            finishLoad(v);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stores the dialog in the shared field that onPause and the post-execute step check.
            progressDialog = ProgressDialog.show(LockedFolderActivity.this, null, getString(R.string.msg_loading));
        }
    }

    class UnlockTask extends AsyncTask<Void, String, Void> {
        private String destPath;
        private List<VideoItem> videos;
        /**
         * Starts at 1 and is post-incremented, so progress strings read 1/3, 2/3 and 3/3 for three
         * videos.
         */
        private int processed;

        public UnlockTask(List<VideoItem> videos) {
            this.videos = videos;
            processed = 1;
        }

        protected Void unlockVideos(Void... voids) {
            int size = videos.size();

            for (VideoItem video : videos) {
                publishProgress(String.format(getString(R.string.lbl_unlock_video), processed++, size));

                String mainPath = VideoScanner.findStorageWithFile(video.getPath());
                // The mkdirs result is ignored, so an already existing folder is simply reused.
                new File(mainPath + File.separator + VideoScanner.unlockedFolderName
                        + File.separator + video.getDateAdded()).mkdirs();
                // destPath is overwritten on every pass, so the success toast names the last
                // video's folder.
                destPath = mainPath + File.separator + VideoScanner.unlockedFolderName
                        + File.separator + video.getDateAdded();
                // The row goes only once the video is out, so one that can't be moved stays locked.
                if (AppUtils.moveFile(mainPath + File.separator + VideoScanner.appFolderName + File.separator + video.getPath(),
                        destPath + File.separator + video.getName()
                )) {
                    dbHelper.deleteFile(video.getPath());
                }
                AppUtils.scanMediaFile(LockedFolderActivity.this, destPath + File.separator + video.getName());
            }

            // The database is backed up once, after all moves.
            AppUtils.backupDatabase(LockedFolderActivity.this);
            return null;
        }

        protected void finishUnlock(Void v) {
            super.onPostExecute(v);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (destPath != null) {
                Toast.makeText(LockedFolderActivity.this,
                        String.format(getString(R.string.lbl_unlock_successfully), destPath), Toast.LENGTH_LONG
                ).show();
            }
            // A reload is needed because the unlocked videos' rows are gone.
            new LoadTask().execute();
        }

        protected void updateProgress(String... strings) {
            super.onProgressUpdate(strings);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return unlockVideos(params);
        }

        @Override
        protected void onPostExecute(Void v) {
            finishUnlock(v);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(LockedFolderActivity.this, null, getString(R.string.lbl_unlocking));
        }

        @Override
        protected void onProgressUpdate(String... values) {
            updateProgress(values);
        }
    }

    class DeleteTask extends AsyncTask<Void, String, Void> {
        private String folderName;
        private List<VideoItem> videos;
        private int processed;

        public DeleteTask(List<VideoItem> videos, String folderName) {
            this.videos = videos;
            this.folderName = folderName;
            processed = 1;
        }
        
        /**
         * Removes all of the folder's database rows first, then deletes each hidden file under
         * <storage>/<app folder>/<file_id>.
         */
        protected Void deleteVideos(Void... voids) {
            dbHelper.deleteFolder(folderName);
            for (VideoItem video : videos) {
                publishProgress(String.format(getString(R.string.lbl_deleted_video), processed++, videos.size()));
                String originalFolder = VideoScanner.findStorageWithFile(video.getPath())
                        + File.separator + VideoScanner.appFolderName;
                AppUtils.deleteFile(originalFolder + File.separator + video.getPath());
            }
            // The database backup is taken once, after the loop.
            AppUtils.backupDatabase(LockedFolderActivity.this);
            return null;
        }

        protected void finishDelete(Void voi) {
            super.onPostExecute(voi);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            AppUtils.showToast(LockedFolderActivity.this, getString(R.string.lbl_deleted_successfully));
            // The reload drops the deleted folder from the grid.
            new LoadTask().execute();
        }

        /**
         * Runs on the UI thread and puts the latest "n of total" text into the progress dialog
         * while it is still open.
         */
        protected void updateDeleteProgress(String... strings) {
            super.onProgressUpdate(strings);
            if (progressDialog != null) {
                progressDialog.setMessage(strings[0]);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return deleteVideos(params);
        }

        @Override
        protected void onPostExecute(Void v) {
            finishDelete(v);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(LockedFolderActivity.this, null, getString(R.string.lbl_deleting));
        }

        @Override
        protected void onProgressUpdate(String... values) {
            updateDeleteProgress(values);
        }
    }
}
