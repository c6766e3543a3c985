/*
 * Keeps one media-store observer alive while at least one subscriber is registered, shared through
 * static state. register starts it on the first subscriber and unregister stops it after the last.
 * Each change is resolved to a file path or display name, filtered for "screenshot", and posted on
 * the bus unless it repeats the previous path.
 */
package com.bravelin.tools;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.bravelin.BaseApplication;
import com.bravelin.bus.MainThreadBus;

import java.util.HashSet;
import java.util.Locale;

/**
 * Watches the media store for new screenshots while anyone is registered, and posts an OnTaken
 * to the registered subscribers for each.
 */
public class ScreenshotObserver {
    private static final MainThreadBus BUS = new MainThreadBus();
    /**
     * A set, so registering the same subscriber twice counts it once for stopping.
     */
    private static final HashSet<Object> SUBSCRIBERS = new HashSet<>();
    /**
     * Null while stopped, and also when registration failed, so the next register tries to start
     * again.
     */
    private static ContentObserver observer;
    /**
     * Survives stop and start, so an image already posted is not posted again later.
     */
    private static String lastPath;

    public static void register(Object subscriber) {
        BUS.register(subscriber);
        SUBSCRIBERS.add(subscriber);
        if (observer == null) start();
    }

    public static void unregister(Object subscriber) {
        // Unknown subscribers return early, so the bus is only asked to unregister ones it was
        // given.
        if (!SUBSCRIBERS.remove(subscriber)) return;
        BUS.unregister(subscriber);
        if (SUBSCRIBERS.isEmpty()) stop();
    }

    private static void start() {
        final ContentResolver resolver = BaseApplication.getAppContext().getContentResolver();
        // The handler on the main looper makes onChange, and the media query inside it, run on the
        // main thread.
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                String path = findScreenshot(resolver, uri);
                if (path != null && !path.equals(lastPath)) {
                    lastPath = path;
                    BUS.post(new OnTaken(path));
                }
            }
        };
        try {
            // true also reports changes to the single image uris beneath the collection.
            resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
        } catch (RuntimeException e) {
            // Reset so the observer counts as stopped after a failed registration.
            observer = null;
        }
    }

    private static void stop() {
        if (observer == null) return;
        BaseApplication.getAppContext().getContentResolver().unregisterContentObserver(observer);
        observer = null;
    }

    /**
     * The path or name of the changed (else the newest) image when it looks like a screenshot.
     */
    private static String findScreenshot(ContentResolver resolver, Uri uri) {
        // Without an item uri the whole collection is queried; sorted by DATE_ADDED descending,
        // the first row is the newest image.
        if (uri == null) uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
        try (Cursor cursor = resolver.query(uri, projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            if (cursor == null || !cursor.moveToFirst()) return null;
            String path = cursor.getString(0);
            // DATA can be empty, and then the display name is matched instead.
            if (TextUtils.isEmpty(path)) path = cursor.getString(1);
            // Case-insensitive, so "Screenshot_1.png" counts and an ordinary photo name gives
            // null.
            return path != null && path.toLowerCase(Locale.ROOT).contains("screenshot") ? path : null;
        } catch (RuntimeException e) {
            // no permission to read the media store
            return null;
        }
    }

    public static class OnTaken {
        public final String path;

        public OnTaken(String path) {
            this.path = path;
        }

        public boolean isEmpty() {
            return TextUtils.isEmpty(path);
        }
    }
}
