/*
 * Keeps one process-wide stack of Activity instances, reached through getInstance; pushActivity
 * puts each newly opened page on top.
 */
package com.bellalio.utils;

import android.app.Activity;

import java.util.Stack;

/**
 * 记下打开过的页面（后打开的在栈顶）。
 */
public class ActivityManager {

    private static final ActivityManager INSTANCE = new ActivityManager();
    private final Stack<Activity> activities = new Stack<>();

    private ActivityManager() {
    }

    public static ActivityManager getInstance() {
        return INSTANCE;
    }

    public void pushActivity(Activity activity) {
        activities.push(activity);
    }
}
