/*
 * Full-screen dialog that lists Facebook permissions, lets the user toggle the optional ones, and
 * returns the chosen names through a DoneHandler. Callers set the visible and hidden permission
 * names, the permission list and the handler before it shows. onCreate inflates and wires the
 * views, then setUI colours them for light or dark mode. The facebook button copies the adapter's
 * selection into permissions, merges it with the hidden set in getPermissionsAll, dismisses and
 * calls onDone. Cancel dismisses and calls onFailure with null.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.adapters.FacebookPermissionsRecyclerAdapter;
import com.bravelin.api.contracts.FacebookPermission;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.widget.FacebookWidget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class FacebookLoginPermissionsSelectorDialog extends Dialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private final Activity activity;
    private final FragmentManager fragmentManager;

    private View root;
    private RecyclerView recycler;
    private final FacebookPermissionsRecyclerAdapter adapter;

    /**
     * permissions holds the names picked in the list and is replaced on confirm; permissionsHidden
     * is handed to the adapter as hidden and is always merged into the result.
     */
    private Set<String> permissions = new HashSet<>();
    private HashSet<String> permissionsHidden = new HashSet<>();

    private PreferencesNotificationsDialog.CheckableItemWidget mEmailWidget;
    private PreferencesNotificationsDialog.CheckableItemWidget mFriendsWidget;
    private PreferencesNotificationsDialog.CheckableItemWidget mLikesWidget;

    private PreferencesNotificationsDialog.CheckableItemWidget mGenderWidget;
    private PreferencesNotificationsDialog.CheckableItemWidget mBirthdayWidget;
    private PreferencesNotificationsDialog.CheckableItemWidget mCityWidget;
    private ImageView logo;
    private TextView title;
    private TextView text;
    private View headerGradient;
    private View footerGradient;
    private UITheme mUI;
    private View mFacebookButton;
    private View mFacebookIcon;
    private View mFacebookText;
    private View mFacebookProgress;
    private View mCloseButton;
    private TextView mCloseButtonText;
    private DoneHandler<Collection<String>> handler;
    private ArrayList<FacebookPermission> data;

    public FacebookLoginPermissionsSelectorDialog(Activity activity, FragmentManager fragmentManager) {
        // The ThemeOverlay style is what lets the dialog take over the screen instead of using the
        // default dialog frame.
        super(activity, android.R.style.ThemeOverlay);
        this.activity = activity;
        this.fragmentManager = fragmentManager;
        this.adapter = new FacebookPermissionsRecyclerAdapter(activity, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, because window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        // On either early return nothing is inflated, so root and the other view fields stay null.
        if(window == null) {
            return;
        }
        Context context = getContext();
        if(ViewHelper.isActivityFinishingSafe(context)) {
            return;
        }

        window.setWindowAnimations(R.style.DialogNoAnimation);

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.dialog_facebook_login_permissions_selector, null);
        root = v;

        logo = v.findViewById(R.id.logo);
        title = v.findViewById(R.id.title);
        text = v.findViewById(R.id.text);
        headerGradient = v.findViewById(R.id.header_gradient);
        footerGradient = v.findViewById(R.id.footer_gradient);

        recycler = v.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(context));
        recycler.setAdapter(adapter);

        mFacebookButton = v.findViewById(R.id.facebook);
        mFacebookIcon = v.findViewById(R.id.facebook_icon);
        mFacebookText = v.findViewById(R.id.facebook_text);
        mFacebookProgress = v.findViewById(R.id.facebook_progress);

        mCloseButton = v.findViewById(R.id.cancel);
        mCloseButtonText = v.findViewById(R.id.cancel_text);

        ViewHelper.setClickListener(this, mFacebookButton, mCloseButton);

        // The content is set before super.onCreate and before setUI, since setUI colours the views
        // found above.
        setContentView(v);

        super.onCreate(savedInstanceState);

        setUI();
    }

    private void setUI() {
        Context context = getContext();
        if(context == null) return;

        boolean dark = ViewHelper.isDarkMode(context, false);
        UITheme UI = UITheme.buildDefault(context, dark);
        // Recolouring happens only on the first call or when dark mode flips. For example, light
        // then light gives changed false, while light then dark gives true.
        boolean changed = mUI == null || mUI.isDark() != UI.isDark();

        mUI = UI;

        if (changed) {
            // The second argument asks for light-status-bar styling only when the theme is not
            // dark.
            BaseActivity.setStatusBarColor(UI.getBackgroundColor(), !mUI.isDark(), getWindow());

            ViewHelper.setBackgroundColorInt(root, UI.getBackgroundColor());
            ViewHelper.setTintInt(logo, UI.getBackgroundTextColor());
            ViewHelper.setTextColorInt(title, UI.getBackgroundTextColor());
            ViewHelper.setTextColorInt(text, UI.getBackgroundTextColor());
            ViewHelper.setBackgroundTintInt(headerGradient, UI.getBackgroundColor());
            ViewHelper.setBackgroundTintInt(footerGradient, UI.getBackgroundColor());
            // In dark mode the close text uses the background text colour; in light mode it uses
            // the primary colour.
            ViewHelper.setTextColorInt(mCloseButtonText, UI.isDark() ? UI.getBackgroundTextColor() : UI.getPrimaryColor());
            if(adapter != null) {
                adapter.setUI(mUI);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int i1 = v.getId();
        if (i1 == R.id.facebook) {
            // The chosen set is replaced before getPermissionsAll reads it, so the result reflects
            // the current toggles.
            setPermissions(adapter.getSelected());
            // The dialog is dismissed before the handler runs, in both confirm and cancel.
            dismiss();
            if (handler != null) {
                handler.onDone(getPermissionsAll());
            }
        } else if (i1 == R.id.cancel) {
            dismiss();
            if (handler != null) {
                handler.onFailure(null);
            }
        } else if (i1 == R.id.item) {
            // A negative index means the view is not bound to any row, and the tap is ignored.
            int index = adapter.getPosition(v);
            if(index >= 0) {
                FacebookPermission permission = adapter.getItem(index);
                if (permission != null) {
                    // Required permissions are forced back to selected and a toast is shown
                    // instead of toggling.
                    if (permission.isRequired()) {
                        permission.setUnselected(false);
                        Context context = getContext();
                        if(context != null) {
                            Toast.makeText(context, R.string.validation_field_required, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        permission.setUnselected(!permission.isUnselected());
                    }
                    // Redraws only the tapped row so its selected state matches the flag just
                    // changed.
                    adapter.notifyItemChanged(index);
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    /**
     * A null argument leaves the previous contents in place rather than clearing them.
     */
    public void setPermissions(Collection<String> permissions) {
        if(permissions == null) return;
        this.permissions.clear();
        this.permissions.addAll(permissions);
    }

    public void setPermissionsHidden(HashSet<String> permissionsHidden) {
        if(permissionsHidden == null) return;
        this.permissionsHidden.clear();
        this.permissionsHidden.addAll(permissionsHidden);
        // The adapter receives the caller's set directly, while this class keeps its own copy.
        this.adapter.setHidden(permissionsHidden);
    }

    /**
     * Returns the union of chosen and hidden names run through buildPermissions. For example,
     * chosen {email} and hidden {public_profile} are merged into {email, public_profile} before
     * that call.
     */
    public Set<String> getPermissionsAll() {
        Set<String> permissions = new HashSet<>();
        if(this.permissions != null) {
            permissions.addAll(this.permissions);
        }
        if(this.permissionsHidden != null) {
            permissions.addAll(this.permissionsHidden);
        }
        return FacebookWidget.buildPermissions(permissions);
    }

    public void setHandler(DoneHandler<Collection<String>> handler) {
        this.handler = handler;
    }

    public void setAllPermissions(ArrayList<FacebookPermission> data) {
        adapter.clear();
        adapter.addAll(data);
    }
    

}
