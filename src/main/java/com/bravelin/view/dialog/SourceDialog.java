/*
 * Lets the user point the app at other backend, chat and maps base URLs. onCreate prefills three
 * inputs with the current URLs and shows a captcha bypass switch only when a bypass exists. It
 * then starts an asynchronous fetch of known servers into a horizontal list. Tapping a server row
 * copies its three URLs into the inputs. Pressing ok normalises the inputs, logs out, stores the
 * URLs and bypass flag, and ends the process with System.exit(0), so the new settings take effect
 * on the next launch.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.adapters.BaseRecyclerAdapter;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIMapsClient;
import com.bravelin.api.contracts.ServersResponse;
import com.bravelin.api.retrofit.StagingsClient;
import com.bravelin.api.retrofit.StagingsGenerator;
import com.bravelin.apichat.retrofit.AppicChatServiceGenerator;
import com.bravelin.tools.CaptchaHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.view.activity.RequestsActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.widget.recyclerview.RecyclerViewWithEmpty;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SourceDialog extends BottomDragGenericDialog implements View.OnClickListener {

    /**
     * Kept for the whole dialog lifetime and used for toasts, logout, the captcha setting and
     * starting RequestsActivity.
     */
    private final Activity activity;
    private final SourceServerAdapter adapter;

    private EditText api;
    private EditText chat;
    private EditText maps;
    private View progress;
    private RecyclerViewWithEmpty recycler;
    private View requests;
    private SwitchCompat captcha;

    public SourceDialog(Activity activity) {
        // The subtitle tells the user the app closes on save and that a trailing "/" is added.
        super(R.layout.dialog_source_bottom, activity, "Change environment", "App will close when saved - start it again.\nApp will append \"/\" if missing at the end.", activity.getString(R.string.ok), activity.getString(R.string.cancel), R.color.text_light, null);
        this.activity = activity;
        // Created in the constructor so it exists before onCreate binds the recycler; this dialog
        // is the row listener, so row taps arrive in onClick with id R.id.item.
        adapter = new SourceServerAdapter(activity, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        if(window == null) {
            return;
        }
        // The keyboard starts hidden; each field's focus listener below switches it to always
        // visible once that field gains or loses focus.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        View root = getRoot();

        api = root.findViewById(R.id.api);
        api.setHint("https://api.service.example/");
        // hasFocus is not checked, so any focus change on this field makes the keyboard show.
        api.setOnFocusChangeListener((v, hasFocus) -> {
            if(v.getId() == api.getId()) {
                Window w = getWindow();
                if(w != null) {
                    w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        // Prefilled with the URL currently in use, so pressing ok without edits saves the same
        // value.
        ViewHelper.set(api, APIClient.getAbsoluteUrl());

        chat = root.findViewById(R.id.chat);
        chat.setHint("https://chat.service.example/");
        chat.setOnFocusChangeListener((v, hasFocus) -> {
            if(v.getId() == chat.getId()) {
                Window w = getWindow();
                if(w != null) {
                    w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        ViewHelper.set(chat, AppicChatServiceGenerator.getAbsoluteUrl());

        maps = root.findViewById(R.id.maps);
        maps.setHint("https://maps.service.example/");
        maps.setOnFocusChangeListener((v, hasFocus) -> {
            if(v.getId() == maps.getId()) {
                Window w = getWindow();
                if(w != null) {
                    w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        ViewHelper.set(maps, APIMapsClient.getAbsoluteUrl());

        progress = root.findViewById(R.id.progress);

        recycler = root.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        recycler.setAdapter(adapter);
        // Progress serves as the empty view, so it stays visible until the first adapter update
        // adds rows.
        recycler.setEmptyView(progress);
        ViewHelper.disableItemChangeAnimations(recycler, false);

        // The requests button is hidden here, but its click listener is still registered below.
        ViewHelper.setVisible(requests = root.findViewById(R.id.requests_button), false);

        captcha = root.findViewById(R.id.captcha);
        captcha.setChecked(CaptchaHelper.isBypass(activity));
        // The checked state reflects the stored bypass, while the switch itself appears only when
        // CaptchaHelper.hasBypass() is true.
        ViewHelper.setVisible(captcha, CaptchaHelper.hasBypass());

        ViewHelper.setClickListener(this, requests, captcha);

        // Runs on every onCreate; the result arrives later on the callback.
        attemptLoadServers();
    }

    private void attemptLoadServers() {
        StagingsGenerator.createService(StagingsClient.class)
                .getServers()
                .enqueue(new Callback<ServersResponse>() {
                    @Override
                    public void onResponse(Call<ServersResponse> call, Response<ServersResponse> response) {
                        // On a non-2xx response the adapter is left untouched, so the recycler
                        // stays empty and the progress view keeps showing.
                        if(!response.isSuccessful()) {
                            showUnknownApiError();
                            return;
                        }
                        // A null body is turned into an empty list by update(), so the fixed
                        // production row still appears.
                        adapter.update(response.body());
                        recycler.invalidate();
                    }

                    @Override
                    public void onFailure(Call call, Throwable t) {
                        showUnknownApiError();
                    }
                });
    }

    private void showUnknownApiError() {
        // Only guards the toast; the activity comes from the constructor.
        if(activity == null) {
            return;
        }
        Toast.makeText(activity, R.string.error_api_unknown, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.ok_button:
                if(activity == null) {
                    return;
                }

                String apiUrl = appendBackslash(api.getText().toString());
                String chatUrl = appendBackslash(chat.getText().toString());
                String mapsUrl = appendBackslash(maps.getText().toString());

                // Logout runs while the old URLs are still set; the new ones are stored only
                // afterwards.
                LoginActivity.logout(activity);
                APIClient.setAbsoluteUrl(apiUrl);
                AppicChatServiceGenerator.setAbsoluteUrl(chatUrl);
                APIMapsClient.setAbsoluteUrl(mapsUrl);

                CaptchaHelper.setBypass(activity, captcha.isChecked());

                // The process ends here, so the break and the super.onClick call below are never
                // reached for ok.
                System.exit(0);

                break;

            case R.id.requests_button:
                RequestsActivity.startActivity(activity);
                break;

            case R.id.item:
                // Row views carry their adapter position as a tag (set in onBindViewHolder), from
                // which the server is resolved; a null result returns without reaching
                // super.onClick.
                ServersResponse.Server server = adapter.getItem(v);
                if(server == null) {
                    return;
                }

                // Each URL is normalised as it is copied, so saving later adds no second "/".
                api.setText(appendBackslash(server.backend_url));
                chat.setText(appendBackslash(server.chat_url));
                maps.setText(appendBackslash(server.event_maps_url));

                break;

        }

        // Ids not handled above, such as cancel, reach the base dialog here.
        super.onClick(v);
    }

    /**
     * Null or empty input is returned as is; otherwise "/" is appended when missing and the result
     * is trimmed.
     */
    private String appendBackslash(String s) {
        if(TextUtils.isEmpty(s)) {
            return s;
        }
        if(!s.endsWith("/")) {
            s = s + "/";
        }
        return s.trim();
    }

    public static boolean show(Activity activity) {
        return false;
    }

    /**
     * List adapter for server rows; each row shows only the server name and forwards taps to the
     * dialog.
     */
    private static class SourceServerAdapter extends BaseRecyclerAdapter<ServersResponse.Server> {

        private final LayoutInflater inflater;
        private final View.OnClickListener listener;

        public SourceServerAdapter(Activity activity, View.OnClickListener listener) {
            super(activity);
            this.inflater = LayoutInflater.from(activity);
            this.listener = listener;
        }

        @Override
        public int getItemViewType(int position) {
            // Non-null items use the server row type; other positions fall back to the base
            // adapter's type and holder creation.
            if(getItem(position) != null) {
                return ServerViewHolder.TYPE;
            }
            return super.getItemViewType(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            if(type != ServerViewHolder.TYPE) {
                return super.onCreateViewHolder(parent, type);
            }
            View view = this.inflater.inflate(R.layout.list_view_row_server, parent, false);
            // Every inflated row gets the dialog as its click listener, which is how a server tap
            // reaches SourceDialog.onClick.
            ViewHelper.setClickListener(view, listener);
            return new ServerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if(holder instanceof ServerViewHolder) {

                ServerViewHolder h = (ServerViewHolder) holder;

                ServersResponse.Server server = getItem(position);

                // Position is stored as the tag so a click can be mapped back to its server.
                h.itemView.setTag(position);

                ViewHelper.setOrHide(h.mText, server.name);
                FontHelper.setTypefaceMedium(h.mText);
            }

        }

        /**
         * Replaces the contents with the given servers, prefixed by a fixed production entry. For
         * example, three fetched servers produce four rows, with "example-production" first. The
         * entry is inserted into the passed list itself, so that list must be modifiable.
         */
        public void update(List<ServersResponse.Server> items) {
            if(items == null) {
                items = new ArrayList<>();
            }

            clear();
            // Notifies once after clearing so the old rows disappear before the new set is added.
            notifyDataSetChanged();

            ServersResponse.Server serverAdd = new ServersResponse.Server();
            serverAdd.backend_url = "https://api.service.example/";
            serverAdd.chat_url = "https://chat.service.example/";
            serverAdd.event_maps_url = "https://maps.service.example/";
            serverAdd.name = "example-production";

            items.add(0, serverAdd);

            addAll(items);
            notifyDataSetChanged();
        }

    }

    public static class ServerViewHolder extends RecyclerView.ViewHolder {

        /**
         * Distinguishes server rows from any view types the base adapter produces.
         */
        public static final int TYPE = 1;

        private final TextView mText;

        public ServerViewHolder(View view) {
            super(view);
            // The label uses R.id.item, the same id onClick switches on for server taps.
            this.mText = view.findViewById(R.id.item);
        }

    }

}
