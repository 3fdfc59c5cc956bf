/*
 * Stands in for Android's service dispatch in Robolectric tests. start creates or reuses one
 * controller per service class and calls onStartCommand. drain keeps pulling the intents the
 * shadow application recorded as started and hands each one to start. idle is what makes queued
 * work happen: it runs each IntentService's worker looper, destroys and forgets that service, then
 * runs the main looper so local broadcasts reach their receivers. Build a Host before any service
 * or broadcast in a test, because its constructor clears static state.
 */
package com.draderen.martingarrixofflinealbums;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for services under Robolectric: each intent that the code starts goes to
 * onStartCommand of its declared service's running instance (created first if none runs); an
 * IntentService works on its own thread and is destroyed once its queue is done.
 */
final class Host {
    /**
     * One controller per class, so a second intent for a running service reaches the same
     * instance; idle removes IntentServices, so the next intent for one creates a new instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    Host() {
        // Singletons that outlive a test would carry its receivers and maps into the next one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Hands the intent to its service, without waiting for an IntentService's worker. */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        try {
            // Needs an explicit component, since getComponent is null for an implicit intent.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = running.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                running.put(type, controller);
            }
            // Calling onStartCommand directly only queues the intent on an IntentService's worker;
            // the work itself runs later in idle.
            controller.get().onStartCommand(intent, 0, ++startId);
            return (T) controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Delivers every started intent, and the broadcasts that follow, until nothing is left. */
    void drain() {
        idle();
        // Each round may start further services, so the loop ends only when the recorded queue is
        // empty.
        for (Intent next; (next = shadowOf(app()).getNextStartedService()) != null; idle()) {
            start(next);
        }
    }

    /** Lets each IntentService finish its queue, stops it, then runs the main looper. */
    void idle() {
        running.entrySet().removeIf(entry -> {
            if (!(entry.getValue().get() instanceof IntentService)) {
                return false;
            }
            Looper worker = ReflectionHelpers.getField(entry.getValue().get(), "mServiceLooper");
            shadowOf(worker).idle();
            entry.getValue().destroy();
            return true;
        });
        // Runs last, so broadcasts posted by the workers above are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and the started services until the condition holds, for 10 s at most. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each drain, and again every 10 ms after that.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            drain();
        }
    }
}
