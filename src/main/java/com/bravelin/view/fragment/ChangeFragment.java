/*
 * Shows one change page built from a ChangeItem passed through the fragment arguments: a title
 * plus a looping muted video, a photo, or a default icon. onCreateView reads the arguments and
 * binds the views. onResume fills them through setData and creates an ExoPlayer when a movie URL
 * exists. onPause releases the player after saving its play state and position, so the next resume
 * continues from there. While the player exists, taps on the video and onPageChanged toggle
 * playback.
 */
package com.bravelin.view.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.bravelin.R;
import com.bravelin.adapters.ChangesTabsPagerAdapter;
import com.bravelin.api.data.ChangeItem;
import com.bravelin.api.data.UITheme;
import com.bravelin.bus.BusProvider;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.exo.ExoPlayerHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class ChangeFragment extends BaseFragment implements View.OnClickListener {

	// region Params

	private PlayerView video;
	private ImageView image;
	private ImageView indicator;
	private TextView title;
	private View root;

	private int id;
	private String dataTitle;
	private String dataText;
	private String dataPhoto;
	private String dataMovie;

	private UITheme mUI;

	// endregion

	// region Video

	private ExoPlayer videoPlayer;

	/**
	 * Playback state saved by releaseVideoPlayer and reapplied in setData. The starting values are
	 * false, 0 and 0, so a first load begins paused at the start.
	 */
	private boolean videoPlayerPlayWhenReady;
	private int videoPlayerCurrentMediaItemIndex;
	private long videoPlayerCurrentPosition;

	// endregion

	// region Ctor

	public static ChangeFragment instance(ChangeItem item) {
		// The arguments survive fragment re-creation; onCreateView reads them back with the same
		// keys.
		ChangeFragment instance = new ChangeFragment();

		Bundle args = new Bundle();
		args.putInt("com.bravelin.extra.ID", item.id);
		args.putString("com.bravelin.extra.TITLE", item.title);
		args.putString("com.bravelin.extra.TEXT1", item.text);
		args.putString("com.bravelin.extra.PHOTO", item.image);
		args.putString("com.bravelin.extra.MOVIE", item.movie);
		instance.setArguments(args);

		return instance;
	}

	public ChangeFragment() {
		// required
	}

	// endregion

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FragmentActivity activity = getActivity();

		root = inflater.inflate(R.layout.fragment_changes_item, container, false);

		if (activity == null) {
			return root;
		}

		Bundle args = getArguments();
		if (args == null) {
			return root;
		}

		// A missing or non-positive id stops here and leaves the views and data fields null.
		id = args.getInt("com.bravelin.extra.ID", 0);
		if (id <= 0) {
			return root;
		}

		dataTitle = args.getString("com.bravelin.extra.TITLE");
		dataText = args.getString("com.bravelin.extra.TEXT1");
		dataPhoto = args.getString("com.bravelin.extra.PHOTO");
		dataMovie = args.getString("com.bravelin.extra.MOVIE");

		title = root.findViewById(R.id.title);
		image = root.findViewById(R.id.image);
		video = root.findViewById(R.id.video);
		indicator = root.findViewById(R.id.video_indicator);

		ViewHelper.setClickListener(this, video);

		setUI();

		return root;
	}

	/**
	 * Rebuilds the theme from the current dark-mode setting. The background, title and indicator
	 * are recoloured only on the first call or when dark mode has flipped since the last call.
	 */
	private void setUI() {
		UITheme old = mUI;

		Context context = getContext();

		if (context == null) {
			return;
		}

		UITheme current = UITheme.buildDefault(context, ViewHelper.isDarkMode(context, false));

		mUI = current;
		if (old == null || old.isDark() != current.isDark()) {
			ViewHelper.setBackgroundColorInt(root, current.isDark()
					? current.getBackgroundGradientColor()
					: ContextCompat.getColor(context, R.color.gray_f0));

			ViewHelper.setTextColorInt(title, mUI.getBackgroundTextColor());
			ViewHelper.setTintInt(indicator, mUI.getBackgroundTextColor());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		setData();
	}

	@Override
	public void onPause() {
		// The state is saved and the player released before super.onPause, so no playback
		// continues while paused; onResume rebuilds the player through setData.
		releaseVideoPlayer();

		super.onPause();
	}

	private void setData() {
		Context context = getContext();
		if (context == null) {
			return;
		}

		ViewHelper.setOrHide(title, dataTitle);

		// A movie URL takes precedence over a photo, and the bundled update icon is shown when
		// both are empty.
		if (!TextUtils.isEmpty(dataMovie)) {
			initVideoPlayer();

			MediaItem mediaItem = MediaItem.fromUri(Uri.parse(dataMovie));
			videoPlayer.setMediaItem(mediaItem);
			videoPlayer.setPlayWhenReady(videoPlayerPlayWhenReady);
			// Restores the saved item index and position. The play-when-ready flag comes from the
			// last release, not from the false set in initVideoPlayer.
			videoPlayer.seekTo(videoPlayerCurrentMediaItemIndex, videoPlayerCurrentPosition);
			videoPlayer.prepare();
		} else if (!TextUtils.isEmpty(dataPhoto)) {
			RequestCreator creator = Picasso.get().load(Resizer.resizeAspect1000(dataPhoto))
					.noFade();

			ViewHelper.setVisible(image, true);
			ViewHelper.setPicasso(image, creator, false);
		} else {
			int width = Tools.getScreenWidthPx(context);
			// The icon is scaled down to a square 80 dp narrower than the screen. For example, on
			// a screen 1080 px wide where 80 dp is 240 px, it becomes 840 by 840, which leaves
			// room for the 40 dp padding on each side.
			int size = width - Tools.dpToPx(80);

			RequestCreator creator = Picasso.get()
					.load(R.drawable.ic_update)
					.resize(size, size)
					.onlyScaleDown()
					.noFade();

			ViewHelper.setVisible(image, true);
			ViewHelper.setPicasso(image, creator, false);
			ViewHelper.setPaddingHorizontal(image, Tools.dpToPx(40));
		}
	}

	@SuppressWarnings("unused")
	public String getDataText() {
		return dataText;
	}

	private void initVideoPlayer() {
		// Only one player exists at a time, so a second call keeps the existing one.
		if (videoPlayer != null) {
			return;
		}

		Context context = getContext();
		if (context == null) {
			return;
		}

		videoPlayer = new ExoPlayer.Builder(context)
				.setMediaSourceFactory(ExoPlayerHelper.getMediaSource())
				.setLoadControl(ExoPlayerHelper.getLoadControl())
				.build();

		videoPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
		videoPlayer.setPlayWhenReady(false);
		videoPlayer.setVolume(0.0f);

		videoPlayer.addListener(new Player.Listener() {
			@Override
			public void onIsPlayingChanged(boolean isPlaying) {
				// The video view becomes visible on the first playback and this listener never
				// hides it again. The indicator shows ic_pause and is visible only while playback
				// is stopped.
				if (isPlaying) {
					ViewHelper.setVisibleOrInvisible(video, true);
				}

				ViewHelper.setOrHide(indicator, isPlaying ? R.drawable.ic_play_arrow : R.drawable.ic_pause);
				ViewHelper.setTintInt(indicator, mUI.getBackgroundTextColor());
				ViewHelper.setVisibleOrInvisible(indicator, !isPlaying);
			}
		});

		video.setPlayer(videoPlayer);
	}

	private void releaseVideoPlayer() {
		if (videoPlayer == null) {
			return;
		}

		// Saving this state before release lets setData on the next resume continue at the same
		// point with the same play intent.
		videoPlayerPlayWhenReady = videoPlayer.getPlayWhenReady();
		videoPlayerCurrentMediaItemIndex = videoPlayer.getCurrentMediaItemIndex();
		videoPlayerCurrentPosition = videoPlayer.getCurrentPosition();

		videoPlayer.release();
		videoPlayer = null;
	}

	@Override
	public void onClick(View view) {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}

		if (view.getId() == R.id.video) {
			if (videoPlayer == null) {
				return;
			}

			// A tap switches between pause and play; before the player is created or after it is
			// released, the tap is ignored.
			if (videoPlayer.isPlaying()) {
				videoPlayer.pause();
			} else {
				videoPlayer.play();
			}
		}
	}

	// region OnBackPressed

	@SuppressWarnings("unused")
	public boolean accept() {
		// change page
		BusProvider.instance().post(new ChangesTabsPagerAdapter.TransitionRequest(1));
		// After posting a TransitionRequest with 1 on the bus, accept always returns true.
		return true;
	}

	public boolean onBackPressed() {
		return false;
	}

	/**
	 * Plays when this page becomes selected and pauses otherwise; while the player is released,
	 * outside the resumed state, nothing happens.
	 */
	public void onPageChanged(boolean isSelected) {
		if (isSelected) {
			if (videoPlayer != null) {
				videoPlayer.play();
			}
		} else {
			if (videoPlayer != null) {
				videoPlayer.pause();
			}
		}
	}

	// endregion

}
