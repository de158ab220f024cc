package com.elmemex.lagupapualengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the services in a test: each intent the app starts goes to its
 * service, an IntentService's work runs at once and then it stops, and the main looper is run
 * between them.
 */
final class Services {
    private static final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();

    private Services() {
    }

    static void reset() {
        running.clear();
        // Background tasks run where they are started, so a test sees their results in order.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T get(Class<T> type) {
        Service service = running.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            running.put(type, service);
        }
        return (T) service;
    }

    /** A bind to the service connects to its one instance, as Android connects it. */
    static <T extends Service> T bind(Class<T> type) {
        T service = get(type);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), type), service.onBind(new Intent()));
        return service;
    }

    /** Delivers the started services' intents and the broadcasts until nothing is left. */
    static void run() throws Exception {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                ServiceController<? extends IntentService> service = Robolectric.buildService(
                        type.asSubclass(IntentService.class), intent).create();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service.get(), intent);
                // Its work done, the service stops, and Android takes down the notification that
                // kept it in the foreground.
                service.get().stopForeground(Service.STOP_FOREGROUND_REMOVE);
                service.destroy();
            } else {
                get(type.asSubclass(Service.class)).onStartCommand(intent, 0, round);
            }
        }
    }
}
