package com.bravelin;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.Servers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric as the app's phone: the servers the app talks to run on this machine, the default
 * preferences point at them before the app starts, the manifest's content providers start before
 * Application.onCreate, and activities that the app starts are brought up in turn.
 */
public final class Phone {
    /** Preference key -> base URL of the replacement servers, started once a run. */
    public static Map<String, String> servers;

    /** The app's Application as the manifest names it, with the host's part done first. */
    public static class Host extends BaseApplication {
        @Override
        public void onCreate() {
            try {
                if (servers == null) {
                    servers = Servers.startAll(new File("stubs/server/data.json"));
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            android.content.SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
            for (Map.Entry<String, String> server : servers.entrySet()) {
                prefs.putString(server.getKey(), server.getValue());
            }
            prefs.commit();
            newProcess();
            retrofitOnMainThread();
            startProviders(this);
            super.onCreate();
        }
    }

    /**
     * Robolectric keeps the app's static fields from one test to the next, where a phone starts a new
     * process: the session and the chat singletons are dropped (the last run's hub connection closed, as
     * the process death would), so they read this run's preferences and session again, and the last run's
     * screens are taken off the shared bus.
     */
    static void newProcess() {
        try {
            java.lang.reflect.Field byType = com.squareup.otto.Bus.class.getDeclaredField("handlersByType");
            byType.setAccessible(true);
            for (java.util.Set<?> handlers : ((Map<?, java.util.Set<?>>) byType.get(com.bravelin.bus.BusProvider.instance())).values()) {
                handlers.removeIf(Phone::ofAScreen);
            }
            java.lang.reflect.Field chat = com.bravelin.apichat.signalr.ChatClient.class.getDeclaredField("THIS");
            chat.setAccessible(true);
            if (chat.get(null) != null) ((com.bravelin.apichat.signalr.ChatClient) chat.get(null)).dispose();
            for (Class<?> type : new Class<?>[]{com.bravelin.session.Session.class, com.bravelin.apichat.signalr.ChatClient.class,
                    com.bravelin.chat.ChatBadgeManager.class, com.bravelin.chat.ChatEventBadgeManager.class,
                    com.bravelin.chat.ChatReadManager.class, com.bravelin.chat.ChatMutedManager.class}) {
                java.lang.reflect.Field field = type.getDeclaredField("THIS");
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Whether an Otto handler belongs to an activity, fragment, view or adapter (directly or as their inner class). */
    private static boolean ofAScreen(Object handler) {
        try {
            java.lang.reflect.Field target = handler.getClass().getDeclaredField("target");
            target.setAccessible(true);
            Object owner = target.get(handler);
            for (java.lang.reflect.Field outer : owner.getClass().getDeclaredFields()) {
                if (outer.getName().equals("this$0")) {
                    outer.setAccessible(true);
                    owner = outer.get(owner);
                }
            }
            return owner instanceof Activity || owner instanceof View || owner instanceof android.app.Fragment
                    || owner instanceof androidx.fragment.app.Fragment || owner instanceof androidx.viewpager.widget.PagerAdapter
                    || owner instanceof androidx.recyclerview.widget.RecyclerView.Adapter;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Retrofit answers its callbacks on the main thread when it finds Android's VM by name, which a
     * phone has and this host has not: its platform is picked once, under that name.
     */
    static void retrofitOnMainThread() {
        String vm = System.getProperty("java.vm.name");
        try {
            System.setProperty("java.vm.name", "Dalvik");
            Class.forName("retrofit2.Platform", true, Phone.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /** A phone creates the manifest's content providers (androidx.startup, Firebase ...) before onCreate. */
    static void startProviders(Application app) {
        try {
            ProviderInfo[] providers = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo info : providers == null ? new ProviderInfo[0] : providers) {
                if (info.name.startsWith("com.bravelin.")) continue;
                Class<? extends ContentProvider> type = Class.forName(info.name).asSubclass(ContentProvider.class);
                Robolectric.buildContentProvider(type).create(info);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int serviceStarts;

    /** Opens the launcher activity, or the activity that takes a VIEW intent of link. */
    public Activity open(String link) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = link == null
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.getPackageName());
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, target.activityInfo.name);
        launch(intent);
        return settle(5000);
    }

    /** Runs the main looper for about millis, bringing up each activity and service the app starts; returns the top activity. */
    public Activity settle(long millis) {
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() == null) continue;
                launch(next);
            }
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (next.getComponent() != null) startService(next);
            }
        }
        return top();
    }

    /** Runs the phone until done holds or ms of real time pass (the servers answer on their own threads); returns done's last value. */
    public boolean await(long ms, java.util.function.BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            settle(100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return done.getAsBoolean();
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!started.isEmpty()) top().getWindow();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            started.add(controller);
            controller.setup();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs a started service's onStartCommand, creating the service on its first start, as the system does. */
    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            ServiceController<? extends Service> service = services.get(intent.getComponent().getClassName());
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create();
                services.put(intent.getComponent().getClassName(), service);
            }
            service.withIntent(intent).startCommand(0, ++serviceStarts);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Leaves the app: every started activity is paused, stopped and destroyed, newest first. */
    public void close() {
        for (int i = started.size() - 1; i >= 0; i--) {
            if (!started.get(i).get().isDestroyed()) started.get(i).pause().stop().destroy();
        }
        started.clear();
    }

    /** The newest activity that has not finished. */
    public Activity top() {
        for (int i = started.size() - 1; i >= 0; i--) {
            Activity activity = started.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) return activity;
        }
        return started.isEmpty() ? null : started.get(started.size() - 1).get();
    }

    /** The texts of the visible TextViews on the activity's screen, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 1080, height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
