/*
 * Supplies map visuals for an event map: the contents of a marker's popup, and bitmaps for friend,
 * area and point-of-interest markers. The popup reuses a single inflated view, looking up the
 * tapped marker first among friends and then among points of interest. Marker bitmaps are made
 * either by laying out a marker layout off screen and drawing it into a bitmap, or by loading an
 * image through Picasso. Either way the result reaches a DoneHandler, at once or later.
 * getColorRes and getLastUpdate map a friend's last update to a status colour and a time, and the
 * friends list adapter uses them too.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.bravelin.R;
import com.bravelin.api.data.EventPOI;
import com.bravelin.api.data.Performances;
import com.bravelin.api.data.map.Friend;
import com.bravelin.tools.UILHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.view.widget.CircleImageView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import timber.log.Timber;

public class EventMapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    /**
     * Picasso keeps only weak references to its Targets, so pending targets are held here until a
     * load succeeds or fails and the target removes itself.
     */
    private final static Set<Target> protectedFromGarbageCollectorTargets = new HashSet<>();
    /**
     * Update age limits in milliseconds: 5 minutes for green and 15 minutes for orange.
     */
    private static final long GREEN_THRESHOLD = 300000;
    private static final long ORANGE_THRESHOLD = 900000;

    /**
     * One popup view, inflated once without a parent and filled again for each marker shown.
     */
    private final View root;
    /**
     * Shared marker-to-data maps; lookups go through them whenever a popup opens, so markers added
     * later are found as well.
     */
    private final ConcurrentHashMap<Marker, Friend> markerFriendsReference;
    private final ConcurrentHashMap<Marker, EventPOI> markerPOIsReference;

    public EventMapInfoWindowAdapter(@NonNull Context context,
                                     ConcurrentHashMap<Marker, Friend> markerFriendsReference,
                                     ConcurrentHashMap<Marker, EventPOI> markerPOIsReference) {
        this.root = LayoutInflater.from(context).inflate(R.layout.fragment_event_map_marker_info, null);
        this.markerFriendsReference = markerFriendsReference;
        this.markerPOIsReference = markerPOIsReference;
        FontHelper.setTypeface(this.root);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Friends are checked before points of interest, so a marker present in both maps shows
        // the friend's name.
        Friend friend = markerFriendsReference.getOrDefault(marker, null);
        if (friend != null) {
            return render(root, friend);
        }
        EventPOI poi = markerPOIsReference.getOrDefault(marker, null);
        if (poi != null) {
            return render(root, poi);
        }
        // For an unknown marker the root is returned as it stands, still showing the last title
        // rendered into it.
        return root;
    }

    private View render(View root, Friend friend) {
        if (friend == null) {
            return root;
        }
        // A friend with no full name hides the title view instead of showing an empty line.
        ViewHelper.setOrHide((TextView) root.findViewById(R.id.title), friend.getFullName());
        return root;
    }

    private View render(View root, EventPOI eventPOI) {
        if (eventPOI == null) {
            return root;
        }
        ViewHelper.setOrHide((TextView) root.findViewById(R.id.title), eventPOI.getMarkerPopupText(root.getContext()));
        return root;
    }

    /**
     * Null-safe accessor; a null friend gives null, which callers treat as "no date".
     */
    public static Calendar getLastUpdate(Friend friend) {
        if (friend == null) {
            return null;
        }
        return friend.getUpdatedAt();
    }

    /**
     * Chooses the colour from how many milliseconds have passed since the friend's last update: at
     * most 300000 gives green, at most 900000 gives orange, and anything older gives twoxpr_color.
     * For example, an update 10 minutes ago gives 600000, which is orange. A timestamp in the
     * future gives a negative difference and so green. A null friend gives transparent.
     */
    public static
    @ColorRes
    int getColorRes(Friend friend) {
        if (friend == null) {
            return android.R.color.transparent;
        }
        final Calendar cal = Calendar.getInstance();
        final Calendar lastUpdateCalendar = friend.getUpdatedAt();
        final long diff = cal.getTimeInMillis() - lastUpdateCalendar.getTimeInMillis();
        if (diff <= GREEN_THRESHOLD) {
            return R.color.green;
        }
        if (diff <= ORANGE_THRESHOLD) {
            return R.color.orange;
        }
        return R.color.twoxpr_color;
    }

    /**
     * @param context context
     * @param friend friend
     * @param skipIfUnchanged skips rendering when the status color has not changed
     * @param handler done handler
     */
    public static void getMarkerBitmap(Context context, Friend friend,
                                       boolean skipIfUnchanged, final DoneHandler<Bitmap> handler) {
        if (context == null || friend == null) {
            return;
        }

        // The view is inflated without a parent, so it is never attached and its size has to come
        // from the manual measure below.
        final LayoutInflater inflater = LayoutInflater.from(context);
        final int res = R.layout.marker_friend;
        final View customMarkerView = inflater.inflate(res, null);
        final CircleImageView markerImage = customMarkerView.findViewById(R.id.image);

        // updateColor always runs first, storing the new colour in friend.lastColor even when
        // skipIfUnchanged is false. When the colour is unchanged and skipping is on, the method
        // returns without calling the handler at all.
        if (updateColor(friend) && skipIfUnchanged) {
            return;
        }
        // Read after updateColor, so the border uses the colour just computed.
        markerImage.setBorderColor(ContextCompat.getColor(context, friend.lastColor));

        // The bitmap is produced only after the photo has loaded into the marker's image view;
        // both callbacks hold the inflated view and the handler.
        ViewHelper.set(markerImage, friend.profile_photo, false,
                null, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // A null view ends the callback early, so the handler is not told of this
                        // failure.
                        if (view == null) {
                            return;
                        }
                        UILHelper.handleImageLoadingFailed(imageUri, view, failReason, view.getContext());
                        if (handler != null) {
                            handler.onFailure(null);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // this way creates a bitmap with the right size
                        customMarkerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                        // Layout at the measured size gives the view real bounds; draw would
                        // produce nothing without it.
                        customMarkerView.layout(0, 0, customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight());
                        customMarkerView.buildDrawingCache();
                        Bitmap returnedBitmap = Bitmap.createBitmap(customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight(),
                                Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(returnedBitmap);
                        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
                        Drawable drawable = customMarkerView.getBackground();
                        if (drawable != null)
                            drawable.draw(canvas);
                        customMarkerView.draw(canvas);
                        if (handler != null) {
                            // Called from the image loader's completion callback, so it runs after
                            // getMarkerBitmap has already returned.
                            handler.onDone(returnedBitmap);
                        }
                    }
                }, null);
    }

    /**
     * @param context context
     * @param area area
     * @param handler done handler
     */
    public static void getMarkerBitmap(Context context, Performances.Area area, final DoneHandler<Bitmap> handler) {
        if (context == null || area == null) {
            return;
        }
        // An area with its own marker image is loaded by Picasso instead, and the handler runs
        // when the download finishes or fails.
        if (area.hasAreaMarker()) {
            Picasso.get().load(area.event_map_image.url).into(doneHandlerTarget(handler));
            return;
        }
        final LayoutInflater inflater = LayoutInflater.from(context);
        final int res = R.layout.marker_area;
        final View customMarkerView = inflater.inflate(res, null);
        final TextView text = customMarkerView.findViewById(R.id.text);
        // The area name is followed by a trailing " ›" on the rendered label.
        ViewHelper.setOrHide(text, area.name + " ›");

        // Fonts are applied before measuring so the text is measured in its final typeface.
        FontHelper.setTypeface(customMarkerView);

        // this way creates a bitmap with the right size
        customMarkerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        customMarkerView.layout(0, 0, customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight());
        customMarkerView.buildDrawingCache();
        Bitmap returnedBitmap = Bitmap.createBitmap(customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
        Drawable drawable = customMarkerView.getBackground();
        if (drawable != null)
            drawable.draw(canvas);
        customMarkerView.draw(canvas);
        if (handler != null) {
            // In this branch the handler is called synchronously, before getMarkerBitmap returns.
            handler.onDone(returnedBitmap);
        }
    }

    /**
     * @param context context
     * @param eventPOI EventPOI
     * @param handler done handler
     */
    public static void getMarkerBitmap(Context context, EventPOI eventPOI, final DoneHandler<Bitmap> handler) {
        if (context == null || eventPOI == null) {
            return;
        }
        // The POI decides which layout it uses, and that choice selects one of three rendering
        // paths; any other layout is reported as a failure.
        final int res = eventPOI.getMarkerPinLayout();
        // The bus layout is drawn as inflated, with no data bound to it.
        if (res == R.layout.marker_bus) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            final View customMarkerView = inflater.inflate(res, null);

            // this way creates a bitmap with the right size
            customMarkerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            customMarkerView.layout(0, 0, customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight());
            customMarkerView.buildDrawingCache();
            Bitmap returnedBitmap = Bitmap.createBitmap(customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(returnedBitmap);
            canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
            Drawable drawable = customMarkerView.getBackground();
            if (drawable != null)
                drawable.draw(canvas);
            customMarkerView.draw(canvas);
            if (handler != null) {
                handler.onDone(returnedBitmap);
            }
        } else if (res == R.layout.marker_poi) {
            // The POI's photo becomes the marker image directly, loaded asynchronously through a
            // retained Target.
            Picasso.get().load(eventPOI.photo).into(doneHandlerTarget(handler));
        } else if (res == R.layout.marker_area) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            final View customMarkerView = inflater.inflate(res, null);
            final TextView text = customMarkerView.findViewById(R.id.text);
            // Same drawing as the area overload, but the label is the POI's name with no trailing
            // arrow.
            ViewHelper.setOrHide(text, eventPOI.name);
            FontHelper.setTypeface(customMarkerView);

            // this way creates a bitmap with the right size
            customMarkerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            customMarkerView.layout(0, 0, customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight());
            customMarkerView.buildDrawingCache();
            Bitmap returnedBitmap = Bitmap.createBitmap(customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(returnedBitmap);
            canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
            Drawable drawable = customMarkerView.getBackground();
            if (drawable != null)
                drawable.draw(canvas);
            customMarkerView.draw(canvas);
            if (handler != null) {
                handler.onDone(returnedBitmap);
            }
        } else {
            // unsupported marker layout
            if (handler != null)
                handler.onFailure(null);
        }
    }

    /**
     * Adapts a Picasso Target to a DoneHandler. Each target removes itself from the retained set
     * in both callbacks, so the set only holds loads still in progress. The handler may be null,
     * in which case only that cleanup happens.
     */
    private static Target doneHandlerTarget(final DoneHandler<Bitmap> doneHandler) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                protectedFromGarbageCollectorTargets.remove(this);
                if (doneHandler != null) {
                    doneHandler.onDone(bitmap);
                }
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                // The exception is logged here because the handler receives null instead of it.
                Timber.e(e);
                protectedFromGarbageCollectorTargets.remove(this);
                if (doneHandler != null) {
                    doneHandler.onFailure(null);
                }
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };
        // Added before being returned to Picasso, so the target cannot be collected before Picasso
        // delivers a result.
        protectedFromGarbageCollectorTargets.add(target); // Store strong reference to the target
        return target;
    }

    /**
     * Returns true when the friend's colour matches the one last stored. Otherwise it stores the
     * new colour and returns false, so the change is reported only once.
     */
    private static boolean updateColor(Friend friend) {
        final int colorRes = getColorRes(friend);
        if (friend.lastColor == colorRes) {
            return true;
        } else {
            friend.lastColor = colorRes;
            return false;
        }
    }

}
