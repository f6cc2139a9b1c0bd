package com.bramemex.viavallenmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Plays Android's part for the app's services under Robolectric, which records startService and
 * bindService but runs no service: each started intent runs in its service (IntentServices on
 * their worker thread), a service that stops itself is destroyed once idle, the bound services
 * hand over their real binder, and ShadowMediaPlayer is the audio device.
 */
final class Host {
    /**
     * Every data source the shadow player opens reports this many milliseconds, so a test that
     * waits this long past the start reaches the end of the track.
     */
    static final int TRACK_MILLISECS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    // Robolectric records bindService calls among the started services: these intents only bind
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    private int startId;

    Host() {
        // Duration 2000 ms and a preparation delay of 100 ms, which is why tests wait 200 ms after
        // starting a track before expecting Playing.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLISECS, 100));
        // Bound but not bind-only, so a started PLAY intent still runs through startCommand.
        bindable(AudioService.class, "com.bramemex.viavallenmp3.audio.action.PLAY");
        // These two intents come only from bindService, and settle must not run them as started
        // commands.
        bindOnly.add(bindable(AudioService.class, "com.bramemex.viavallenmp3.audio.action.START"));
        bindOnly.add(bindable(AudioCacheService.class, (String) null));
    }

    // Robolectric hands a binder to the bindService calls whose intent matches one given here
    private Intent.FilterComparison bindable(Class<? extends Service> serviceClass, String action) {
        // A bindService intent gets this binder only if its action, data and component match this
        // intent's.
        Intent intent = new Intent(action, null, app, serviceClass);
        // onBind runs once, on the instance service() holds now, and every matching bind gets that
        // same binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service(serviceClass).onBind(intent));
        return new Intent.FilterComparison(intent);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        // One controller per class: the first use creates the service, and later calls return the
        // same instance until stopIdleServices destroys it.
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
        }
        return (T) controller.get();
    }

    /**
     * Runs one started intent in its service, without waiting for an IntentService's worker.
     */
    void start(Intent intent) {
        try {
            Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(serviceClass);
            // Each start gets a new, increasing id, so a service that stops itself with an older
            // id sees a newer start pending.
            services.get(serviceClass).withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs every started intent and every queued task, on the main thread and the services'
     * workers, until nothing is left.
     */
    void settle() {
        // Capped at 100 rounds so that work which keeps queuing more work fails the test instead
        // of hanging.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (!bindOnly.contains(new Intent.FilterComparison(intent))) {
                    start(intent);
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            for (ServiceController<? extends Service> controller : services.values()) {
                if (controller.get() instanceof IntentService) {
                    // onHandleIntent runs on this looper, not the main one, so it must be idled
                    // too.
                    Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                    shadowOf(worker).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Done only when no service was destroyed and no start is waiting, because destroying
            // one may have queued more work.
            if (!stopIdleServices() && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
        throw new IllegalStateException("The app did not settle");
    }

    // A service that stopped itself is destroyed, so that its next intent finds a new one
    private boolean stopIdleServices() {
        boolean stopped = false;
        // Keys are copied first because entries are removed during the loop.
        for (Class<?> serviceClass : services.keySet().toArray(new Class<?>[0])) {
            ServiceController<? extends Service> controller = services.get(serviceClass);
            // AudioService and AudioCacheService are never destroyed here: their binders came from
            // these instances in the constructor.
            if (shadowOf(controller.get()).isStoppedBySelf() && !(controller.get() instanceof AudioService)
                    && !(controller.get() instanceof AudioCacheService)) {
                controller.destroy();
                services.remove(serviceClass);
                stopped = true;
            }
        }
        return stopped;
    }
}
