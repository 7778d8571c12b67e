/*
 * Static helpers used across the app: loading a bundled font, formatting byte counts and video
 * durations for display, moving and deleting files, copying the app database to a hidden backup
 * file, XOR-decoding a Base64 string, listing account names that look like email addresses, asking
 * the media scanner to index a file, checking connectivity and loading a banner ad. The methods
 * share no state beyond the public static fields. The backup path is built from the storage root
 * and app folder name kept as static fields in VideoScanner.
 */
package com.elberio.videolocker.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class AppUtils {

	public static String secretKey = "0b6da2fa";
	public static int leftAppResult = 1000;
	public static int secondaryDelay = 1200;

	/**
	 * Reads the font from the app assets on each call.
	 */
	public static Typeface loadTypeface(Context context){
		return Typeface.createFromAsset(context.getAssets(), "Exo-Regular.otf");
	}
	
	public static String getEncryptedText(){
		return "fSt/JihYJ34gUQ8QWg1ZJQ8TUXAnYSdwJSB9JXEzDiUsey9yIVEvInM3dSNGT1lxLQRNeTEqRS8fDG4qFGY/cjQDMwIHH2ghYlI2W1ZeOmZWOUcXUQpFMy94LlMBbAtWUyd6LnM0D3EQZgZeMAB/IVsxRTwmQDNnO1kWNwUuW1BXFhgBC3YsXBQGaE14LFkjM3AyfC9xK1cHNHQ7RggwWhV5JVUxDmU2US59HRhFJwggYj4UZRIGKl9ULmgvdSBnCCRQUAAKTBwWBy8bFwETKAYtV1IOCTtGFlkIW0svaCxSFWVRFUsKWVVTBxMHIGUTQCYLWxJUClkLA0ADYC5ZXQpkVnglYikLczBRVFFWU1wXdBYFPQxZFWEVATQsXU1bDnoJNH82eyxhJStEEgIsQFYDRDV+En82V1o0WCEdHBABIXQmAD0NWCh3O0YmMWYBZQp7SwRjCUcnZQwMegVzBQ8tOGJUBjdgKVEKMgYRDikHXTF1BFUFWXMUBUluDFl2NEcrciUwcyQ=";
	}
	
	/**
	 * Picks the unit from the base-1024 logarithm and divides by the matching power of 1024,
	 * keeping at most one decimal: 1536 gives index 1 and 1536/1024 = 1.5, so "1.5 KB", while 500
	 * gives index 0 and "500 B". Zero and negative sizes return "0" with no unit.
	 */
	public static String formatFileSize(long size) {
		String hrSize = null;

		DecimalFormat dec = new DecimalFormat("#,##0.#");

		if (size <= 0) {
			hrSize = "0";
		} else {
			// The cast truncates toward zero, so any size below 1024 lands on index 0.
			int unitIndex = (int) (Math.log10(size) / Math.log10(1024));
			String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
			hrSize = dec.format(size / Math.pow(1024, unitIndex)) + " " + units[unitIndex];
		}

		return hrSize;
	}
	
	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * The view keeps its layout visibility until an ad loads, and the listener then makes it
	 * visible. The request is built with one registered test device.
	 */
	public static void setupBannerAd(final AdView adView){
		AdRequest adRequest = new AdRequest.Builder().addTestDevice("CB62E04F17C2DA33998084FA75C33CB3").build();
		adView.loadAd(adRequest);
		adView.setAdListener(new AdListener(){
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				adView.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * The result of delete is ignored, so a missing or undeletable file gives no signal.
	 */
	public static void deleteFile(String path) {
		File file = new File(path);
		file.delete();
	}
	
	/**
	 * Moves by renaming, so the result depends on File.renameTo. Returns false when the rename
	 * reports failure or any exception is thrown.
	 */
	public static boolean moveFile(String inputPath, String outputPath) {

	    try { 
	    	File file = new File(inputPath);
			File dest = new File(outputPath);
			if (!file.renameTo(dest)) return false;
	        System.out.println("File is moved successful!");
	        return true;
	    } catch(Exception e) {
	        e.printStackTrace();
	        return false;
	    }
	}
	
	/**
	 * Hidden backup target inside the app folder at the primary external storage root, written by
	 * backupDatabase.
	 */
	public static File getIdbFile(){
		return new File(VideoScanner.externalStorageRoot + File.separator + VideoScanner.appFolderName, ".idbfile");
	}
	
	/**
	 * Prefixes a zero only for single-character numbers: 5 becomes "05", while 12 stays "12".
	 */
	private static String padTwoDigits(long num) {
		return ("" + num).length() < 2 ? "0" + num : "" + num;
	}
	
	/**
	 * Returns an empty string for paths not ending in mp4 or 3gp (all lower or all upper case),
	 * when no duration metadata is found, or when reading fails, since the exception is swallowed.
	 * Durations under one second give "0".
	 */
	public static String getVideoDuration(String path){
		String res = "";
		if (path.endsWith("mp4") || path.endsWith("MP4") || path.endsWith("3gp") || path.endsWith("3GP")) {
			try {
				MediaMetadataRetriever mmr = new MediaMetadataRetriever();
				mmr.setDataSource(path);
				String dur = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				mmr.release();
				if (dur == null) {
					res = "";
				} else {
					long millis = Long.parseLong(dur);
					if (millis < 1000)
						res = "0";
					else {
						// Splits whole seconds into hours, minutes and seconds. For 3725000 ms:
						// 3725 s, 1 hour, (3725 - 3600) / 60 = 2 minutes and 5 seconds, giving
						// "1:02:05". 65000 ms has no hours and gives "01:05". Hours are never
						// padded.
						long secondsTotal = millis / 1000;
						long hours = secondsTotal / 3600;
						long minutes = (secondsTotal - hours * 3600) / 60;
						long seconds = secondsTotal - minutes * 60 - hours * 3600;

						res = (hours != 0) ? (String.valueOf(hours) + ":" + AppUtils.padTwoDigits(minutes) + ":" + AppUtils.padTwoDigits(seconds)) : (AppUtils.padTwoDigits(minutes) + ":" + AppUtils.padTwoDigits(seconds));
					}
				}
			} catch (Exception e) {
			}
		} else {
			res = "";
		}
		return res;
	}
	
	/**
	 * Base64-decodes the text with default flags, XORs each byte with the key byte at index i
	 * modulo keySize, and builds a String from the result with the platform default charset.
	 */
	public static String xorDecode(String text, String key) {
		byte[] base64 = Base64.decode(text, 0);
		int size = base64.length;
		byte[] keyByte = key.getBytes();
		int keySize = keyByte.length - 1;

		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			int bVal = base64[i];
			int kVal = keyByte[i % keySize];
			int xor = bVal ^ kVal;
			bytes[i] = (byte) xor;
		}
		return new String(bytes);
	}
	
	/**
	 * Keeps each account name that matches the platform email pattern, once each, in the order
	 * AccountManager returns them. Names that are not email addresses are dropped.
	 */
	public static List<String> getAccountEmails(Context context) {
		Account[] accounts = AccountManager.get(context).getAccounts();
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		List<String> emailList = new ArrayList<String>();
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()
					&& emailList.contains(account.name) == false) {
				emailList.add(account.name);
			}
		}
		return emailList;
	}
	
	/**
	 * Asks the system media scanner to index one path with no MIME type and no completion
	 * callback. Any exception is ignored, so callers get no sign of failure.
	 */
	public static void scanMediaFile(Context context, String path){
		try{
			MediaScannerConnection.scanFile(context, new String[] { path }, null,  null);
		}catch(Exception e){}
	}
	
	/**
	 * True only when there is an active network that reports both available and connected. The
	 * active network info is fetched again for each check.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager conectivtyManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conectivtyManager.getActiveNetworkInfo() != null && conectivtyManager.getActiveNetworkInfo().isAvailable() && conectivtyManager.getActiveNetworkInfo().isConnected()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Copies the "videolocker_db" database file byte for byte into the hidden backup file,
	 * deleting any earlier backup first. Does nothing if the database file is absent. Every error
	 * is swallowed, so a failed copy can leave a partial backup or none at all.
	 */
	public static void backupDatabase(Context context) {
		try {
			File bf = context.getDatabasePath("videolocker_db");
			File fb = AppUtils.getIdbFile();

			if (bf.exists()) {
				if (fb.exists()) {
					fb.delete();
				}

				// try-with-resources closes both streams even when a read or write fails.
				try (InputStream myInput = new FileInputStream(bf);
						OutputStream myOutput = new FileOutputStream(fb)) {
					byte[] buffer = new byte[1024];
					int length;
					while ((length = myInput.read(buffer)) != -1) {
						myOutput.write(buffer, 0, length);
					}
				}
			}

		} catch (Exception e) {
		}
	}
 }
