/*
 * Turns a drawable resource into a list of bitmap frames with durations, and plays such a list
 * into an ImageView. loadRaw reads the resource on a new thread, parsing the item tags of an XML
 * animation list or decoding a single image, then posts the frames to the main thread.
 * animateRawManually steps through a list with a main-looper Handler, and the shown code only
 * reads the list while playing.
 */
package com.bravelin.view.widget.animation;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Frame animation that decodes the frames of an animation-list drawable once, off the main thread,
 * and then plays them by swapping bitmaps into an ImageView. This avoids inflating a whole
 * AnimationDrawable (every frame as a drawable) on the main thread each time it is shown.
 */
public class OptimizedAnimationDrawable {
    /**
     * Namespace of the android: attributes read from each item tag.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /**
     * Used for an item without a duration attribute, and for the single frame of a plain image.
     */
    private static final int DEFAULT_FRAME_DURATION_MS = 40;

    public static class Frame {
        public final Bitmap bitmap;
        /**
         * Milliseconds, as passed to postDelayed.
         */
        public final int duration;

        public Frame(Bitmap bitmap, int duration) {
            this.bitmap = bitmap;
            this.duration = duration;
        }
    }

    public interface FramesLoadedListener {
        void onLoaded(List<Frame> frames);
    }

    /**
     * Decodes the frames of resId on a background thread and hands them to the listener on the main
     * thread (not at all when the activity is finishing by then). A plain image gives one frame.
     */
    public static void loadRaw(final int resId, final Activity activity, final FramesLoadedListener listener) {
        final Resources resources = activity.getResources();
        new Thread(() -> {
            final List<Frame> frames = new ArrayList<>();
            try {
                TypedValue value = new TypedValue();
                resources.getValue(resId, value, true);
                // A resolved file name ending in .xml is parsed as an animation list. Anything
                // else, such as a PNG, is decoded as one image.
                if (value.string != null && value.string.toString().endsWith(".xml")) {
                    XmlResourceParser parser = resources.getXml(resId);
                    try {
                        int type;
                        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                            if (type != XmlPullParser.START_TAG || !"item".equals(parser.getName())) {
                                continue;
                            }
                            // An item without a drawable reference gives 0 and is skipped, as is
                            // one whose bitmap can't be made.
                            int drawable = parser.getAttributeResourceValue(ANDROID_NS, "drawable", 0);
                            int duration = parser.getAttributeIntValue(ANDROID_NS, "duration", DEFAULT_FRAME_DURATION_MS);
                            Bitmap bitmap = drawable == 0 ? null : decode(resources, drawable);
                            if (bitmap != null) {
                                frames.add(new Frame(bitmap, duration));
                            }
                        }
                    } finally {
                        // In finally, so a failed decode still closes the parser.
                        parser.close();
                    }
                } else {
                    Bitmap bitmap = decode(resources, resId);
                    if (bitmap != null) {
                        frames.add(new Frame(bitmap, DEFAULT_FRAME_DURATION_MS));
                    }
                }
            } catch (Exception e) {
                // The frames decoded so far are still delivered, so the listener may get a partial
                // or empty list.
                Timber.e(e);
            }
            activity.runOnUiThread(() -> {
                // For a finishing activity the listener is never called.
                if (!activity.isFinishing()) {
                    listener.onLoaded(frames);
                }
            });
        }).start();
    }

    /**
     * Bitmap resources are decoded directly; other drawables are drawn at their intrinsic size.
     */
    private static Bitmap decode(Resources resources, int resId) {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);
        if (bitmap != null) {
            return bitmap;
        }
        // Fallback for resources BitmapFactory can't decode, such as XML drawables.
        Drawable drawable = ResourcesCompat.getDrawable(resources, resId, null);
        // Drawables without an intrinsic size give no frame.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return null;
        }
        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Plays the frames once into the view, each for its duration, and leaves the last one shown;
     * onFinished (may be null) runs after the last frame's duration.
     */
    public static void animateRawManually(final List<Frame> frames, final ImageView view, final Runnable onFinished) {
        // With nothing to play, onFinished runs at once, on the caller's thread.
        if (frames == null || frames.isEmpty() || view == null) {
            if (onFinished != null) {
                onFinished.run();
            }
            return;
        }
        // The main looper makes setImageBitmap run on the UI thread, whichever thread calls this.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            private int index = 0;

            @Override
            public void run() {
                // Reached one delay after the last frame is shown. Frames of 40 and 60 ms finish
                // about 100 ms after the first post.
                if (index >= frames.size()) {
                    if (onFinished != null) {
                        onFinished.run();
                    }
                    return;
                }
                Frame frame = frames.get(index++);
                view.setImageBitmap(frame.bitmap);
                handler.postDelayed(this, frame.duration);
            }
        });
    }
}
