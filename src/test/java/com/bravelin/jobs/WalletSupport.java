/*
 * Helpers shared by the wallet, game and shop tests. They make a fresh account in the stub
 * server's store, sign it in through the app's own login request, copy data-file wallet items into
 * it, start screens, wait on conditions and find views by their text. Store changes happen inside
 * synchronized(store) blocks because the servers answer on other threads while tests edit the same
 * store. signIn must run before a screen starts, so the session and prizes repository already hold
 * the new account.
 */
package com.bravelin.jobs;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravelin.Phone;
import com.bravelin.api.PrizesActivityRepository;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.LoginV2Contract;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.session.Session;

import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Servers;
import stubserver.Store;

/** Shared setup of the wallet, game and shop tests: a fresh signed-in account. */
final class WalletSupport {
	/**
	 * Incremented by every signIn, so emails stay distinct within one run.
	 */
	static int count;

	/** A new account in the server's store, signed in through the app's own login call; its store user. */
	static Store.User signIn(String firstName) throws Exception {
		Store store = Servers.store();
		String email = firstName.toLowerCase() + (++count) + "." + System.nanoTime() + "@example.org";
		Store.User u;
		// The store is locked while the account and its profile are added, so a server thread
		// never sees half a profile.
		synchronized (store) {
			u = store.addUser(email, null, "secret9");
			u.info.addProperty("first_name", firstName);
			u.info.addProperty("last_name", "Tester");
			u.info.addProperty("birth_date", "1990-01-01");
			u.data.addProperty("onboarding_completed", true);
		}
		LoginV2Contract contract = new LoginV2Contract();
		contract.email = email;
		contract.password = "secret9";
		// execute runs the login request synchronously; its body is then handed to the session and
		// the prizes repository so both follow the new account, as after a real login.
		LoginResponse login = AppicServiceGenerator.createService(AppicClient.class, null).login(contract).execute().body();
		Session.instance().set(login);
		PrizesActivityRepository.instance().onSessionChanged(login, false);
		return u;
	}

	/** A prize in u's server-side wallet: a copy of the data file's wallet item id, with its own id. */
	static JsonObject give(Store.User u, int dataId) {
		Store store = Servers.store();
		synchronized (store) {
			// deepCopy leaves the data-file item unchanged, and the copy gets a new store id and
			// this account as owner. For example, give(u, 9001) twice yields two items with
			// different ids.
			JsonObject p = store.find("wallet", String.valueOf(dataId)).deepCopy();
			p.addProperty("id", store.nextId());
			p.addProperty("owner_id", u.id);
			store.list("wallet").add(p);
			return p;
		}
	}

	/** Starts the activity as the app's own helpers do, and returns the screen reached. */
	static Activity start(Phone phone, Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return phone.settle(3000);
	}

	static Activity start(Phone phone, Class<? extends Activity> type) {
		return start(phone, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/** Runs the phone until done holds (the servers answer in real time), at most 30 s; returns done's last value. */
	static boolean waitFor(Phone phone, java.util.function.BooleanSupplier done) throws InterruptedException {
		// phone.await gives up after 30000. On success, one more settle of 100 lets work started
		// by the change run before the caller goes on.
		if (!phone.await(30000, done)) return false;
		phone.settle(100);
		return true;
	}

	/** Runs the phone until the screen shows text. */
	static boolean waitForText(Phone phone, String text) throws InterruptedException {
		return waitFor(phone, () -> Phone.texts(phone.top()).contains(text));
	}

	/** The visible TextView under root whose text is text, else null. */
	static TextView text(View root, String text) {
		if (root == null || root.getVisibility() != View.VISIBLE) return null;
		// contentEquals compares the text exactly, with no trimming.
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView t = text(((ViewGroup) root).getChildAt(i), text);
				if (t != null) return t;
			}
		return null;
	}

	/** The view with id in the list row (an ancestor below the list) that shows text. */
	static View inRow(Activity screen, String text, int id) {
		View v = text(screen.getWindow().getDecorView(), text);
		while (v != null && v.findViewById(id) == null) v = v.getParent() instanceof View ? (View) v.getParent() : null;
		return v == null ? null : v.findViewById(id);
	}

	/** The user's wallet items in the server's store. */
	static java.util.List<JsonObject> wallet(Store.User u) {
		Store store = Servers.store();
		synchronized (store) {
			// owner_id is matched against the string form of the account id.
			return store.where("wallet", "owner_id", String.valueOf(u.id));
		}
	}

	/** The dialog on top, its window root. */
	static View dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Null when no dialog was made or the latest one no longer shows; otherwise its window
		// root, ready for findViewById.
		return d == null || !d.isShowing() ? null : d.getWindow().getDecorView();
	}

	private WalletSupport() {
	}
}
