package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part for the app's services under Robolectric, which only records bind and
 * start calls: creates each service of the manifest, hands out their binders, and delivers every
 * started intent to its service.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> bindOnly = new ArrayList<>();
    private int startId;

    ServiceHost() throws Exception {
        ServiceInfo[] infos = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : infos) {
            Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
            ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
            services.put(info.name, controller);
        }
        // The intents the app binds with; Robolectric records a bind as a start too, and only the
        // play intent is also started.
        bindOnly.add(bindable(new Intent(app, AudioCacheService.class)));
        bindOnly.add(bindable(new Intent("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.audio.action.START", null, app, AudioService.class)));
        bindable(new Intent(get(AudioService.class).getPlayAction(), null, app, AudioService.class));
    }

    private Intent bindable(Intent intent) {
        Service service = services.get(intent.getComponent().getClassName()).get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return intent;
    }

    private boolean isBindOnly(Intent intent) {
        for (Intent bind : bindOnly) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> type) {
        return (T) services.get(type.getName()).get();
    }

    /**
     * Delivers started intents and runs the main thread for about millis, letting the services'
     * own threads work meanwhile.
     */
    void settle(long millis) throws InterruptedException {
        ShadowApplication shadowApp = shadowOf(app);
        for (long waited = 0; waited <= millis; waited += 10) {
            for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
                if (!isBindOnly(intent)) {
                    services.get(intent.getComponent().getClassName()).get().onStartCommand(intent, 0, ++startId);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(2);
        }
    }
}
