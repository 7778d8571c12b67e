/*
 * Loads video thumbnails into ImageViews off the main thread and saves each one as a PNG for later
 * reuse. Each view first gets a placeholder AsyncDrawable that points back to its ThumbnailTask,
 * which binds the view to its latest request. A new request for a different path cancels the older
 * task, and a finished bitmap is shown only if the view is still bound to that task; it is then
 * written to disk by ThumbnailSaver.
 */
package com.elberio.videolocker.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.elberio.videolocker.R;
import com.elberio.videolocker.model.VideoItem;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

public class ThumbnailLoader {

	/**
	 * ThumbnailUtils returns null when no frame can be taken, and ThumbnailTask then shows
	 * nothing.
	 */
	public static Bitmap createThumbnail(String videoPath) {
		return ThumbnailUtils.createVideoThumbnail(videoPath,
				MediaStore.Images.Thumbnails.MICRO_KIND);
	}

	public void loadThumbnail(final Context context, String videoPath,
			ImageView imageView) {
		// Starts a task only if this view is not already loading the same path.
		if (cancelPreviousLoad(videoPath, imageView)) {
			ThumbnailTask task = new ThumbnailTask(imageView);
			AsyncDrawable loader = new AsyncDrawable(context.getResources(),
					BitmapFactory.decodeResource(context.getResources(),
							R.drawable.placeholder_video), task);
			imageView.setImageDrawable(loader);
			task.execute(videoPath);
		}
	}

	/**
	 * Shows a locked video's thumbnail: the stored one when it exists, else one made from the
	 * hidden file. The stored thumbnail value is appended straight after the app folder name, with
	 * no separator added between them.
	 */
	public void loadLockedThumbnail(Context context, VideoItem video, ImageView imageView) {
		String storageRoot = VideoScanner.findStorageWithFile(video.getPath());
		String thumbnailPath = storageRoot + File.separator + VideoScanner.appFolderName + video.getSize();
		if (new File(thumbnailPath).exists()) {
			// This branch decodes the stored file on the calling thread rather than through a
			// task.
			imageView.setImageBitmap(BitmapFactory.decodeFile(thumbnailPath));
		} else {
			//use image loader
			loadThumbnail(context, storageRoot + File.separator + VideoScanner.appFolderName + File.separator + video.getPath(), imageView);
		}
	}

	/**
	 * Returns false when the view's current task has the same path, so that load simply continues.
	 * A task's path is set only when doInBackground starts, and before that it is "", so an early
	 * repeat request cancels and restarts it.
	 */
	public static boolean cancelPreviousLoad(String videoPath,
			ImageView imageView) {
		ThumbnailTask loadTask = getLoadTask(imageView);
		if (loadTask != null) {
			String oldVideoPath = loadTask.videoPath;
			if (!oldVideoPath.equals(videoPath))
				loadTask.cancel(true);
			else
				return false;
		}
		return true;
	}

	class ThumbnailTask extends AsyncTask<String, Void, Bitmap> {

		private final WeakReference<ImageView> imageViewRef;
		private String videoPath = "";

		public ThumbnailTask(ImageView imageView) {
			imageViewRef = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			videoPath = params[0];
			return createThumbnail(videoPath);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A cancelled task drops its result, so a view reused for another video never gets an
			// old frame.
			if (isCancelled())
				result = null;
			if (imageViewRef != null && result != null) {
				ImageView imageView = imageViewRef.get();
				ThumbnailTask loadTask = getLoadTask(imageView);
				// Both checks are needed: the view may have been collected, or it may now belong
				// to a newer task.
				if (this == loadTask && imageView != null) {
					imageView.setImageBitmap(result);
					new ThumbnailSaver(videoPath).execute(result);
				}
			}
		}
	}

	/**
	 * Returns null when the view shows anything other than a placeholder, such as a bitmap set
	 * directly, or when the task has been collected.
	 */
	private static ThumbnailTask getLoadTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getTask();
			}
		}
		return null;
	}

	static class AsyncDrawable extends BitmapDrawable {
		/**
		 * A weak reference, so the drawable does not keep a finished task alive.
		 */
		private final WeakReference<ThumbnailTask> taskRef;

		public AsyncDrawable(Resources resources,
							 Bitmap bitmap,
							 ThumbnailTask task) {
			super(resources, bitmap);
			taskRef = new WeakReference<>(task);
		}

		public ThumbnailTask getTask() {
			return taskRef.get();
		}
	}
	
	class ThumbnailSaver extends AsyncTask<Bitmap, Void, Void> {

		String videoPath;
		
		public ThumbnailSaver(String videoPath) {
			this.videoPath = videoPath;
		}
		
		private Void saveThumbnail(Bitmap bm) {
			try {
				// The file name is the video path without its extension and with its separators
				// removed: "/storage/x/a.mp4" becomes "/storage/x/a" and then "storagexa". A path
				// with no "." makes substring throw, and nothing is saved.
				FileOutputStream fos = new FileOutputStream(
						VideoScanner.findStorageContaining(videoPath) + File.separator
								+ VideoScanner.appFolderName + File.separator
								+ VideoScanner.thumbnailFolderName + File.separator
								+ videoPath.substring(0,videoPath.lastIndexOf("."))
								.replace(File.separator, ""));
				bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
			} catch (Exception e) {}
			return null;
		}
		
		@Override
		protected Void doInBackground(Bitmap... params) {
			return saveThumbnail(params[0]);
		}
		
	};
}
