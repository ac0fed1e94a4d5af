package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part for the app under Robolectric, which only records bind and start calls:
 * creates each service of the manifest, hands out their binders and delivers every started intent
 * to its service. Also the tests' ways of looking at and touching the screen.
 */
final class AndroidHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> bindOnly = new ArrayList<>();
    private int startId;

    AndroidHost() throws Exception {
        // Each test is a new process: what the last one left in static fields is gone.
        clear(LocalBroadcastManager.class, "mInstance");
        clear(AudioService.class, "running");
        clear(Audio215433_PlaylistManager.class, "currentPlaylist");
        clear(AudioCacheService.class, "cacheMaps");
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

    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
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

    /**
     * Settles until done holds, for at most ten seconds.
     */
    void settleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            settle(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Opens the screen as the launcher would and lets it settle.
     */
    Audio215433 open() throws InterruptedException {
        return loaded(Robolectric.buildActivity(Audio215433.class).setup().get());
    }

    /**
     * Settles until the screen lists its tracks, which the playlist manager's own thread loads,
     * and then a little longer.
     */
    <A extends Activity> A loaded(A activity) throws InterruptedException {
        settleUntil(() -> ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount() > 0);
        settle(300);
        return activity;
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static View row(Activity activity, int position) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
    }

    /**
     * Long-presses a row and returns the titles of its context menu.
     */
    static List<String> contextMenu(Activity activity, int position) {
        row(activity, position).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(items.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    /**
     * Long-presses a row and chooses the context menu's entry with that title.
     */
    static void choose(Activity activity, int position, String title) {
        int index = contextMenu(activity, position).indexOf(title);
        assertTrue(title, index >= 0);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(index);
    }

    /**
     * Chooses an item of the screen's options menu.
     */
    void menu(Activity activity, int id) throws InterruptedException {
        shadowOf(activity).getOptionsMenu().performIdentifierAction(id, 0);
        settle(100);
    }

    /**
     * Stores the screen's playlist file, so that the screen loads these tracks.
     */
    static void storePlaylist(AudioItem... tracks) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio215433.class.getName(), "Test");
        builder.items = new ArrayList<>(Arrays.asList(tracks));
        new Playlist.PlaylistFile(builder.build()).write(RuntimeEnvironment.getApplication(), "Audio215433_playlist.json");
    }

    static AudioItem track(String uri, String title, AudioItem.Type type) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = title;
        builder.type = type;
        return builder.build();
    }

    /**
     * Gathers the local broadcasts with these actions.
     */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * An HTTP server on this machine's loopback at a free port; each path answers with its content
     * type and body, and is noted in requests. Stopped by stop(0).
     */
    static HttpServer serve(Map<String, String[]> pages, List<String> requests) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            String[] page = pages.get(exchange.getRequestURI().getPath());
            byte[] body = page != null ? page[1].getBytes(StandardCharsets.ISO_8859_1) : new byte[0];
            if (page != null) {
                exchange.getResponseHeaders().add("Content-Type", page[0]);
            }
            exchange.sendResponseHeaders(page != null ? 200 : 404, page != null ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
