package com.bravelin.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravelin.BaseApplication;
import com.bravelin.apichat.contracts.ChatBadgeResponse;
import com.bravelin.apichat.retrofit.AppicChatServiceGenerator;
import com.bravelin.bus.BusProvider;
import com.bravelin.session.Session;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatBadgeManager {

    private final static int[] _types = new int[] {
            1,
            2
    };

    private static final String KEY_BADGE = "com.bravelin.chat.badge";

    private final Context context;
    private final SharedPreferences prefs;

    private ChatBadgeManager() {
        this.context = BaseApplication.getAppContext();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static ChatBadgeManager THIS = null;

    public static ChatBadgeManager instance() {
        if (THIS == null) {
            THIS = new ChatBadgeManager();
        }

        return THIS;
    }

    public void fetch() {
        AppicChatServiceGenerator.createService(Session.instance().getToken())
                .badge(null, null, _types, null, false)
                .enqueue(new Callback<ChatBadgeResponse>() {
            @Override
            public void onResponse(Call<ChatBadgeResponse> call, Response<ChatBadgeResponse> response) {

                if (response == null) return;
                if (!response.isSuccessful()) return;

                ChatBadgeResponse badge = response.body();
                setCount(badge.hasUnread() ? 1 : 0);
            }

            @Override
            public void onFailure(Call<ChatBadgeResponse> call, Throwable t) {

            }
        });
    }


    public void setCount(int count) {
        prefs.edit().putInt(KEY_BADGE, count).apply();

        BusProvider.instance().post(new ChatBadgeResponse(count > 0));
    }

    public int getCount() {
        return prefs.getInt(KEY_BADGE, 0);
    }

    public void clear() {
        prefs.edit().remove(KEY_BADGE).commit();

        BusProvider.instance().post(new ChatBadgeResponse(false));
    }
}
