/*
 * Dialog for inviting people to an item identified by objectId and sharingContext. Each time it is
 * shown or onResume is called, it fetches friend profiles for a horizontal list, but only when a
 * session exists. Tapping a profile sends an invite for that person. The search button opens the
 * search activity and closes the dialog. The share-link button requests a link and passes its text
 * to ShareHelper. Colors come from a UITheme, applied in onCreate and again whenever setUI is
 * called. Set objectId and sharingContext before showing, because every request reads them when it
 * is sent.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.adapters.InviteFriendsRecyclerAdapter;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.ShareFriendsResponse;
import com.bravelin.api.contracts.ShareLinkContract;
import com.bravelin.api.contracts.ShareLinkResponse;
import com.bravelin.api.data.PersonInvite;
import com.bravelin.api.data.UITheme;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.session.Session;
import com.bravelin.tools.ShareHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.InviteSearchFriendsActivity;
import com.bravelin.view.widget.recyclerview.PreCachingLinearLayoutManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InviteDialog extends BottomDragGenericDialog implements View.OnClickListener {

    /**
     * Used for the search activity and for error toasts.
     */
    private final Activity activity;

    /**
     * Stored as a string; the int overload converts its argument with String.valueOf.
     */
    private String objectId;
    private String sharingContext;

    /**
     * One API client shared by every request from this dialog, built with the session token
     * current at construction.
     */
    private final AppicClient service;

    private View friendsContainer;
    private TextView title1;
    private TextView title2;
    private RecyclerView recycler;
    /**
     * Created in the constructor with this dialog passed in. Taps on its items with id R.id.item
     * are handled in onClick.
     */
    private InviteFriendsRecyclerAdapter adapter;

    private View searchButton;
    private ImageView searchButtonIcon;
    private View shareLinkButton;
    private TextView shareLinkButtonText;
    private ImageView shareLinkButtonIcon;
    private View cancel;
    private View searchBackgroundGradient;
    private View searchBackgroundSpacer;

    /**
     * Screen width in pixels, measured once and passed to the list's layout manager.
     */
    private final int width;

    /**
     * Title, text and OK label are null, cancel shows the system cancel label, and no result
     * listener is set.
     */
    public InviteDialog(Activity activity) {
        super(
                R.layout.dialog_invite_bottom,
                activity,
                null,
                null,
                null,
                activity.getString(android.R.string.cancel),
                R.color.text_light,
        null);

        this.activity = activity;
        this.service = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken());
        this.adapter = new InviteFriendsRecyclerAdapter(activity, this);
        this.width = Tools.getScreenWidthPx(activity);
    }

    public void setSharingContext(String sharingContext) {
        this.sharingContext = sharingContext;
    }

    public void setObjectId(int objectId) {
        this.objectId = String.valueOf(objectId);
    }
    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /**
     * super.onCreate runs first, and every view below is looked up in the root it provides.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();

        // Without a window no views are bound, so the view fields stay null.
        if (null == window) {
            return;
        }

        // Keeps the soft keyboard hidden while the dialog is open.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        View root = getRoot();

        //check logged in
        Session s = Session.instance();
        // Only controls the initial visibility. requestProfiles checks the session again and then
        // sets visibility from its results.
        boolean loggedIn = s.exists();

        recycler = root.findViewById(R.id.recycler);
        recycler.setLayoutManager(new PreCachingLinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false, width));
        recycler.setAdapter(adapter);

        friendsContainer = root.findViewById(R.id.friends_container);
        title1 = root.findViewById(R.id.title_1);
        title2 = root.findViewById(R.id.title_2);

        searchBackgroundSpacer = root.findViewById(R.id.search_background_spacer);
        searchBackgroundGradient = root.findViewById(R.id.search_background_gradient);

        searchButton = root.findViewById(R.id.search_button);
        searchButtonIcon = root.findViewById(R.id.search_button_icon);
        shareLinkButton = root.findViewById(R.id.share_link_button);
        shareLinkButtonText = root.findViewById(R.id.share_link_button_text);
        shareLinkButtonIcon = root.findViewById(R.id.share_link_button_icon);

        ViewHelper.setVisible(friendsContainer, loggedIn);
        ViewHelper.setVisible(title2, loggedIn);

        FontHelper.setTypefaceBold(title1);
        FontHelper.setTypefaceBold(title2);

        FontHelper.setTypefaceMedium((TextView) root.findViewById(R.id.cancel_button));
        FontHelper.setTypefaceMedium((TextView) root.findViewById(R.id.share_link_button_text));

        // Kept so that searchFriends can send a click through the cancel path.
        cancel = root.findViewById(R.id.cancel_button);

        // Only the search and share buttons are registered here. Item clicks arrive through the
        // adapter.
        ViewHelper.setClickListener(this,
                searchButton,
                shareLinkButton);

        // Applies whatever theme is in the inherited field; setUI falls back to the default theme
        // when it is null.
        setUI(mUI);
    }

    /**
     * Dialogs have no resume callback of their own, so the owner must call this to refresh the
     * list.
     */
    public void onResume() {
        requestProfiles();
    }

    @Override
    public void show() {
        // Each show starts a new fetch, so the list reflects the latest invite states.
        super.show();
        requestProfiles();
    }

    @Override
    public void setUI(final UITheme mUI) {

        // A null theme is replaced by the default. If that is null too, nothing is restyled.
        this.mUI = mUI != null ? mUI : UITheme.buildDefault(getContext());

        if (this.mUI == null) return;

        // The parent's styling runs first, so the per-view colors set below override it.
        super.setUI(this.mUI);

        ViewHelper.setTextColorInt(titleView, this.mUI.getBackgroundTextColor());

        ViewHelper.setTextColorInt(title1, this.mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(title2, this.mUI.getBackgroundTextColor());

        ViewHelper.setBackgroundTintInt(searchBackgroundSpacer, this.mUI.getBackgroundColor());
        ViewHelper.setBackgroundTintInt(searchBackgroundGradient, this.mUI.getBackgroundColor());

        ViewHelper.setBackgroundTintInt(searchButton, this.mUI.getBackgroundTextColor());
        ViewHelper.setTintInt(searchButtonIcon, this.mUI.getBackgroundTextColor());

        ViewHelper.setTintInt(backgroundView, this.mUI.getBackgroundColor());
        ViewHelper.setBackgroundTintInt(buttonsView, this.mUI.getBackgroundColor());

        ViewHelper.setBackgroundTintInt(shareLinkButton, this.mUI.getPrimaryColor());
        ViewHelper.setTextColorInt(shareLinkButtonText, this.mUI.getPrimaryTextColor());
        ViewHelper.setTintInt(shareLinkButtonIcon, this.mUI.getPrimaryTextColor());

        // The adapter gets the theme and every row is rebound to use it.
        if (this.adapter != null) {
            this.adapter.setUI(this.mUI);
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void dismiss() {

        super.dismiss();
    }

    @Override
    public void onClick(View view) {
        // The parent handler sees every click first; the switch then handles only this dialog's
        // own ids.
        super.onClick(view);

        switch (view.getId()) {

            case R.id.search_button:
                searchFriends();
                break;

            case R.id.share_link_button:
                inviteFriendByAndroid();
                break;

            case R.id.item:
                if (adapter != null) {

                    // A negative position means the view is not matched to a row, and the tap is
                    // ignored.
                    int position = adapter.getPosition(view);

                    if (position >= 0) {
                        PersonInvite person = adapter.getItem(position);

                        // On success the person is marked invited and only that row is rebound.
                        inviteFriendByAppic(person, new DoneHandler<ShareLinkResponse>() {
                            @Override
                            public void onDone(ShareLinkResponse result) {
                                if (person != null) {
                                    person.setInvited();
                                }
                                if (adapter != null) {
                                    adapter.notifyItemChanged(position);
                                }
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                // An Exception carries the server's error text, which is shown
                                // with the error string. A null or other throwable gets the plain
                                // error message. For example, tapping someone already invited
                                // sends no request and shows the plain message.
                                if (t != null && t instanceof Exception) {
                                    if (activity != null) {
                                        Toast.makeText(
                                                activity,
                                                BaseActivity.getStringWithCode(activity, R.string.error_api_unknown, t.getMessage()),
                                                Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                } else {
                                    if (activity != null) {
                                        Toast.makeText(
                                                activity,
                                                R.string.error_api_unknown,
                                                Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                }
                            }
                        });
                    }
                }
                break;
        }

    }

    private void requestProfiles() {
        // Without a session nothing is requested and the list keeps its current contents.
        if (!Session.instance().exists()) return;

        Call<ShareFriendsResponse> contract =
                service.shareFriends(
                        sharingContext,
                        objectId, null, null);

        // On Android, Retrofit delivers these callbacks on the main thread, so the views are
        // updated directly.
        contract.enqueue(new Callback<ShareFriendsResponse>() {
            @Override
            public void onResponse(Call<ShareFriendsResponse> call, Response<ShareFriendsResponse> response) {

                if (response.isSuccessful()) {

                    ShareFriendsResponse val = response.body();

                    // A successful response with no body counts as an empty result, which hides
                    // the friends container and the second title.
                    if (val == null) val = new ShareFriendsResponse();

                    ViewHelper.setVisible(friendsContainer, !val.isEmpty());
                    ViewHelper.setVisible(title2, !val.isEmpty());

                    // The list is replaced, not appended to, so repeated fetches do not duplicate
                    // rows.
                    adapter.clear();
                    adapter.addAll(val.results);
                    adapter.notifyDataSetChanged();

                } else {
                    // A failed status is only logged, and the list shown stays unchanged.
                    String errorBody = APIFabricLoggingInterceptor.bodyToString(response);
                    APIFabricLoggingInterceptor.logAPIException(call.request(), errorBody);
                }

            }

            @Override
            public void onFailure(Call<ShareFriendsResponse> call, Throwable t) {
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
            }
        });

    }

    /**
     * Builds a fresh contract on each call and leaves profile_id for the caller to set.
     */
    private ShareLinkContract buildShareLinkContract() {
        ShareLinkContract contract = new ShareLinkContract();
        contract.object_id = objectId;
        contract.sharing_context = sharingContext;
        return contract;
    }

    private void searchFriends() {
        InviteSearchFriendsActivity.startActivity(activity, buildShareLinkContract());
        // Routes a click on the cancel view through onClick, so the dialog reacts as if cancel had
        // been tapped.
        InviteDialog.this.onClick(cancel);
    }

    /**
     * Sends an invite, with four possible outcomes. Success passes the body, which may be null, to
     * onDone. An error body with a non-field error gives onFailure an Exception holding that
     * message. Any other error status gives onFailure(null). A transport failure passes the
     * throwable on. Each handler call is skipped when the handler is null.
     */
    public static void inviteFriendByAppic(AppicClient service, ShareLinkContract contract, final DoneHandler<ShareLinkResponse> handler) {
        Call<ShareLinkResponse> call = service.shareLink(contract);

        call.enqueue(new Callback<ShareLinkResponse>() {
            @Override
            public void onResponse(Call<ShareLinkResponse> call, Response<ShareLinkResponse> response) {

                if (response.isSuccessful()) {
                    if (handler != null) {
                        handler.onDone(response.body());
                    }
                } else {
                    String errorBody = APIFabricLoggingInterceptor.bodyToString(response);
                    APIFabricLoggingInterceptor.logAPIException(call.request(), errorBody);

                    // The error body is parsed a second time after logging, to pull out a message
                    // the user can read.
                    BaseResponse errorResponse = BaseResponse.fromJsonSafe(errorBody, BaseResponse.class);
                    if (errorResponse != null && errorResponse.hasNonFieldError()) {
                        String nonFieldErrors = errorResponse.getNonFieldError();

                        if (handler != null) {
                            handler.onFailure(new Exception(nonFieldErrors));
                        }
                    } else {
                        if (handler != null) {
                            handler.onFailure(null);
                        }
                    }
                }

            }

            @Override
            public void onFailure(Call<ShareLinkResponse> call, Throwable t) {
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                if (handler != null) {
                    handler.onFailure(t);
                }
            }
        });

    }

    /**
     * Only profiles whose status is not-invited are sent. Others report onFailure(null) without a
     * request. A null person does nothing, and the handler is never called.
     */
    public void inviteFriendByAppic(PersonInvite person, final DoneHandler<ShareLinkResponse> handler) {

        if (person != null) {
            if (person.isInviteStatusNotInvited()) {
                ShareLinkContract contract = buildShareLinkContract();
                contract.profile_id = person.getId();

                inviteFriendByAppic(service, contract, handler);

            } else {
                if (handler != null) {
                    handler.onFailure(null);
                }
            }
        }
    }

    /**
     * Requests a general share link: profile_id is cleared and the contract is sent through
     * toRequestBodyWithNulls. Unlike the static invite, a successful response with no body is
     * reported as onFailure(null), so onDone always gets a non-null result.
     */
    public void afterLink(final DoneHandler<ShareLinkResponse> handler) {
        ShareLinkContract contract = buildShareLinkContract();
        contract.profile_id = null;

        Call<ShareLinkResponse> call = service.shareLink(contract.toRequestBodyWithNulls());

        call.enqueue(new Callback<ShareLinkResponse>() {
            @Override
            public void onResponse(Call<ShareLinkResponse> call, Response<ShareLinkResponse> response) {

                if (response.isSuccessful()) {
                    ShareLinkResponse val = response.body();
                    if (val == null) {
                        if (handler != null) {
                            handler.onFailure(null);
                        }
                    } else {
                        if (handler != null) {
                            handler.onDone(val);
                        }
                    }

                } else {
                    String errorBody = APIFabricLoggingInterceptor.bodyToString(response);
                    APIFabricLoggingInterceptor.logAPIException(call.request(), errorBody);

                    BaseResponse errorResponse = BaseResponse.fromJsonSafe(errorBody, BaseResponse.class);
                    if (errorResponse != null && errorResponse.hasNonFieldError()) {
                        String nonFieldErrors = errorResponse.getNonFieldError();

                        if (handler != null) {
                            handler.onFailure(new Exception(nonFieldErrors));
                        }
                    } else {
                        if (handler != null) {
                            handler.onFailure(null);
                        }
                    }
                }

            }

            @Override
            public void onFailure(Call<ShareLinkResponse> call, Throwable t) {
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                if (handler != null) {
                    handler.onFailure(t);
                }
            }
        });

    }


    /**
     * onDone can read result.text directly because afterLink never passes a null result to it.
     */
    public void inviteFriendByAndroid() {

        afterLink(new DoneHandler<ShareLinkResponse>() {
            @Override
            public void onDone(ShareLinkResponse result) {

                ShareHelper.share(InviteDialog.this.getContext(), result.text);

            }

            @Override
            public void onFailure(Throwable t) {
                // Uses the same toast rules as a failed person invite: the server's error text
                // when there is an Exception, otherwise the plain error message.
                if (t != null && t instanceof Exception) {
                    if (activity != null) {
                        Toast.makeText(
                                activity,
                                BaseActivity.getStringWithCode(activity, R.string.error_api_unknown, t.getMessage()),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                } else {
                    if (activity != null) {
                        Toast.makeText(
                                activity,
                                R.string.error_api_unknown,
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        });

    }
}
