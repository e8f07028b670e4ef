/*
 * Carries an action string, such as a ticket-list refresh request, between components.
 */
package com.bellalio.base;

public class CommonEvent {
    public static final String ACTION_TICKLIST_REFRESH = "ACTION_TICKLIST_REFRESH";

    public String mAction;

    public CommonEvent(String action){
        mAction = action;
    }
}
