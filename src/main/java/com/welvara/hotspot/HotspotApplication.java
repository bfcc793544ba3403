/*
 * Keeps a static reference to the running Application and funnels events from any thread into one
 * Otto bus, whose subscribers then run on the main thread.
 */
package com.welvara.hotspot;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * Holds the app's one event bus. Events are always delivered on the main thread, whatever thread
 * posts them.
 */
public class HotspotApplication extends Application {

    /**
     * Set in onCreate, so getInstance returns null before the platform has created the
     * application.
     */
    private static HotspotApplication instance;

    private final Bus bus = new Bus();
    private Handler mainHandler;

    public static HotspotApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Bound to the main looper, so runnables posted to it run on the main thread.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public Bus getBus() {
        return bus;
    }

    public void post(final Object event) {
        // On the main thread the event is delivered within this call; from any other thread it is
        // queued, and the caller returns before any subscriber runs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bus.post(event);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    bus.post(event);
                }
            });
        }
    }
}
