/*
 * Stand-in for org.simple.eventbus.ThreadMode of AndroidEventBus (not served by any registry here).
 */
package org.simple.eventbus;

/**
 * Only MAIN here; AndroidEventBus also has POST and ASYNC.
 */
public enum ThreadMode {
    /** The subscriber runs on the main looper. */
    MAIN
}
