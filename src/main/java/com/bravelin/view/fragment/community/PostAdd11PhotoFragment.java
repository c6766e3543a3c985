/*
 * Builds the photo step of a post-creation flow, where photos come from the camera, the gallery or
 * URIs shared into the app. Each chosen image is resized to a JPEG no larger than 1920 px and
 * uploaded as multipart, with progress, errors and results written back into a shared adapter
 * keyed by upload id. The adapter holds both finished Photo items and in-flight PhotoUpload items,
 * and the title and validation are recomputed from it after each change. Accepting copies the
 * finished photos into the activity's PostAdd data and posts it and a tab transition on the
 * community bus.
 */
package com.bravelin.view.fragment.community;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.adapters.PostAddPhotosRecyclerAdapter;
import com.bravelin.adapters.PostAddTabsPagerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.data.Photo;
import com.bravelin.api.data.PhotoUpload;
import com.bravelin.api.data.community.PostAdd;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.api.retrofit.progress.ProgressFileRequestBody;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.RemovePhotoJob;
import com.bravelin.session.Session;
import com.bravelin.tools.ImageResizeHelper;
import com.bravelin.tools.ShareTargetHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.picasso.ImagePickerPicassoImageLoader;
import com.bravelin.view.dialog.PhotoSourceDialog;
import com.bravelin.view.widget.recyclerview.RecyclerViewWithEmpty;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.features.ImagePickerComponentHolder;
import com.esafirm.imagepicker.features.ReturnMode;
import com.esafirm.imagepicker.model.Image;
import com.squareup.picasso.Target;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Grid screen for adding photos to a post, bounded by a min and max photo count read from its
 * arguments.
 */
public class PostAdd11PhotoFragment
		extends PostAddBaseFragment
		implements View.OnClickListener {

	/**
	 * Bounds both width and height in pixels, for resizing picked images and for saving shared
	 * URIs.
	 */
	private static final int MAX_SIZE = 1920;
	/**
	 * JPEG quality on the 0 to 100 scale.
	 */
	private static final int COMPRESSION = 80;

	/**
	 * A null min becomes 0 and a null max becomes Integer.MAX_VALUE, so instance(null, 1) requires
	 * nothing but limits the picker to one image.
	 */
	public static PostAdd11PhotoFragment instance(Integer min, Integer max) {
		PostAdd11PhotoFragment inst = new PostAdd11PhotoFragment();
		Bundle args = new Bundle();
		args.putInt("com.bravelin.extra.EXTRA_MIN", (min == null) ? 0 : min);
		args.putInt("com.bravelin.extra.EXTRA_MAX", (max == null) ? Integer.MAX_VALUE : max);
		inst.setArguments(args);
		return inst;
	}

	private View root;

	private RecyclerViewWithEmpty mRecycler;
	private PostAddPhotosRecyclerAdapter mAdapter;

	private ArrayList<Photo> photos;

	private AppicClient mService;

	private int min, max;

	private TextView mTitle;

	/**
	 * Holds each resize target created in upload so it stays strongly reachable until its callback
	 * fires.
	 */
	private ArrayList<Target> mTargets;

	public PostAdd11PhotoFragment() {
		super();
		photos = new ArrayList<>();
		mTargets = new ArrayList<>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FragmentActivity activity = getActivity();
		root = inflater.inflate(R.layout.fragment_post_add_11_photos, container, false);

		// Without an activity or arguments only the layout is returned, leaving mAdapter null, so
		// validate returns false.
		if (activity == null) return root;
		Bundle args = getArguments();
		if (args == null) return root;

		min = args.getInt("com.bravelin.extra.EXTRA_MIN", 0);
		max = args.getInt("com.bravelin.extra.EXTRA_MAX", Integer.MAX_VALUE);

		PostAdd data = getActivityData();

		FontHelper.setTypeface(root);

		mService = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken());

		mAdapter = new PostAddPhotosRecyclerAdapter(activity, this);
		// Photos kept in the activity data are loaded again, so coming back to this step shows
		// earlier uploads.
		mAdapter.addAll(data._photos);
		// Single mode is chosen only when max is exactly 1; it also changes the picker mode and
		// the title count.
		mAdapter.setModeSingle((max == 1));
		mAdapter.ensureHeader();

		mTitle = root.findViewById(R.id.title);
		updateTitle();

		mRecycler = root.findViewById(R.id.recycler);
		mRecycler.setHasFixedSize(false);
		mRecycler.addItemDecoration(new SpacesItemDecoration());
		mRecycler.setLayoutManager(new GridLayoutManager(activity, 2));
		mRecycler.setAdapter(mAdapter);
		mRecycler.setEmptyView(root.findViewById(R.id.empty));

		ViewHelper.disableItemChangeAnimations(mRecycler, false);
		ViewHelper.setClickListener(root.findViewById(R.id.upload_button), this);

		// Must run after the adapter is built, because upload adds rows to it.
		selectAutomatic(data);

		return root;
	}

	private void selectAutomatic(PostAdd data) {
		// Runs only for a share intent that has URIs and was not handled yet, so shared images are
		// uploaded once per PostAdd.
		if ((data == null) || (data._share_uris_selected) || !data.isFromShare() || !data.hasShareUris())
			return;

		// The flag is set before the loop, so an early return below still prevents a retry.
		data._share_uris_selected = true;

		Context context = getContext();

		ArrayList<PhotoUpload> photoUploads = new ArrayList<>();
		for (Uri uri : data._share_image_uris) {
			if (uri == null) continue;
			// A missing context drops the whole batch, including files already saved.
			if (context == null) return;
			PhotoUpload photoUpload = new PhotoUpload();
			photoUpload.file = ShareTargetHelper.saveContentUriToJPEGWithEXIF(context, uri, MAX_SIZE, COMPRESSION);
			if (photoUpload.file == null) continue;
			photoUpload.path = photoUpload.file.getPath();
			photoUpload.name = photoUpload.file.getName();
			// The id matches progress and result callbacks to this row, so two saved files with
			// the same name would share an id.
			photoUpload.id = photoUpload.name.hashCode();
			photoUploads.add(photoUpload);
		}

		upload(photoUploads);
	}

	/**
	 * In multi mode one item is subtracted; with 3 items the title shows 2, and with 0 items
	 * Math.max keeps it at 0 instead of -1.
	 */
	private void updateTitle() {
		ViewHelper.setOrHide(
				mTitle,
				R.string.post_add_photo_title_format,
				Math.max(
						0,
						mAdapter.getItemCount() + ((mAdapter.isModeSingle()) ? 0 : -1)
				)
		);
	}

	@Override
	public void onClick(View v) {
		Activity activity = getActivity();
		if (activity == null) return;

		switch (v.getId()) {

			// Removing a Photo already on the server also queues a background RemovePhotoJob for
			// its id; a PhotoUpload row is only dropped from the list.
			case R.id.close: {
				int position = mAdapter.getPosition(v);
				if (position >= 0) {
					Object item = mAdapter.getItem(position);
					if (item instanceof Photo) {
						JobManagerProvider.getInstance()
								                  .provide()
								                  .addJobInBackground(new RemovePhotoJob(
										                  ((Photo) item).getId(),
										                  1, Session.instance().getToken()));
					}
					mAdapter.removeAt(position);
					mAdapter.ensureHeader();
					mAdapter.notifyDataSetChanged();
					updateValidationLayout();
					updateTitle();
				}
				break;
			}

			// Shows the stored error text of a failed upload when its error icon is tapped.
			case R.id.error: {
				Object item = mAdapter.getItem(v);
				if (item instanceof PhotoUpload) {
					PhotoUpload itemPhotoUpload = (PhotoUpload) item;
					if (itemPhotoUpload.hasError())
						Toast.makeText(activity, itemPhotoUpload.error, Toast.LENGTH_LONG).show();
				}
				break;
			}

			case R.id.upload_button: {
				final PhotoSourceDialog dialog = new PhotoSourceDialog(activity);
				dialog.setOnCreatedListener(new SuccessHandler() {
					@Override
					public void onSuccess() {
						// The third source option is hidden as soon as the dialog is created.
						dialog.toggleOption(R.id.option_3, false);
					}
				});
				dialog.setListener(new SuccessHandler() {
					@Override
					public void onSuccess() {
						// The picker's image loader is set again before every launch.
						ImagePickerComponentHolder.getInstance().setImageLoader(new ImagePickerPicassoImageLoader());
						switch (dialog.getSelection()) {
							case R.id.option_1: {
								// Camera capture here goes through ImagePicker, so the result also
								// arrives in onActivityResult.
								ImagePicker.cameraOnly().start(PostAdd11PhotoFragment.this);
								break;
							}
							case R.id.option_2: {
								ImagePicker imagePicker = ImagePicker.create(PostAdd11PhotoFragment.this)
										                          .returnMode(ReturnMode.CAMERA_ONLY)
										                          .toolbarImageTitle(activity.getString(R.string.tap_to_select))
										                          .includeVideo(false)
										                          .enableLog(false)
										                          .theme(R.style.ImagePickerTheme);

								// One image is allowed when max is 1; otherwise multi select is
								// offered with no count limit passed to the picker.
								if (mAdapter.isModeSingle())
									imagePicker.single().start();
								else imagePicker.multi().start();

								break;
							}
						}
					}
				});
				dialog.show();
				break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results not produced by ImagePicker skip conversion but still reach super.
		if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
			List<Image> images = ImagePicker.getImages(data);
			if (images != null) {
				List<PhotoUpload> photoUploads = new ArrayList<>();
				for (Image image : images) {
					PhotoUpload photoUpload = new PhotoUpload();
					// The picker's long id is narrowed to int to serve as the upload id.
					photoUpload.id = (int) image.getId();
					photoUpload.path = image.getPathWithFallback();
					photoUpload.name = image.getName();
					photoUpload.file = new java.io.File(photoUpload.path);
					photoUploads.add(photoUpload);
				}
				upload(photoUploads);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Rows are added before any upload starts so callbacks can find them by id; one callbacks
	 * object serves the whole batch.
	 */
	private void upload(Collection<? extends PhotoUpload> photoUploads) {
		mAdapter.addAll(photoUploads);
		mAdapter.ensureHeader();
		mAdapter.notifyDataSetChanged();

		ProgressFileRequestBody.UploadCallbacks uploadCallbacks = new ProgressFileRequestBody.UploadCallbacks() {
			@Override
			public void onProgressUpdate(long id, int progress) {
				// The adapter can be null when onCreateView returned early.
				if (mAdapter != null)
					mAdapter.setProgress(id, progress);
			}

			@Override
			public void onError(long id, Throwable t) {
				if (mAdapter != null)
					mAdapter.setError(id, t);
				updateValidationLayout();
			}

			@Override
			public void onFinish(long id) {
				if (mAdapter != null)
					mAdapter.setFinish(id);
				updateValidationLayout();
			}
		};

		for (final PhotoUpload photoUpload : photoUploads)
			upload(photoUpload, uploadCallbacks);
	}

	/**
	 * Each upload runs as resize, then on onDone a multipart "photo" part with the original name,
	 * then an async enqueue whose response updates the row.
	 */
	private void upload(final PhotoUpload photoUpload, final ProgressFileRequestBody.UploadCallbacks progressCallback) {
		final long uploadId = photoUpload.getId();

		// resize
		ImageResizeHelper.ResizeTarget resizeTarget = new ImageResizeHelper.ResizeTarget(
				MAX_SIZE, MAX_SIZE, Bitmap.CompressFormat.JPEG, COMPRESSION, new DoneHandler<java.io.File>() {
			@Override
			public void onDone(java.io.File file) {
				// create RequestBody instance from file

				ProgressFileRequestBody requestFile =
						new ProgressFileRequestBody(
								file,
								uploadId, 0, "image",
								progressCallback
						);

				// MultipartBody.Part is used to send also the actual file name
				MultipartBody.Part body = MultipartBody.Part.createFormData("photo", photoUpload.name, requestFile);

				// finally, execute the request
				Call<Photo> call = mService.photoUpload(body);
				call.enqueue(new Callback<Photo>() {
					@Override
					public void onResponse(Call<Photo> call, Response<Photo> response) {
						if (mAdapter != null) {
							// Success swaps the row for the server's Photo; HTTP 413 gets the
							// too-large message and any other error code the generic one.
							if (response.isSuccessful())
								mAdapter.setFinished(photoUpload, response.body());
							else if (response.code() != HttpURLConnection.HTTP_ENTITY_TOO_LARGE)
								mAdapter.setError(uploadId, R.string.error_api_unknown);
							else
								mAdapter.setError(uploadId, R.string.error_api_request_too_large);
						}
						// Only a server response updates the title, since only then can a Photo be
						// added to the count.
						updateTitle();
						updateValidationLayout();
					}

					@Override
					public void onFailure(Call<Photo> call, Throwable t) {
						if (mAdapter != null)
							mAdapter.setError(uploadId, t);
						// Network failures are also reported through the logging interceptor along
						// with the request.
						APIFabricLoggingInterceptor.logAPIException(call.request(), t);
						updateValidationLayout();
					}
				});
			}

			@Override
			public void onFailure(Throwable e) {
				if (mAdapter != null)
					mAdapter.setError(uploadId, e);
				updateValidationLayout();
			}
		});
		mTargets.add(resizeTarget); // NOTE: Picasso despises weak references...
		ImageResizeHelper.resizeCenterInside(photoUpload.file, resizeTarget);
	}

	/**
	 * Valid when at least min photos are finished and none is still uploading; max is enforced
	 * only by the picker mode.
	 */
	@Override
	public boolean validate() {
		return ((mAdapter != null) &&
				mAdapter.getPhotosCount() >= min &&
				!mAdapter.anyInProgress());
	}

	@Override
	public boolean accept() {
		// An invalid step shakes the root view and blocks the transition.
		if (!validate()) {
			ViewHelper.shake(root);
			return false;
		}
		PostAdd data = getActivityData();
		// A new list is built, so later adapter changes do not alter the saved data.
		data._photos = new ArrayList<>();
		data._photos.addAll(mAdapter.getPhotos());
		setActivityData(data);
		// The data is posted before the transition request to tab 1.
		CommunityRepository.instance().getBus().post(data);
		CommunityRepository.instance().getBus().post(new PostAddTabsPagerAdapter.TransitionRequest(1));
		return true;
	}

	@Override
	public boolean isFooterVisible() {
		return true;
	}

	/**
	 * Gives every grid cell a 12 dp margin on the left, right and bottom and 2 dp on top, whatever
	 * its position.
	 */
	private static class SpacesItemDecoration extends RecyclerView.ItemDecoration {

		private final int top, space;

		public SpacesItemDecoration() {
			super();
			this.top = Tools.dpToPx(2);
			this.space = Tools.dpToPx(12);
		}

		@Override
		public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
			outRect.left = space;
			outRect.right = space;
			outRect.bottom = space;
			outRect.top = top;
		}
	}
}
