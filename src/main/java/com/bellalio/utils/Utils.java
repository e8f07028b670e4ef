/*
 * Static helpers for the offline cache, asset and zip extraction, date labels, screenshots, device
 * identity and request checksums. The cache methods all map a name to one file through cacheFile.
 * writeObject takes an already-hashed name, while ReadTxtFile, isFileExist and deleteFile take the
 * URL and hash it themselves, so writers must pass MD5.Md5(url) for readers to find the file.
 * Every stream copy goes through copy with an 8 KB buffer.
 */
package com.bellalio.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.zzwx.utils.MD5;
import com.zzwx.utils.Utility;
import com.zzwx.utils.log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 工具方法。离线缓存：某个 URL 的应答正文存放在 <应用数据目录>/unNetWorkTemp/<MD5(url)>.txt。
 */
public class Utils {

    private static final String CACHE_DIR = "/unNetWorkTemp/";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static File cacheFile(Context context, String md5name) {
        return new File(Utility.getApplicationDataDirectory(context) + CACHE_DIR + md5name + ".txt");
    }

    /** 把 list 的文本（多项以换行分隔）写入名为 md5name 的缓存文件，覆盖旧内容。 */
    public static void writeObject(ArrayList<String> list, Context context, String md5name) {
        File file = cacheFile(context, md5name);
        // The cache directory may not exist yet; mkdirs does nothing when it already does.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // An empty list writes an empty file, which ReadTxtFile then returns as "", the same
            // as a missing file.
            out.write(TextUtils.join("\n", list).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.e("writeObject " + file + ": " + e);
        }
    }

    /** url 的缓存正文；没有缓存时为 ""。 */
    public static String ReadTxtFile(Context context, String url) {
        File file = cacheFile(context, MD5.Md5(url));
        if (!file.exists()) return "";
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            log.e("ReadTxtFile " + file + ": " + e);
            return "";
        }
    }

    public static boolean isFileExist(Context context, String url) {
        return cacheFile(context, MD5.Md5(url)).exists();
    }

    public static void deleteFile(Context context, String url) {
        cacheFile(context, MD5.Md5(url)).delete();
    }

    /** 删除文件，或连同其中内容删除目录。 */
    public static void deleteFile(File file) {
        // listFiles is null for a plain file or an unreadable directory, so the recursion stops
        // there. Children are removed first because File.delete removes a directory only when it
        // is empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteFile(child);
        }
        file.delete();
    }

    /** 把 assets 中的文件或目录 assetPath 复制到应用数据目录下的同名路径。 */
    public static void copyFileOrDir(String assetPath, Context context) {
        AssetManager assets = context.getAssets();
        File target = new File(Utility.getApplicationDataDirectory(context), assetPath);
        try {
            String[] children = assets.list(assetPath);
            // AssetManager.list returns an empty array for a file, so a non-empty list is how a
            // directory is told apart from a file.
            if (children != null && children.length > 0) {
                target.mkdirs();
                for (String child : children) copyFileOrDir(assetPath + "/" + child, context);
                return;
            }
            target.getParentFile().mkdirs();
            try (InputStream in = assets.open(assetPath); OutputStream out = new FileOutputStream(target)) {
                copy(in, out);
            }
        } catch (IOException e) {
            log.e("copyFileOrDir " + assetPath + ": " + e);
        }
    }

    /** 把 zip 解压到目录 dir，保留其中的目录结构。 */
    public static void upZipFile(File zip, String dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // Entry names are resolved under dir as they are given, including any
                // subdirectories they name.
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    // copy reads only until the current entry ends, since ZipInputStream reports
                    // end of stream at each entry's end. The inner try closes only the output
                    // file, leaving the zip stream open for the next entry.
                    copy(in, out);
                }
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
    }

    /** 刷新图标的旋转动画：一秒一圈，一直转。 */
    public static Animation refreshAnim(Context context) {
        RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        return animation;
    }

    /** 日期旁的标签：今天、明天、后天，其余为星期（周一……周日）。 */
    public static String getFetrueTime(long millis) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(millis);
        Calendar today = Calendar.getInstance();
        // Both calendars are truncated to local midnight, so only the difference in calendar days
        // counts.
        for (Calendar c : new Calendar[]{day, today}) {
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        // Rounding absorbs a daylight-saving day of 23 or 25 hours. Example: midnight tomorrow
        // minus midnight today is 86400000 ms, which gives 1 and the label 明天.
        long days = Math.round((day.getTimeInMillis() - today.getTimeInMillis()) / 86400000.0);
        if (days >= 0 && days <= 2) return new String[]{"今天", "明天", "后天"}[(int) days];
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes the
        // string starting at 日. Past dates also get a weekday.
        return "周" + "日一二三四五六".charAt(day.get(Calendar.DAY_OF_WEEK) - 1);
    }

    /** 把 view 当前的样子画成一张图；view 尚无大小时为 null。 */
    public static Bitmap takeScreenshot(View view) {
        // Before layout the width and height are 0, and createBitmap rejects a zero size.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** 各项以“、”连接。 */
    public static String arrayListToString(ArrayList<String> list) {
        return list == null ? "" : TextUtils.join("、", list);
    }

    /** 本机第一个非回环的 IPv4 地址；没有时为 ""。 */
    public static String getPhoneIp() {
        try {
            // If getNetworkInterfaces returns null, Collections.list throws; that exception, like
            // a SocketException, ends in the empty result.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // A four-byte address is IPv4, so IPv6 addresses are skipped; interfaces are
                    // visited in the order the system lists them.
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) return address.getHostAddress();
                }
            }
        } catch (Exception e) {
            log.e("getPhoneIp: " + e);
        }
        return "";
    }

    /** 设备标识（ANDROID_ID）。 */
    public static String getDeviceUDID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** 访问应用服务器的校验对：token 为 32 位随机十六进制，check = MD5(token)。每次都是新的。 */
    public static CheckSum generateCheckSum() {
        // 16 random bytes, each written as two lowercase hex digits, give the 32-character token.
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        return new CheckSum(token.toString(), MD5.Md5(token.toString()));
    }
}
