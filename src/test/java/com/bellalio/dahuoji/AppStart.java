/*
 * Drives the app's launch inside Robolectric and checks where it lands. It resolves the launcher
 * intent and builds SplashActivity with it. It then keeps building whichever activity each
 * finishing screen started, until one stays open. That screen must be a BellalioTravelActivity
 * whose current tab is MainActivity, and its visible texts are printed. The shadows in @Config let
 * the real tab classes lay out and switch tabs, and stub the SDK-sandbox check that tab launches
 * reach. tab and texts are the two helpers the test reads the screen through.
 */
package com.bellalio.dahuoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.bellalio.base.BellalioTravelActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The start (README "How the app starts"): `mvn test -Dtest=AppStart`. Robolectric is the host: it creates
 * HuoCheApplication from the manifest; this launches the launcher activity with the launcher intent, runs the main
 * looper until the splash has moved on, builds the activities it started as Android would, and prints the screen
 * that then shows.
 */
@Config(shadows = {AppStart.TabHostAsAndroid.class, AppStart.TabSpecAsAndroid.class,
        AppStart.TabActivityAsAndroid.class, AppStart.NoSdkSandbox.class}, qualifiers = "zh-rCN-xxhdpi") // a phone in China
public class AppStart extends JobTest {

    /**
     * Robolectric's own TabHost, TabSpec and TabActivity shadows keep the tabs in a list and hand the activity a TabHost
     * of their own, outside its layout, that never shows a tab's screen. These shadows add nothing, so Android's own
     * TabHost, TabActivity and LocalActivityManager run as on a device; Android's ActivityThread then asks whether the
     * tab's intent is for the SDK sandbox, which Robolectric's package manager can't answer: there is none here.
     */
    @Implements(TabHost.class)
    public static class TabHostAsAndroid extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class TabSpecAsAndroid {
    }

    @Implements(TabActivity.class)
    public static class TabActivityAsAndroid extends ShadowActivityGroup {
    }

    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    @Test
    public void start() throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get(), screen = splash;
        waitFor("the splash to move on", splash::isFinishing);
        // getNextStartedActivity removes the intent it returns, so each pass reads the start made
        // by the screen just built; the loop relies on every finishing screen having started one
        // activity.
        while (screen.isFinishing()) { // the screens it started, built as Android would
            Intent next = shadowOf(screen).getNextStartedActivity();
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        Activity home = screen;
        assertTrue(home instanceof BellalioTravelActivity);
        // The wait ends only once the first tab is MainActivity and its tv_holidays text view has
        // content, so the print below sees a filled-in screen rather than a bare layout.
        waitFor("the train search screen", () -> tab(home) instanceof MainActivity
                && ((TextView) tab(home).findViewById(R.id.tv_holidays)).length() > 0);
        // The parent of tab1_layout is taken as the whole tab bar, so texts collects every tab
        // label beside it.
        View bar = (View) home.findViewById(R.id.tab1_layout).getParent();
        System.out.println(home.getClass().getSimpleName()
                + "\n  tabs: " + String.join(" | ", texts(bar, new ArrayList<>()))
                + "\n  " + tab(home).getClass().getSimpleName() + " (first tab):\n    "
                + String.join("\n    ", texts(tab(home).getWindow().getDecorView(), new ArrayList<>())) + "\n");
        assertEquals(MainActivity.class, tab(home).getClass());
    }

    static Activity tab(Activity home) {
        // home is only checked to be a BellalioTravelActivity, so this cast relies on that class
        // being a TabActivity; otherwise it throws ClassCastException.
        return ((TabActivity) home).getLocalActivityManager().getCurrentActivity();
    }

    /** The texts of the shown TextViews under the view, in layout order. */
    static List<String> texts(View v, List<String> out) {
        // isShown is false when the view or any ancestor is hidden, so returning early skips the
        // whole hidden subtree.
        if (!v.isShown()) return out;
        if (v instanceof TextView && ((TextView) v).length() > 0) out.add(((TextView) v).getText().toString());
        // Folding the ViewGroup check into the loop condition gives leaf views zero passes;
        // children are visited depth-first in index order, which yields layout order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }
}
