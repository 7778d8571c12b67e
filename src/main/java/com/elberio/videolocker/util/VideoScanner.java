/*
 * Finds video files on every storage root the environment reports, and locates the app's hidden
 * folder on those roots. The static helpers build the root list from environment variables and
 * cache it in storagePaths on first use, while scanVideos rebuilds it on each call. An instance
 * walks each root recursively through scanDirectory. This fills videoPaths with file paths and
 * folderPaths with their distinct parent folders, and both lists are cleared at the start of every
 * scan.
 */
package com.elberio.videolocker.util;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class VideoScanner {

	/**
	 * Filled lazily by the static helpers and never refreshed afterwards, so they do not see roots
	 * that appear later.
	 */
	private static String[] storagePaths;
	private static final Pattern separatorPattern = Pattern.compile(File.separator);
	public static String appFolderName = ".365DaysVLocker";
	public static String unlockedFolderName = "VLocker_UnLocked";
	public static String thumbnailFolderName = ".thumbnails";
	public static String externalStorageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
	
	ArrayList<String> videoPaths = new ArrayList<String>();
	ArrayList<String> folderPaths = new ArrayList<String>();
	
	ArrayList<String> extensions = new ArrayList<String>();

	/**
	 * With more than one root, returns the first root in HashSet iteration order whose text
	 * appears anywhere in path, or "" if none does. With a single root, that root is returned
	 * without checking path. getStorageRoots always yields at least one entry, so index 0 exists.
	 */
	public static String findStorageContaining(String path) {
		String s = "";

		if (storagePaths == null) {
			storagePaths = getStorageRoots();
		}

		if (storagePaths.length > 1) {
			for (String p : storagePaths) {
				if (path.contains(p)) {
					s = p;
					break;
				}
			}
		} else {
			s = storagePaths[0];
		}

		return s;
	}

	/**
	 * Creates the hidden thumbnail folder inside the app folder on every cached root. The results
	 * of mkdirs are ignored.
	 */
	public static void createThumbnailDirs() {
		if (storagePaths == null) {
			storagePaths = getStorageRoots();
		}

		for (String p : storagePaths) {
			new File(p + File.separator + VideoScanner.appFolderName + File.separator + VideoScanner.thumbnailFolderName).mkdirs();
		}
	}

	/**
	 * Works like findStorageContaining, but picks the root whose app folder holds a file with this
	 * name. Returns "" when none matches among several roots.
	 */
	public static String findStorageWithFile(String videoName) {
		String s = "";
		if (storagePaths == null) {
			storagePaths = getStorageRoots();
		}

		if (storagePaths.length > 1) {
			for (String p : storagePaths) {
				File f = new File(p + File.separator + VideoScanner.appFolderName + File.separator + videoName);
				if (f.exists()) {
					s = p;
					break;
				}
			}
		} else {
			s = storagePaths[0];
		}

		return s;
	}

	public VideoScanner() {
		videoPaths.clear();
		folderPaths.clear();
		
		// Extensions used by hasVideoExtension. Matching ignores case, so "mp4" also accepts
		// "MP4".
		extensions.add("DivX");
		extensions.add("MOV");
		extensions.add("MPEG4");
		extensions.add("mp4");
		extensions.add("3gp");
		extensions.add("flv");
		extensions.add("m4v");
		extensions.add("avi");
		extensions.add("wmv");
		extensions.add("mkv");
		extensions.add("mpeg");
		extensions.add("VOB");
	}
	
	/**
	 * True only when the last path segment is exactly "Android", which keeps scans out of that
	 * folder.
	 */
	private boolean isAndroidDir(File file){
		String s = file.toString();
		if(s.substring(s.lastIndexOf(File.separator) + 1).equals("Android")){
			return true;
		}else{
			return false;
		}
	}

	// Collects primary (emulated or physical) and secondary storage roots from the environment
	public static String[] getStorageRoots() {
		// The set drops duplicate roots but keeps no order.
		Set<String> set = new HashSet<String>();
		String s1 = System.getenv("EXTERNAL_STORAGE");
		String s2 = System.getenv("SECONDARY_STORAGE");
		String s3 = System.getenv("EMULATED_STORAGE_TARGET");

		// Without an emulated-storage target, the primary root is EXTERNAL_STORAGE, or a fixed
		// fallback path when that is empty.
		if (TextUtils.isEmpty(s3)) {
			if (TextUtils.isEmpty(s1)) {
				set.add("/storage/sdcard0");
			} else {
				set.add(s1);
			}
		} else {
			String user_id = "";
			// On API 17 and above, the user id is the last segment of the primary storage path
			// when it parses as an integer. For example, "/storage/emulated/0" gives "0", so the
			// root becomes EMULATED_STORAGE_TARGET + "/0".
			if (Build.VERSION.SDK_INT < 17) {
				user_id = "";
			} else {
				String path = externalStorageRoot;
				String[] folders = separatorPattern.split(path);
				String lastFolder = folders[folders.length - 1];
				boolean isDigit = false;
				try {
					Integer.valueOf(lastFolder);
					isDigit = true;
				} catch (NumberFormatException ignored) {
				}
				user_id = isDigit ? lastFolder : "";
			}

			if (TextUtils.isEmpty(user_id)) {
				set.add(s3);
			} else {
				set.add(s3 + File.separator + user_id);
			}
		}

		if (!TextUtils.isEmpty(s2)) {
			// SECONDARY_STORAGE may list several roots joined by File.pathSeparator, and each one
			// is added.
			final String[] rawSecondaryStorage = s2.split(File.pathSeparator);
			Collections.addAll(set, rawSecondaryStorage);
		}
		return set.toArray(new String[set.size()]);
	}

	/**
	 * A file counts as hidden when its last segment starts with a dot. This also keeps scans out
	 * of the app's own dot-prefixed folder.
	 */
	private boolean isHiddenFile(File file){
		String s = file.toString();
		if(s.substring(s.lastIndexOf(File.separator) + 1).startsWith(".")){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Compares the text after the last dot. With no dot, lastIndexOf gives -1 and the whole name
	 * is compared. "clip.MP4" yields "MP4", which matches "mp4".
	 */
	private boolean hasVideoExtension(String str){
		String ext = str.substring(str.lastIndexOf(".") + 1, str.length());
		for (String extension : extensions) {
			if (extension.equalsIgnoreCase(ext)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A matching file adds its path to videoPaths, and its parent to folderPaths unless already
	 * listed. A directory is walked recursively unless it is named "Android" or is hidden. A null
	 * listing from listFiles is skipped. An exception is printed and ends only the current node,
	 * since each recursive call has its own catch.
	 */
	public void scanDirectory(File directory) {
		
		File[] listFile;
		
		try{
			if (directory.isFile()) {
				if(hasVideoExtension(directory.getName())){
					if(!folderPaths.contains(directory.getParent())){
						folderPaths.add(directory.getParent());
					}
					videoPaths.add(directory.toString());
				}
			} else if (directory.isDirectory()) {
				if (isAndroidDir(directory) == false && isHiddenFile(directory) == false) {
					listFile = directory.listFiles();
					if (listFile != null && listFile.length > 0) {
						for (int i = 0; i < listFile.length; i++) {
							scanDirectory(listFile[i]);
						}
					}
				}
			}
		}catch(Exception e){
			System.out.println(e);			
		}
		
	}
	
	/**
	 * Returns the live list from the latest scan, which the next scanVideos clears.
	 */
	public ArrayList<String> getFolderPaths(){
		return folderPaths;
	}

	/**
	 * Re-reads the storage roots instead of using the cached storagePaths, then scans each one.
	 * The returned list is the instance's own and is reused by later scans.
	 */
	public ArrayList<String> scanVideos() {

		videoPaths.clear();
		folderPaths.clear();
		String[] paths = getStorageRoots();
		for (String path : paths) {
			scanDirectory(new File(path));
		}
		
		return videoPaths;
	}
}
