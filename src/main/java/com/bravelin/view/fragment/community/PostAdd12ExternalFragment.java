/*
 * Lets the user type or paste a link, sends it for analysis once typing pauses, and shows a
 * preview of what comes back. The analysis result is shared state: attemptGetPreview replaces it,
 * updatePreview renders it, onClick opens it, and validate and accept check it and store it in the
 * activity's post data. An optional type argument restricts which kinds of link are accepted. A
 * keyboard listener hides the title, preview and footer while the keyboard is open; onResume
 * attaches it and onPause detaches it.
 */
package com.bravelin.view.fragment.community;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.bravelin.R;
import com.bravelin.adapters.PostAddTabsPagerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.community.PostAnalysisContract;
import com.bravelin.api.data.community.PostAdd;
import com.bravelin.api.data.community.PostAnalysis;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.session.Session;
import com.bravelin.tools.ClipboardHelper;
import com.bravelin.tools.InstagramHelper;
import com.bravelin.tools.MixcloudHelper;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.SoundcloudHelper;
import com.bravelin.tools.SpotifyHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.YouTubeHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.GetterSetterWithSource;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.bravelin.tools.ui.SpanClickable;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.widget.DelayedTextWatcher;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PostAdd12ExternalFragment extends PostAddBaseFragment implements View.OnClickListener
{
	/**
	 * Resize width for the preview thumbnail: the screen width in pixels minus 16 + 16 dp
	 * converted to pixels.
	 */
	private final int                                                    width    = Tools.getScreenWidthPx(getContext()) - Tools.dpToPx(16 + 16);
	/**
	 * Reads and writes the _link_analysis of the activity's shared PostAdd; set also passes the
	 * changed data back through setActivityData.
	 */
	private final GetterSetterWithSource<PostAnalysis, PostAdd12ExternalFragment> accessor = new GetterSetterWithSource<PostAnalysis, PostAdd12ExternalFragment>()
	{
		@Override
		public PostAnalysis get(PostAdd12ExternalFragment fragment)
		{
			return fragment.getActivityData()._link_analysis;
		}
		
		@Override
		public void set(PostAdd12ExternalFragment fragment, PostAnalysis result)
		{
			PostAdd data = fragment.getActivityData();
			data._link_analysis = result;
			fragment.setActivityData(data);
		}
	};
	private View               root;
	private KeyboardLayoutListener mKeyboardListener;
	private View               mFooterContainer;
	
	private TextView       mTitle;
	private EditText       mText;
	private View           mPreviewContainer;
	private TextView       mPreviewLink;
	private View           mPreviewPlay;
	private View           mPreviewPlayIcon;
	private ImageView      mPreviewImage;
	private View           mPreviewDetails;
	private TextView       mPreviewTitle;
	private TextView       mPreviewDomain;
	private AppicClient    mService;
	private int             title;
	private int             hint;
	private String          type;
	/**
	 * Current analysis; null means there is no usable link, so validate fails and the preview
	 * stays hidden.
	 */
	private PostAnalysis result;
	
	/**
	 * The title and hint are string resource ids, and type is the link kind to require;
	 * onCreateView reads all three back under the same keys.
	 */
	public static PostAdd12ExternalFragment instance(int title, int text, String type)
	{
		PostAdd12ExternalFragment fragment = new PostAdd12ExternalFragment();
		Bundle arguments = new Bundle();
		arguments.putInt("com.bravelin.extra.TITLE", title);
		arguments.putInt("com.bravelin.extra.TEXT1", text);
		arguments.putString("com.bravelin.extra.MODE", type);
		fragment.setArguments(arguments);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		FragmentActivity activity = getActivity();
		root = inflater.inflate(R.layout.fragment_post_add_12_external, container, false);
		// With no activity or no arguments, the bare layout is returned and no view field is
		// bound.
		if (activity == null)
		{
			return root;
		}
		Bundle arguments = getArguments();
		if (arguments == null)
		{
			return root;
		}
		// Missing ids fall back to R.string.empty; a missing type stays null, which validate
		// treats as accepting any link type.
		title = arguments.getInt("com.bravelin.extra.TITLE", R.string.empty);
		hint = arguments.getInt("com.bravelin.extra.TEXT1", R.string.empty);
		type = arguments.getString("com.bravelin.extra.MODE");
		
		FontHelper.setTypeface(root);
		// Restores a previously accepted analysis, so returning to this step shows the same link
		// and preview.
		result = accessor.get(this);
		mService = AppicServiceGenerator.createService(AppicClient.class,
		                                               Session.instance().getToken());
		
		mTitle = root.findViewById(R.id.title);
		ViewHelper.setOrHide(mTitle, title);
		mText = root.findViewById(R.id.text);
		mText.setHint(hint);
		// On every edit the immediate callback shows progress while there is text; the delayed
		// callback then starts the analysis, so the spinner covers the wait.
		mText.addTextChangedListener(new DelayedTextWatcher(activity, 2000)
		{
			@Override
			public void afterTextChangedDelayed()
			{
				attemptGetPreview();
			}
			
			@Override
			public void afterTextChanged()
			{
				showProgress(!TextUtils.isEmpty(mText.getText()));
			}
		});
		// The watcher is registered before this call, so a restored url goes through it like typed
		// text.
		setText(result == null
		        ? null
		        : result.url, false);
		
		mPreviewContainer = root.findViewById(R.id.preview_container);
		mPreviewLink = root.findViewById(R.id.link);
		mPreviewPlay = root.findViewById(R.id.play);
		mPreviewPlayIcon = root.findViewById(R.id.play_icon);
		mPreviewImage = root.findViewById(R.id.image);
		mPreviewDetails = root.findViewById(R.id.thumbnail_details);
		mPreviewTitle = root.findViewById(R.id.thumbnail_title);
		mPreviewDomain = root.findViewById(R.id.thumbnail_domain);
		// The preview views are bound first so that a restored result is drawn at once.
		updatePreview();
		
		mFooterContainer = root.findViewById(R.id.footer);
		mKeyboardListener = new KeyboardLayoutListener(root)
		{
			@Override
			protected void onKeyboardShown(int heightDiff)
			{
				toggleKeyboardVisible(true);
			}
			
			@Override
			protected void onKeyboardHidden()
			{
				toggleKeyboardVisible(false);
			}
			
			// hides title, preview and footer while the keyboard is shown
			private void toggleKeyboardVisible(boolean show)
			{
				// Acts only on a real change: it hides when the keyboard opens while the footer is
				// visible, and shows again when the keyboard closes while the footer is hidden;
				// repeated callbacks do nothing.
				if (ViewHelper.anyVisible(mFooterContainer) != show)
				{
					return;
				}
				ViewHelper.setVisible(mTitle, !show);
				// The preview returns only if there is a result to show.
				ViewHelper.setVisible(mPreviewContainer, result != null && !show);
				ViewHelper.setVisible(mFooterContainer, !show);
				toggleFooter(!show);
			}
		};
		
		ViewHelper.setClickListener(this, mPreviewPlay, root.findViewById(R.id.paste));
		
		return root;
	}
	
	private void attemptGetPreview()
	{
		// Clearing the old result first makes validate fail while the request is pending, so
		// accept cannot store an analysis of earlier text.
		result = null;
		updateValidationLayout();
		PostAnalysisContract contract = new PostAnalysisContract();
		contract.text = getText();
		// Empty or whitespace-only text sends no request; updatePreview just hides the preview and
		// stops progress.
		if (TextUtils.isEmpty(contract.text))
		{
			updatePreview();
			return;
		}
		showProgress(true);
		mService.postAnalyze(contract).enqueue(new Callback<PostAnalysis>()
		{
			@Override
			public void onResponse(Call<PostAnalysis> call, Response<PostAnalysis> response)
			{
				// A failed response, an empty body, and a link of the wrong kind all leave result
				// null and show the invalid-link error. For example, with type "youtube", an
				// analysis that is not of type youtube is rejected.
				if (!response.isSuccessful())
				{
					APIFabricLoggingInterceptor.logAPIException(call.request(),
					                                            APIFabricLoggingInterceptor.bodyToString(
																										response));
					showAPIError(R.string.error_invalid_link);
				}
				else
				{
					PostAnalysis analysis = response.body();
					if (analysis == null)
					{
						APIFabricLoggingInterceptor.logAPIException(call.request(),
						                                            APIFabricLoggingInterceptor.bodyToString(
																												response));
						showAPIError(R.string.error_invalid_link);
					}
					else if (!TextUtils.isEmpty(type) && !analysis.isType(type))
					{
						showAPIError(R.string.error_invalid_link);
					}
					else
					{
						result = analysis;
					}
				}
				// updatePreview also turns progress off, in both the error and the success case.
				updatePreview();
				updateValidationLayout();
			}
			
			@Override
			public void onFailure(Call<PostAnalysis> call, Throwable t)
			{
				// updatePreview is not called on this path, so progress is stopped here directly.
				showProgress(false);
				APIFabricLoggingInterceptor.logAPIException(call.request(), t);
				showUnknownAPIError();
				result = null;
			}
		});
	}
	
	private void updatePreview()
	{
		Context context = getContext();
		// Callbacks can arrive after the fragment is detached; without a context nothing is drawn.
		if (context == null)
		{
			return;
		}
		showProgress(false);
		// The preview is shown only while the footer is visible, that is, while the keyboard is
		// closed, which matches the keyboard listener.
		ViewHelper.setVisible(mPreviewContainer,
		                      result != null && ViewHelper.anyVisible(mFooterContainer));
		if (result != null)
		{
			ViewHelper.setOrHide(mPreviewLink, result.url);
			ViewHelper.setVisible(mPreviewImage, result.thumbnail != null);
			// The play overlay, which is the clickable area, appears only when there is a
			// thumbnail.
			ViewHelper.setVisible(mPreviewPlay, ViewHelper.anyVisible(mPreviewImage));
			// The play icon marks the four media types that onClick opens with a dedicated helper.
			ViewHelper.setVisible(mPreviewPlayIcon, result.isType("spotify") ||
			                                        result.isType("youtube") ||
			                                        result.isType("soundcloud") ||
			                                        result.isType("mixcloud"));
			if (result.thumbnail != null)
			{
				// ensureHeightInAspect fills in heightInAspect for this width; that value is then
				// the resize height, and centerCrop fills that box.
				result.thumbnail.ensureHeightInAspect(width, 0);
				RequestCreator requestCreator = Picasso.get().load(Resizer.original(result.thumbnail.url))
				        .resize(width, result.thumbnail.heightInAspect).centerCrop().noFade();
				ViewHelper.setPicasso(mPreviewImage, requestCreator, false);
			}
			// For Instagram links, the title becomes the formatted "@name" with the name made
			// clickable in blue, and the domain line shows the full url.
			if (result.isType("instagram"))
			{
				if (result.hasAuthorName())
				{
					String name = "@" + result.getAuthorName();
					ViewHelper.setOrHide(mPreviewTitle, R.string.post_instagram_thumbnail_title_format, name);
					ViewHelper.setTextOccurrences(mPreviewTitle, new SpanClickable(this, ContextCompat.getColor(context, R.color.blue), false), name);
				}
				else
				{
					ViewHelper.setOrHide(mPreviewTitle, result.title);
				}
				ViewHelper.setOrHide(mPreviewDomain, result.url);
			}
			else
			{
				ViewHelper.setOrHide(mPreviewTitle, result.title);
				ViewHelper.setOrHide(mPreviewDomain, result.domain);
			}
			// The details block is hidden when both the title and the domain are hidden.
			ViewHelper.setVisible(mPreviewDetails,
			                      ViewHelper.anyVisible(mPreviewTitle, mPreviewDomain));
		}
	}
	
	@Override
	public boolean isFooterVisible()
	{
		// This step always keeps the footer.
		return true;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// The listener is null when onCreateView returned early.
		if (mKeyboardListener != null)
		{
			mKeyboardListener.attach();
		}
	}
	
	@Override
	public void onPause()
	{
		if (mKeyboardListener != null)
		{
			mKeyboardListener.detach();
		}
		super.onPause();
	}
	
	@Override
	public void onClick(View v)
	{
		FragmentActivity activity = getActivity();
		if (activity == null)
		{
			return;
		}
		// Pasting replaces the text, so the watcher starts a new analysis; clearing focus and
		// hiding the keyboard brings the preview and footer back.
		switch (v.getId())
		{
			case R.id.paste:
				setText(ClipboardHelper.paste(activity), false);
				clearFocus();
				break;
			case R.id.play:
			case R.id.thumbnail_title:
				if (result == null)
				{
					break;
				}
				// A title tap with an author url opens the author's profile, in Instagram for
				// Instagram links and in the browser otherwise. Any other tap opens the link
				// itself with the helper that matches its type.
				if (v.getId() == R.id.thumbnail_title && result.hasAuthorUrl())
				{
					if (result.isType("instagram"))
					{
						InstagramHelper.startActivity(activity, result.getAuthorUrl());
					}
					else
					{
						Tools.openBrowser(activity, result.getAuthorUrl());
					}
					break;
				}
				// Without a url there is nothing to open.
				if (!result.hasUrl())
				{
					break;
				}
				if (result.isType("spotify"))
				{
					SpotifyHelper.startActivity(activity, result.url);
				}
				else if (result.isType("youtube"))
				{
					YouTubeHelper.startActivityByUrl(activity, result.url);
				}
				else if (result.isType("soundcloud"))
				{
					SoundcloudHelper.startActivity(activity, result.url);
				}
				else if (result.isType("mixcloud"))
				{
					MixcloudHelper.startActivity(activity, result.url);
				}
				else if (result.isType("instagram"))
				{
					InstagramHelper.startActivity(activity, result.url);
				}
				else
				{
					Tools.openBrowser(activity, result.url);
				}
				break;
		}
	}
	
	@Override
	public boolean validate()
	{
		// Repeats the type check from onResponse and also requires a url, so a result without one
		// is rejected.
		return result != null && (TextUtils.isEmpty(type) || result.isType(type)) && result.hasUrl();
	}
	
	@Override
	public boolean accept()
	{
		if (!validate())
		{
			ViewHelper.shake(root);
			return false;
		}
		// The analysis is written into the activity data first, so the data posted on the bus
		// already includes it; a TransitionRequest carrying 1 is posted next.
		accessor.set(this, result);
		// post event:
		CommunityRepository.instance().getBus().post(getActivityData());
		CommunityRepository.instance().getBus().post(new PostAddTabsPagerAdapter.TransitionRequest(1));
		return true;
	}
	
	private void setText(String text, boolean pressStart)
	{
		mText.setText(text);
	}
	
	/**
	 * Returns null when the view is unbound; trimming makes whitespace-only input count as empty,
	 * so no request is sent.
	 */
	private String getText()
	{
		if (mText == null)
		{
			return null;
		}
		if (mText.getText() == null)
		{
			return null;
		}
		return mText.getText().toString().trim();
	}
	
	/**
	 * Hiding the keyboard lets the keyboard listener restore the title, preview and footer.
	 */
	private void clearFocus()
	{
		mText.clearFocus();
		BaseActivity.hideKeyboard(getActivity());
	}
}
