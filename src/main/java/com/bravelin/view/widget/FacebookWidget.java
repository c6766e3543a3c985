/*
 * Runs a Facebook SDK read-permission login. The constructor registers the caller's callback with
 * the shared LoginManager through this object's CallbackManager, so the host must pass its
 * activity results to onActivityResult for the SDK to report the outcome. login(Object) first asks
 * the backend for the permission names asynchronously and uses a fixed fallback list when that
 * request fails. It then starts the login from an Activity or Fragment. public_profile is always
 * added to whatever set is requested.
 */
package com.bravelin.view.widget;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.bravelin.api.contracts.FacebookPermissionsResponse;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.tools.handler.DoneHandler;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class FacebookWidget {

	/**
	 * Holds the SDK's pending login state; results must be passed to this same instance or the
	 * callback never fires.
	 */
	private final CallbackManager callbackManager = CallbackManager.Factory.create();

	private final FacebookCallback<LoginResult> callback;

	public FacebookWidget(FacebookCallback<LoginResult> callback) {
		this.callback = callback;
		LoginManager.getInstance().registerCallback(callbackManager, callback);
	}
	
	/**
	 * Returns true when the SDK consumed the result, so the host can skip its own handling.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Duplicates collapse in the set, e.g. ["email","email"] gives {"public_profile","email"}; a
	 * null collection throws NullPointerException from addAll.
	 */
	public static Set<String> buildPermissions(Collection<String> permissions) {
		Set<String> result = new HashSet<>();
		result.add("public_profile");
		result.addAll(permissions);
		return result;
	}

	public void login(Object context) {
		FacebookPermissionsManager.fetch(new DoneHandler<FacebookPermissionsResponse>() {
			@Override
			public void onDone(FacebookPermissionsResponse response) {
				// The names the server sent are used as-is, with no merge with the fallback list.
				login(context, response.getPermissionNames());
			}
			@Override
			public void onFailure(Throwable t) {
				// Reached for network errors, non-success responses and empty bodies alike, since
				// fetch routes all of them to onFailure.
				login(context, getLoginPermissionsFallback());
			}
		});
	}

	/**
	 *
	 * @param context Activity or Fragment
	 */
	public void login(Object context, Collection<String> permissions) {
		Timber.d("Logging in with the following permissions: %s", TextUtils.join(", ", permissions));

		Set<String> permissionSet = buildPermissions(permissions);
		// Any other context type, including a platform android.app.Fragment, starts no login and
		// reports nothing.
		if (context instanceof Activity) {
			LoginManager.getInstance().logInWithReadPermissions((Activity) context, permissionSet);
		}
		else if (context instanceof Fragment) {
			LoginManager.getInstance().logInWithReadPermissions((Fragment) context, permissionSet);
		}
	}

	/**
	 * Lets callers replay a success to the same callback; the null check covers construction with
	 * a null callback.
	 */
	public void onSuccess(LoginResult loginResult) {
		if (callback != null) {
			callback.onSuccess(loginResult);
		}
	}

	/**
	 * Fixed-size list from Arrays.asList, used only when the permission fetch fails.
	 */
	private static List<String> getLoginPermissionsFallback() {
		return Arrays.asList("email", "user_birthday", "user_location", "user_gender", "user_likes", "user_friends");
	}
	
	public static class FacebookPermissionsManager {
		
		public static AppicClient createClient() {
			return AppicServiceGenerator.createServiceForBackground(AppicClient.class, null);
		}

		public static void fetch(final DoneHandler<FacebookPermissionsResponse> doneHandler) {
			Call<FacebookPermissionsResponse> call = createClient().facebookPermissionsGet(true, true);

			// enqueue is asynchronous, so fetch returns at once and doneHandler is called later
			// from Retrofit's callback.
			call.enqueue(new Callback<FacebookPermissionsResponse>() {
				@Override
				public void onResponse(Call<FacebookPermissionsResponse> call, Response<FacebookPermissionsResponse> response) {
					// Non-success HTTP status and a null body both call onFailure with a null
					// Throwable, so handlers must not rely on it.
					if (!response.isSuccessful()) {
						if (doneHandler != null) {
							doneHandler.onFailure(null);
						}
					}
					else {
						FacebookPermissionsResponse res = response.body();
						if (res == null) {
							if (doneHandler != null) {
								doneHandler.onFailure(null);
							}
						}
						else {
							if (doneHandler != null) {
								doneHandler.onDone(res);
							}
						}
					}
				}

				@Override
				public void onFailure(Call<FacebookPermissionsResponse> call, Throwable t) {
					// Transport or conversion errors pass their Throwable through.
					if (doneHandler != null) {
						doneHandler.onFailure(t);
					}
				}
			});
		}
	}
}
