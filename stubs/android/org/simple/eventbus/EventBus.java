/*
 * Stand-in for org.simple.eventbus.EventBus of AndroidEventBus (not served by any registry here).
 * register() collects the object's @Subscriber methods that take one parameter (private ones and
 * those of superclasses too); post() hands the event to each method whose tag equals the post's tag
 * and whose parameter type accepts the event (boxed for primitives). ThreadMode.MAIN, the only mode:
 * run at once when posted on the main thread, else posted to the main looper (skipped if the
 * subscriber has unregistered meanwhile).
 */
package org.simple.eventbus;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps subscriptions in one list guarded by the instance lock. post copies the matches under that
 * lock and invokes them outside it, so a subscriber may register or unregister while being called.
 */
public class EventBus {
    public static final String DEFAULT_TAG = "default_tag";
    private static final EventBus DEFAULT = new EventBus();

    private final List<Subscription> subscriptions = new ArrayList<>();
    private Handler mainHandler;

    public static EventBus getDefault() {
        return DEFAULT;
    }

    public synchronized void register(Object subscriber) {
        if (subscriber == null) return;
        for (Subscription s : subscriptions) {
            if (s.target == subscriber) return;
        }
        for (Class<?> c = subscriber.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                Subscriber a = m.getAnnotation(Subscriber.class);
                if (a != null && m.getParameterTypes().length == 1) {
                    m.setAccessible(true);
                    subscriptions.add(new Subscription(subscriber, m, a.tag()));
                }
            }
        }
    }

    public synchronized void unregister(Object subscriber) {
        for (int i = subscriptions.size() - 1; i >= 0; i--) {
            if (subscriptions.get(i).target == subscriber) subscriptions.remove(i);
        }
    }

    public void post(Object event) {
        post(event, DEFAULT_TAG);
    }

    public void post(Object event, String tag) {
        if (event == null) return;
        List<Subscription> matched = new ArrayList<>();
        synchronized (this) {
            for (Subscription s : subscriptions) {
                if (s.tag.equals(tag) && wrap(s.method.getParameterTypes()[0]).isInstance(event)) matched.add(s);
            }
        }
        for (final Subscription s : matched) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                s.invoke(event);
            } else {
                mainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isRegistered(s)) s.invoke(event);
                    }
                });
            }
        }
    }

    private synchronized boolean isRegistered(Subscription s) {
        return subscriptions.contains(s);
    }

    private synchronized Handler mainHandler() {
        if (mainHandler == null || mainHandler.getLooper() != Looper.getMainLooper()) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    private static Class<?> wrap(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == int.class) return Integer.class;
        if (c == boolean.class) return Boolean.class;
        if (c == long.class) return Long.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        return Character.class;
    }

    private static class Subscription {
        final Object target;
        final Method method;
        final String tag;

        Subscription(Object target, Method method, String tag) {
            this.target = target;
            this.method = method;
            this.tag = tag;
        }

        /** As in the library, a subscriber's exception is logged, not thrown at the poster. */
        void invoke(Object event) {
            try {
                method.invoke(target, event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                Log.e("EventBus", "subscriber " + method + " failed", e instanceof InvocationTargetException ? e.getCause() : e);
            }
        }
    }
}
