/*
 * Stand-in for com.zzwx.utils.Utility of the in-house utility library (not in this tree, served by no registry):
 * the app's folders, assets, network state, versions and bitmap files, with only the members the app calls.
 */
package com.zzwx.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class Utility {
    /** The app's data folder, without a trailing slash. */
    public static String getApplicationDataDirectory(Context context) {
        return context.getFilesDir().getParent();
    }

    public static String getApplicationCacheDirectory(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }

    /** The asset's text, or null when it can't be read. */
    public static String getFromAssets(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getApplicationVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The Android release of the device, such as "15". */
    public static String getDeviceVersion() {
        return Build.VERSION.RELEASE;
    }

    public static class FileUtils {
        /** Writes the bitmap as a JPEG to the path, making its folders. */
        public static void writeBitmap(Bitmap bitmap, String path) {
            File f = new File(path);
            f.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(f)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                log.e("writeBitmap " + path + ": " + e);
            }
        }
    }
}
