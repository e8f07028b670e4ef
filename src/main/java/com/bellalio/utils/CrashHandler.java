/*
 * Installs itself as the process's default uncaught-exception handler; init records the handler it
 * replaces. On a crash the report goes to the log, then to LogHelper's file, then to that earlier
 * handler.
 */
package com.bellalio.utils;

import android.content.Context;
import android.util.Log;

import com.zzwx.utils.log;

/**
 * 未捕获异常的处理：把异常写入日志文件（LogHelper）和 Android 日志，再交给原来的处理者。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final CrashHandler INSTANCE = new CrashHandler();
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Without this check, a repeated init would record this instance as its own successor, and
        // uncaughtException would then call itself endlessly.
        if (current != this) {
            defaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String text = "crash in " + thread.getName() + ": " + Log.getStackTraceString(ex);
        log.e(text);
        try {
            // A failure while writing the file is logged and swallowed, so the earlier handler
            // still receives the crash.
            LogHelper.getInstance(context).write(text);
        } catch (RuntimeException e) {
            log.e("CrashHandler: " + e);
        }
        if (defaultHandler != null) defaultHandler.uncaughtException(thread, ex);
    }
}
