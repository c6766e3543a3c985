/*
 * DialogFragment that creates the permissions dialog and hands it the stored permission sets, the
 * permission list and the handler, and saves those three collections in the instance state so they
 * survive recreation. showIfNeeded is the conditional entry point. With a current access token it
 * fetches the permission list, and it adds the fragment only if some enabled, named permission is
 * missing from the hidden set, reporting through isShowingHandler whether the dialog was shown.
 * show adds the fragment unconditionally and always returns true.
 */
package com.bravelin.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.bravelin.api.contracts.FacebookPermission;
import com.bravelin.api.contracts.FacebookPermissionsResponse;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.view.widget.FacebookWidget;
import com.facebook.AccessToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class FacebookLoginPermissionsSelectorDialogFragment extends AppDialogFragment {

    private static final String TAG = "com.bravelin.view.dialog.FacebookLoginPermissionsSelectorDialogFragment";

    private HashSet<String> permissions = new HashSet<>();
    private HashSet<String> permissionsHidden = new HashSet<>();
    private DoneHandler<Collection<String>> handler;
    private ArrayList<FacebookPermission> data;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FacebookLoginPermissionsSelectorDialog dialog = new FacebookLoginPermissionsSelectorDialog(getActivity(), getChildFragmentManager());

        // Restored values replace any sets given before recreation; the keys must match those
        // written in onSaveInstanceState.
        if (savedInstanceState != null) {
            Serializable ser = savedInstanceState.getSerializable("permissions");
            Serializable ser2 = savedInstanceState.getSerializable("permissionsHidden");
            Serializable ser3 = savedInstanceState.getSerializable("data");
            if (ser != null) {
                permissions = (HashSet<String>) ser;
            }
            if (ser2 != null) {
                permissionsHidden = (HashSet<String>) ser2;
            }
            if (ser3 instanceof ArrayList) {
                data = (ArrayList<FacebookPermission>) ser3;
            }
        }
        // The dialog's setters copy these sets into its own sets.
        dialog.setPermissions(permissions);
        dialog.setPermissionsHidden(permissionsHidden);
        dialog.setAllPermissions(data);
        dialog.setHandler(handler);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("permissions", permissions);
        savedInstanceState.putSerializable("permissionsHidden", permissionsHidden);
        savedInstanceState.putSerializable("data", data);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public static boolean show(FragmentActivity activity, DoneHandler<Collection<String>> handler) {
        FacebookLoginPermissionsSelectorDialogFragment fragment = new FacebookLoginPermissionsSelectorDialogFragment();
        fragment.setHandler(handler);
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.add(fragment, FacebookLoginPermissionsSelectorDialogFragment.TAG);
        // commitAllowingStateLoss lets the add go through even after the activity has saved its
        // state, in which case the add is not kept if the activity is restored.
        ft.commitAllowingStateLoss();
        return true;
    }

    public void setHandler(DoneHandler<Collection<String>> handler) {
        this.handler = handler;
    }

    public void setPermissions(Collection<String> permissions) {
        if(permissions == null) return;
        this.permissions.clear();
        this.permissions.addAll(permissions);
    }

    public void setPermissionsHidden(Collection<String> permissionsHidden) {
        if(permissionsHidden == null) return;
        this.permissionsHidden.clear();
        this.permissionsHidden.addAll(permissionsHidden);
    }

    /**
     * Counts enabled, named permissions and how many of them appear in the hidden set. For
     * example, 3 counted with 2 present gives 2 < 3, so true. Null data gives false.
     */
    public boolean anyPermissionsMissing() {
        if(data == null) return false;
        int total = 0;
        int success = 0;
        for(FacebookPermission permission : data) {
            if(permission != null && permission.isEnabled() && permission.hasName()) {
                total++;
                if (currentContains(permission.permission_name)) {
                    success++;
                }
            }
        }
        return success < total;
    }

    /**
     * A linear scan with TextUtils.equals, so a null name matches only a null entry.
     */
    private boolean currentContains(String name) {
        for(String permission : permissionsHidden) {
            if(TextUtils.equals(name, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One-directional check: true if any name in permissionsNew is absent from permissions. For
     * example, {a} against new {a,b} gives true, while {a,b} against new {a} gives false. An empty
     * permissionsNew gives false.
     */
    public static boolean isDifferent(Collection<String> permissions, Collection<String> permissionsNew) {
        for(String p1 : permissionsNew) {
            boolean equals = false;
            for(String p2 : permissions) {
                if(TextUtils.equals(p1, p2)) {
                    equals = true;
                    break;
                }
            }
            if(!equals) {
                return true;
            }
        }
        return false;
    }

    public static void showIfNeeded(final FragmentActivity activity, final Set<String> hidden, final DoneHandler<Boolean> isShowingHandler, final DoneHandler<Collection<String>> resultHandler) {
        // Without a current token nothing is fetched, and the caller is told the dialog is not
        // showing.
        if(AccessToken.getCurrentAccessToken() == null) {
            if(isShowingHandler != null) {
                isShowingHandler.onDone(false);
            }
            return;
        }
        final FacebookLoginPermissionsSelectorDialogFragment dialog = new FacebookLoginPermissionsSelectorDialogFragment();
        // The hidden set is copied in before the fetch because anyPermissionsMissing compares
        // against it; a null set is ignored.
        dialog.setPermissionsHidden(hidden);
        FacebookWidget.FacebookPermissionsManager.fetch(new DoneHandler<FacebookPermissionsResponse>() {
            @Override
            public void onDone(FacebookPermissionsResponse response) {
                if(dialog == null) {
                    if (isShowingHandler != null) {
                        isShowingHandler.onDone(false);
                    }
                    return;
                }
                // Stores response.results, which anyPermissionsMissing then iterates.
                dialog.setAllPermissions(response);
                if(dialog.anyPermissionsMissing()) {
                    dialog.setHandler(resultHandler);
                    // The transaction runs inside the fetch callback, using the activity captured
                    // when showIfNeeded was called.
                    FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                    ft.add(dialog, FacebookLoginPermissionsSelectorDialogFragment.TAG);
                    ft.commitAllowingStateLoss();
                    if (isShowingHandler != null) {
                        isShowingHandler.onDone(true);
                    }
                } else {
                    if (isShowingHandler != null) {
                        isShowingHandler.onDone(false);
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if(isShowingHandler != null) {
                    isShowingHandler.onDone(false);
                }
            }
        });
    }

    private void setAllPermissions(FacebookPermissionsResponse response) {
        data = response.results;
    }
}
