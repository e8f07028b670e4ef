/*
 * Lazily created singleton that copies each message to the debug log and to a log file named after
 * the day the instance was built, kept in a log folder under the app cache directory.
 */
package com.bellalio.utils;

import android.content.Context;

import com.zzwx.utils.Utility;
import com.zzwx.utils.errorreport.LogWriter;
import com.zzwx.utils.log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class LogHelper {
    private static volatile LogHelper INSTANCE;

    private LogWriter mLogWriter;

    private LogHelper(Context context) {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        Date date = calendar.getTime();
        // The date is taken once here, so every write from this instance goes to the same day's
        // file.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String name = sdf.format(date);

        String logPath = Utility.getApplicationCacheDirectory(context) + File.separator + String.format("log/%s.log", name);
        File file = new File(logPath);
        // Parent folders are created first because createNewFile fails when its directory is
        // missing.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            mLogWriter = LogWriter.open(logPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Double-checked locking on the volatile INSTANCE; the context matters only on the first call.
     */
    public static LogHelper getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (LogHelper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new LogHelper(context);
                }
            }
        }

        return INSTANCE;
    }

    public void write(String msg) {
        log.d(msg);
        try {
            mLogWriter.print(msg);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
