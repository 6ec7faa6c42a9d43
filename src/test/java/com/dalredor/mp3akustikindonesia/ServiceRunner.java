package com.dalredor.mp3akustikindonesia;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does for the tests what Android does with the intents the app starts services with: delivers
 * each to the running instance of its service, created when there is none, and lets it work.
 */
final class ServiceRunner {

    /**
     * One controller per service class name, as Android keeps at most one running instance per
     * service.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Increases across every delivery, so each start gets a new id.
     */
    private int startId;

    /** Delivers one intent; waits for an IntentService's worker when asked, then for the main looper. */
    Service deliver(Intent intent, boolean waitForWorker) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        // An IntentService stops itself once its queue empties. Like Android, a later intent then
        // needs a fresh instance.
        if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
            if (controller != null) {
                controller.destroy();
            }
            controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            running.put(name, controller);
        }
        Service service = controller.get();
        // Intents go through onStartCommand, so an IntentService queues them on its own worker
        // looper.
        service.onStartCommand(intent, 0, ++startId);
        if (waitForWorker) {
            waitForWorker(service);
        }
        return service;
    }

    static void waitForWorker(Service service) {
        if (service instanceof IntentService) {
            // The worker looper is read from IntentService's private field. A platform that
            // renames the field breaks this.
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
        }
        // Idled after the worker, so broadcasts posted by its work are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers every intent started so far, and those that their work starts. */
    void runAll() throws Exception {
        Intent next;
        // Services started by delivered work are picked up by later rounds of this loop.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            deliver(next, true);
        }
    }

    /** The local broadcasts with these actions, as they arrive. */
    static List<Intent> record(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Intents carrying CATEGORY_DEFAULT match too. A filter without it rejects any intent with
        // a category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Waits for work on other threads to bring the condition about. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s, then the assert fails. Each round idles the main
        // looper so results posted there land.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
