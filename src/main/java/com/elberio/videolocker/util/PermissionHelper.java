/*
 * Checks and requests the storage-write and account-read runtime permissions. The public pairs
 * share two private helpers that take the permission name. The result of a request is delivered to
 * the activity's permission callback under the given request code, where isGranted can read it.
 */
package com.elberio.videolocker.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import com.elberio.videolocker.R;

public final class PermissionHelper {

    public static void requestStoragePermission(final Activity activity, final int requestCode, String msg) {
        requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode, msg);
    }

    /**
     * When the system says a rationale should be shown, the request is made only after the user
     * taps OK in the explanation dialog; dismissing that dialog another way sends no request.
     * Otherwise the request is made at once.
     */
    private static void requestPermission(final Activity activity, final String permission, final int requestCode, String rationale) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.permission_title)
                    .setMessage(rationale)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity, new String[] {permission}, requestCode);
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[] {permission}, requestCode);
        }
    }

    public static boolean hasStoragePermission(Context context) {
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static boolean hasPermission(Context context, String permission) {
        int permissionCheckResult = ActivityCompat.checkSelfPermission(context, permission);
        return (permissionCheckResult == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Only the first result is checked, which fits the single-permission requests made here; an
     * empty array gives false.
     */
    public static boolean isGranted(int[] grantResults) {
        return (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }

    public static void requestAccountsPermission(final Activity activity, final int requestCode, String msg) {
        requestPermission(activity, Manifest.permission.GET_ACCOUNTS, requestCode, msg);
    }

    public static boolean hasAccountsPermission(Context context) {
        return hasPermission(context, Manifest.permission.GET_ACCOUNTS);
    }
}
