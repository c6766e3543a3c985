/*
 * Runs the app inside Robolectric as if on a device, for tests that drive whole screens.
 * Phone.Host replaces the app's Application. On every test it points the default preferences at
 * the local stub servers, clears static state left from the previous test, forces Retrofit's
 * Android platform, and creates library content providers before the app's own onCreate. A Phone
 * instance then acts as the system's activity manager: open launches an intent, and settle pumps
 * the main looper in 50 ms steps, turning each recorded startActivity and startService into real
 * lifecycle calls. finishActivities tears down finished screens and hands back their results,
 * while top, texts and screenshot inspect what is on screen.
 */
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
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
                // The field is static, so only the first application in the JVM starts the
                // servers; every later test reuses the same servers and URLs.
                if (servers == null) {
                    servers = Servers.startAll(new File("stubs/server/data.json"));
                }
            } catch (Exception e) {
                // Any failure to start the servers aborts the application's creation.
                throw new RuntimeException(e);
            }
            android.content.SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
            for (Map.Entry<String, String> server : servers.entrySet()) {
                prefs.putString(server.getKey(), server.getValue());
            }
            // commit writes synchronously, so the URLs are stored before any of the steps below
            // run.
            prefs.commit();
            // Leftover singletons are cleared before super.onCreate, so the app builds fresh ones
            // for this test.
            newProcess();
            retrofitOnMainThread();
            // Providers are created before super.onCreate, matching the order a device uses.
            startProviders(this);
            super.onCreate();
        }

        /**
         * The process ends after each run, and with it the threads of the timers the app started (screens
         * that never stop their countdowns), which would otherwise post their ticks into the next run's start.
         */
        @Override
        public void onTerminate() {
            super.onTerminate();
            // Timer threads are found by the JDK's private TimerThread class name, because Timer
            // offers no list of its threads.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getClass().getName().equals("java.util.TimerThread")) endTimer(thread);
            }
        }
    }

    /** Cancels the timer the thread runs, as Timer.cancel does, when one of its tasks is the app's, and waits for the thread to end. */
    private static void endTimer(Thread thread) {
        try {
            // This relies on the JDK Timer internals: the thread's queue field, the queue's own
            // queue array, and newTasksMayBeScheduled. Any renamed field throws, and the exception
            // is rethrown as RuntimeException.
            Object queue = field(thread.getClass(), "queue").get(thread);
            // Holding the queue's monitor, the lock the timer thread waits on, lets the flag and
            // the emptied queue change together before notify wakes the thread.
            synchronized (queue) {
                boolean apps = false;
                // Slots past the queue's size can be null. One task whose class is in the app's
                // package is enough to end the timer.
                for (Object task : (Object[]) field(queue.getClass(), "queue").get(queue)) {
                    apps |= task != null && task.getClass().getName().startsWith("com.bravelin.");
                }
                // A timer running only other code, such as a library's, is left running.
                if (!apps) return;
                // With this flag false and the queue empty, the woken thread leaves its main loop,
                // the same state that Timer.cancel sets.
                field(thread.getClass(), "newTasksMayBeScheduled").setBoolean(thread, false);
                java.lang.reflect.Method clear = queue.getClass().getDeclaredMethod("clear");
                clear.setAccessible(true);
                clear.invoke(queue);
                queue.notify();
            }
            // Waits at most one second; a thread still busy with a task after that is left as it
            // is, with no error.
            thread.join(1000);
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Robolectric keeps the app's static fields from one test to the next, where a phone starts a new
     * process: the session and the chat singletons are dropped (the last run's hub connection closed, as
     * the process death would), so they read this run's preferences and session again; so are the job
     * manager (its consumers stopped) and the discover repository with the last run's token (the last
     * application's onTerminate took it off the bus). The process lifecycle starts afresh, and the last
     * run's screens are taken off the shared bus.
     */
    static void newProcess() {
        try {
            // Otto's Bus keeps its subscribers in handlersByType, a map from event type to handler
            // set. Screen handlers are removed in place, so the shared bus keeps its other
            // subscribers.
            java.lang.reflect.Field byType = com.squareup.otto.Bus.class.getDeclaredField("handlersByType");
            byType.setAccessible(true);
            for (java.util.Set<?> handlers : ((Map<?, java.util.Set<?>>) byType.get(com.bravelin.bus.BusProvider.instance())).values()) {
                handlers.removeIf(Phone::ofAScreen);
            }
            com.bravelin.job.JobManagerProvider jobs = (com.bravelin.job.JobManagerProvider) field(com.bravelin.job.JobManagerProvider.class, "THIS").get(null);
            // The job manager is stopped before the loop below clears its THIS field; after that,
            // nothing could reach it to stop it.
            if (jobs != null) jobs.provide().stop();
            field(com.bravelin.api.DiscoverActivityRepository.class, "sInstance").set(null, null);
            // androidx.startup initializes the process lifecycle once per process, for this run's application
            field(androidx.startup.AppInitializer.class, "sInstance").set(null, null);
            // ProcessLifecycleOwner is one object for the whole JVM. Its registry is replaced and
            // its counters and flags get the values a new instance starts with, so the next
            // activity start drives it from the beginning again.
            androidx.lifecycle.LifecycleOwner process = androidx.lifecycle.ProcessLifecycleOwner.get();
            field(process.getClass(), "registry").set(process, new androidx.lifecycle.LifecycleRegistry(process));
            field(process.getClass(), "startedCounter").set(process, 0);
            field(process.getClass(), "resumedCounter").set(process, 0);
            field(process.getClass(), "pauseSent").set(process, true);
            field(process.getClass(), "stopSent").set(process, true);
            com.bravelin.apichat.signalr.ChatClient chat = (com.bravelin.apichat.signalr.ChatClient) field(com.bravelin.apichat.signalr.ChatClient.class, "THIS").get(null);
            // dispose must run before THIS is nulled in the loop below; after that the client
            // cannot be reached.
            if (chat != null) chat.dispose();
            // Each listed class must declare a static field named THIS, or the whole reset fails
            // with NoSuchFieldException.
            for (Class<?> type : new Class<?>[]{com.bravelin.session.Session.class, com.bravelin.apichat.signalr.ChatClient.class,
                    com.bravelin.chat.ChatBadgeManager.class, com.bravelin.chat.ChatEventBadgeManager.class,
                    com.bravelin.chat.ChatReadManager.class, com.bravelin.chat.ChatMutedManager.class,
                    com.bravelin.job.JobManagerProvider.class}) {
                field(type, "THIS").set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The declared field name of type, made accessible. */
    private static java.lang.reflect.Field field(Class<?> type, String name) throws NoSuchFieldException {
        // getDeclaredField sees only fields declared on type itself, not inherited ones, so
        // callers pass the declaring class.
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Whether an Otto handler belongs to an activity, fragment, view or adapter (directly or as their inner class). */
    private static boolean ofAScreen(Object handler) {
        try {
            // Each Otto handler object keeps its subscriber in a field named target; a handler
            // class without one makes this throw.
            java.lang.reflect.Field target = handler.getClass().getDeclaredField("target");
            target.setAccessible(true);
            Object owner = target.get(handler);
            // this$0 is the field an inner class uses to refer to its outer instance. The field
            // list is read once, so only one level is followed: an anonymous subscriber inside a
            // fragment counts as that fragment.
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
        // The property is restored in finally, so only the class initialization below sees the
        // Android VM name.
        String vm = System.getProperty("java.vm.name");
        try {
            System.setProperty("java.vm.name", "Dalvik");
            // Passing true runs the class's static initializer now, while the property is changed.
            // If that class was initialized earlier in the JVM, this call has no effect.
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
            // providers is null when the manifest declares none, which here means an empty loop.
            for (ProviderInfo info : providers == null ? new ProviderInfo[0] : providers) {
                // The app's own providers are skipped and not created here.
                if (info.name.startsWith("com.bravelin.")) continue;
                Class<? extends ContentProvider> type = Class.forName(info.name).asSubclass(ContentProvider.class);
                // Each provider is built from its class name and attached with the manifest's
                // ProviderInfo. A class missing from the test classpath throws, and that aborts
                // the application.
                Robolectric.buildContentProvider(type).create(info);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** What the system's picker (another app) answers: a request for a photo or a document. */
    private static final List<String> PICKERS = java.util.Arrays.asList(Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT,
            Intent.ACTION_PICK, android.provider.MediaStore.ACTION_PICK_IMAGES);

    /** The activities brought up, oldest first (the back stack); the newest is the one resumed. */
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    /** An activity started for a result -> the activity that started it, and the intent it started it with. */
    private final Map<Activity, Activity> callers = new HashMap<>();
    private final Map<Activity, Intent> requests = new HashMap<>();
    /**
     * The activity currently resumed; null after it finishes, until the one below is resumed.
     */
    private ActivityController<? extends Activity> resumed;
    /**
     * Keyed by class name, so each service class has one instance for the phone's life.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Start id for onStartCommand, counting up across all services of this phone.
     */
    private int serviceStarts;
    /**
     * Numbers each picked photo so every pick gets its own content link.
     */
    private int photos;

    /** Opens the launcher activity, or the activity that takes a VIEW intent of link. */
    public Activity open(String link) {
        Application app = RuntimeEnvironment.getApplication();
        // The VIEW intent is limited to the app's package, so only the app's own activities can
        // take the link.
        Intent intent = link == null
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.getPackageName());
        // resolveActivity gives null when nothing matches, and the next line then throws
        // NullPointerException.
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        // An explicit component lets launch load the activity class by name.
        intent.setClassName(app, target.activityInfo.name);
        // -1 means the activity is not started for a result.
        launch(intent, -1);
        return settle(5000);
    }

    /**
     * Runs the main looper for about millis, bringing up each activity and service the app starts and
     * destroying each activity that finished; returns the top activity.
     */
    public Activity settle(long millis) {
        // idleFor moves the looper's clock forward, so millis is looper time, not wall time; 5000
        // means 100 steps of 50 ms.
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            ShadowActivity.IntentForResult next;
            // Explicit intents always launch. Implicit ones launch only for a result with a picker
            // action, and any other implicit start is dropped.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null) {
                if (next.intent.getComponent() != null || next.requestCode >= 0 && PICKERS.contains(next.intent.getAction())) {
                    launch(next.intent, next.requestCode);
                }
            }
            // Whatever remains in the started-activities record is dropped, so the next step sees
            // only new starts.
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            Intent service;
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                // Only services named by component are started; implicit service intents are
                // dropped.
                if (service.getComponent() != null) startService(service);
            }
            // Finished activities are destroyed after this step's new ones are up, so the one
            // below is not resumed in between.
            finishActivities();
        }
        return top();
    }

    /** Runs the phone until done holds or ms of real time pass (the servers answer on their own threads); returns done's last value. */
    public boolean await(long ms, java.util.function.BooleanSupplier done) {
        // ms bounds real time only. Each pass runs 100 ms of looper time, then sleeps 20 ms of
        // real time so the server threads can answer.
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            settle(100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Evaluated once more, so the result matches the final state even when the deadline
        // stopped the loop.
        return done.getAsBoolean();
    }

    /**
     * Brings up the activity of intent over the one on top, which is paused and then stopped (or finished
     * with the rest of the task, for FLAG_ACTIVITY_CLEAR_TASK), as the system does. An activity started for
     * a result (requestCode 0 or more) is remembered with the activity that started it. The system's
     * picker, another app, is a bare activity here that answers when the person picks a photo (see pick).
     */
    @SuppressWarnings("unchecked")
    private void launch(Intent intent, int requestCode) {
        try {
            // A picker intent has no component and becomes a plain Activity, which pick recognises
            // by its exact class.
            Class<? extends Activity> type = intent.getComponent() == null ? Activity.class
                    : (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> below = started.isEmpty() ? null : started.get(started.size() - 1);
            if (below != null) below.get().getWindow();
            // The old top is paused before the new activity is created, as on a device.
            if (resumed != null) resumed.pause();
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                // Every activity in the back stack, including the one just paused, is marked
                // finished; finishActivities destroys them on the next settle step.
                for (ActivityController<? extends Activity> cleared : started) cleared.get().finish();
            }
            // A copy is used, so changes the new activity makes to its intent don't reach the one
            // kept in requests.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, new Intent(intent));
            started.add(controller);
            // A result request with no activity below records no caller, so its result is never
            // delivered.
            if (requestCode >= 0 && below != null) {
                callers.put(controller.get(), below.get());
                requests.put(controller.get(), intent);
            }
            // an activity that finishes in onCreate is neither started nor resumed; the one below comes back
            if (controller.create().get().isFinishing()) {
                if (resumed != null) resumed.resume();
                return;
            }
            controller.start().postCreate(null).resume().visible();
            // The previous top is stopped only after the new one is visible.
            if (resumed != null) resumed.stop();
            resumed = controller;
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Destroys the activities that finished, newest first, handing each one's result to the activity that
     * started it for one; when the one on top finished, the next one below is restarted and resumed first.
     */
    private void finishActivities() {
        ActivityController<? extends Activity> leaving = null;
        // Walking newest first lets remove(i) run without shifting entries not yet visited.
        for (int i = started.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = started.get(i);
            Activity activity = controller.get();
            if (!activity.isFinishing()) continue;
            started.remove(i);
            Activity caller = callers.remove(activity);
            if (caller != null && !caller.isDestroyed()) {
                // The original request intent is passed so Robolectric can match it to the request
                // code it recorded.
                shadowOf(caller).receiveResult(requests.get(activity), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            requests.remove(activity);
            // The resumed activity is only paused here and destroyed after the one below resumes:
            // pause, resume below, then stop and destroy.
            if (controller == resumed) {
                controller.pause();
                leaving = controller;
                resumed = null;
            } else {
                controller.destroy();
            }
        }
        if (resumed == null && !started.isEmpty()) {
            // The newest remaining activity becomes the top and goes through restart and resume.
            resumed = started.get(started.size() - 1).restart().resume();
        }
        if (leaving != null) leaving.stop().destroy();
    }

    /** Runs a started service's onStartCommand, creating the service on its first start, as the system does. */
    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            // A second start of the same class reuses the created service, so its onCreate runs
            // once.
            ServiceController<? extends Service> service = services.get(intent.getComponent().getClassName());
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create();
                services.put(intent.getComponent().getClassName(), service);
            }
            // Start ids run 1, 2, 3 and on in the order of starts.
            service.withIntent(intent).startCommand(0, ++serviceStarts);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Leaves the app: every started activity is paused, stopped and destroyed, newest first. */
    public void close() {
        // close drives each controller through its remaining lifecycle steps to destroyed.
        for (int i = started.size() - 1; i >= 0; i--) started.get(i).close();
        started.clear();
        resumed = null;
    }

    /**
     * The person picks photo in the system's picker on top (another app's screen, which the app started for
     * a result): the phone keeps the photo as its media store would, at a content link, and the picker
     * answers the app with that link.
     */
    public Activity pick(Bitmap photo) {
        Activity picker = top();
        // App screens are subclasses of Activity, so only the plain Activity built for a picker
        // passes this exact-class check.
        if (picker.getClass() != Activity.class) throw new IllegalStateException("no picker on screen: " + picker);
        // The first pick gets a link ending in 1, the next in 2, so an earlier photo's link keeps
        // its data.
        Uri image = Uri.parse("content://media/external/images/media/" + (++photos));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The supplier makes a new stream on each open, so the app can read the link more than
        // once.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(image, () -> new ByteArrayInputStream(png.toByteArray()));
        picker.setResult(Activity.RESULT_OK, new Intent().setData(image));
        picker.finish();
        // Settling lets finishActivities destroy the picker and hand the link to the screen that
        // asked for it.
        return settle(1000);
    }

    /** The newest activity that has not finished. */
    public Activity top() {
        for (int i = started.size() - 1; i >= 0; i--) {
            Activity activity = started.get(i).get();
            // Finishing or destroyed activities are skipped. If all of them are, the newest one is
            // still returned, and null only when the stack is empty.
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
        // Any view not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are left out and the others are trimmed.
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
        // Before layout the decor view has zero size, so 1080 by 1920 is used instead.
        int width = root.getWidth() > 0 ? root.getWidth() : 1080, height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the output directory, such as target/start, when it doesn't exist.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
