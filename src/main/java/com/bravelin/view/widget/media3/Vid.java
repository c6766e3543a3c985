/*
 * Wraps a TextureView in a FrameLayout and plays video into it with an ExoPlayer built from the
 * shared media source and load-control helpers. Until startPlaying has created a player,
 * setVideoUri only records the URI. startPlaying sets mPlayRequested, which stays set across a
 * detach, so onAttachedToWindow can rebuild the player that onDetachedFromWindow released. Changes
 * to the video size and to the view size both go through the centre-crop helper, so the texture
 * keeps filling the view.
 */
package com.bravelin.view.widget.media3;

import android.content.Context;
import android.graphics.Outline;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

import com.bravelin.tools.exo.ExoPlayerHelper;

/**
 * A muted, looping video tile with rounded corners, cropped to fill the view. The player is made
 * by startPlaying and released when the view leaves the window; it comes back when the view is
 * attached again.
 */
public class Vid extends FrameLayout {
    private final TextureView mTexture;
    /**
     * Null until startPlaying runs with a non-empty URI, and null again after each detach.
     */
    private ExoPlayer mPlayer;
    private String mVideoUri;
    /**
     * Set by startPlaying even when no URI is set yet, and never cleared, so every later attach
     * restarts playback.
     */
    private boolean mPlayRequested;
    /**
     * Read by the outline provider each time the outline is rebuilt.
     */
    private float mCornerRadius;

    public Vid(Context context) {
        this(context, null);
    }

    public Vid(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTexture = new TextureView(context);
        addView(mTexture, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Uses the view's current size, so the rounded clip follows resizes without extra
                // calls.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), mCornerRadius);
            }
        });
    }

    public void setCornerRadius(float radius) {
        mCornerRadius = radius;
        // Clipping is turned on only for a positive radius; a radius of 0 or less gives square
        // corners.
        setClipToOutline(radius > 0);
        // Makes getOutline run again with the new radius.
        invalidateOutline();
    }

    /**
     * Sets the video to play; a playing tile switches to it at once.
     */
    public void setVideoUri(String uri) {
        // TextUtils.equals treats two nulls as equal, so passing the current URI again does
        // nothing and does not restart the video.
        if (TextUtils.equals(uri, mVideoUri)) {
            return;
        }
        mVideoUri = uri;
        // Without a player only the URI is stored, and the player loads it when startPlaying
        // creates it.
        if (mPlayer != null) {
            if (TextUtils.isEmpty(uri)) {
                // A null or empty URI stops and empties the player but keeps it alive for a later
                // URI.
                mPlayer.stop();
                mPlayer.clearMediaItems();
            } else {
                mPlayer.setMediaItem(MediaItem.fromUri(uri));
                mPlayer.prepare();
            }
        }
    }

    public void startPlaying() {
        mPlayRequested = true;
        // With no URI the request is still remembered. A later setVideoUri only stores the URI, so
        // playback then begins on the next startPlaying or on reattach.
        if (TextUtils.isEmpty(mVideoUri)) {
            return;
        }
        if (mPlayer == null) {
            mPlayer = new ExoPlayer.Builder(getContext())
                    .setMediaSourceFactory(ExoPlayerHelper.getMediaSource())
                    .setLoadControl(ExoPlayerHelper.getLoadControl())
                    .build();
            // REPEAT_MODE_ONE loops the single item, and volume 0 mutes it.
            mPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
            mPlayer.setVolume(0f);
            mPlayer.setVideoTextureView(mTexture);
            mPlayer.addListener(new Player.Listener() {
                @Override
                public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
                    ExoPlayerHelper.onVideoSizeChangedCenterCrop(mTexture, videoSize);
                }
            });
            // Only a newly built player loads mVideoUri here; an existing player was already kept
            // up to date by setVideoUri.
            mPlayer.setMediaItem(MediaItem.fromUri(mVideoUri));
            mPlayer.prepare();
        }
        // On an existing player, repeated calls only resume playback.
        mPlayer.setPlayWhenReady(true);
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Checking mPlayer == null keeps an attach from building a second player while one already
        // exists.
        if (mPlayRequested && mPlayer == null) {
            startPlaying();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The player is released and dropped on every detach, and the next attach builds a fresh
        // one from mPlayRequested.
        releasePlayer();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The texture view gets its new size in the layout pass that follows.
        mTexture.post(() -> {
            // The player may have been released by the time the posted check runs, which is why it
            // is checked for null.
            if (mPlayer != null) {
                ExoPlayerHelper.onVideoSizeChangedCenterCrop(mTexture, mPlayer.getVideoSize());
            }
        });
    }
}
