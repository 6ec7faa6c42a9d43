package com.dalredor.mp3akustikindonesia;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Does for the tests what Android does with the intents the app starts services with: delivers
 * each to the running instance of its service, created when there is none, and lets it work.
 */
final class ServiceRunner {

    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    /** Delivers one intent; waits for an IntentService's worker when asked, then for the main looper. */
    Service deliver(Intent intent, boolean waitForWorker) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
            if (controller != null) {
                controller.destroy();
            }
            controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            running.put(name, controller);
        }
        Service service = controller.get();
        service.onStartCommand(intent, 0, ++startId);
        if (waitForWorker) {
            waitForWorker(service);
        }
        return service;
    }

    static void waitForWorker(Service service) {
        if (service instanceof IntentService) {
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers every intent started so far, and those that their work starts. */
    void runAll() throws Exception {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            deliver(next, true);
        }
    }
}
