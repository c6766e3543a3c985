/*
 * Robolectric tests of the referral-code screen and the points history, each run against the stub
 * server as a fresh account from WalletSupport.signIn. A test seeds or reads that account's
 * server-side JSON (u.data) directly, drives the screen with view clicks, then uses waitFor until
 * the asynchronous server answer shows on screen. It finally checks the record the server call
 * wrote, so both the screen and the store have to agree.
 */
package com.bravelin.jobs;

import android.app.Activity;
import android.widget.EditText;

import com.bravelin.Phone;
import com.bravelin.R;
import com.bravelin.view.activity.shop.PromoCodeActivity;
import com.bravelin.view.activity.shop.TransactionsActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.Store;

import static com.bravelin.jobs.WalletSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Shop, loyalty, referral. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.Host.class)
public class ShopTest {
	/** Enters code on the referral screen; returns the screen. */
	static Activity enterPromoCode(Phone phone, String code) throws Exception {
		Activity screen = start(phone, PromoCodeActivity.getStartIntent(org.robolectric.RuntimeEnvironment.getApplication(), null));
		// The apply button is tapped only after it is shown; waitFor gives up after 30 s and the
		// assertion then fails the test.
		assertTrue(waitFor(phone, () -> screen.findViewById(R.id.apply_button).isShown()));
		((EditText) screen.findViewById(R.id.promo)).setText(code);
		// The click returns at once without waiting for the server, so each test waits for its own
		// success or error image.
		screen.findViewById(R.id.apply_button).performClick();
		return screen;
	}

	/** A friend's referral code is accepted; the server credits it to the user. */
	@Test
	public void friendsReferralCodeIsAccepted() throws Exception {
		Store.User u = signIn("Rita");
		Phone phone = new Phone();
		Activity screen = enterPromoCode(phone, "ANNA1");
		assertTrue(waitFor(phone, () -> screen.findViewById(R.id.image_success).isShown()));
		// The server records the accepted code on the account's data object, which the test reads
		// straight from the store.
		assertEquals("ANNA1", u.data.get("referral_code_used").getAsString());
	}

	/** The user's own code is refused; nothing is credited. */
	@Test
	public void ownReferralCodeIsRefused() throws Exception {
		Store.User u = signIn("Owen");
		Phone phone = new Phone();
		// The code joins a fixed prefix with the account's id, which the test treats as the user's
		// own code; the refusal is confirmed by the error image, the absent field and the
		// referral_status value.
		Activity screen = enterPromoCode(phone, "OWEN" + u.id);
		assertTrue(waitFor(phone, () -> screen.findViewById(R.id.image_error).isShown()));
		assertFalse(u.data.has("referral_code_used"));
		assertEquals("user_used_her_own_referral_code", u.data.get("referral_status").getAsString());
	}

	/** The points history lists the server's point lines and the balance. */
	@Test
	public void pointsHistoryListsTheServersLines() throws Exception {
		Store.User u = signIn("Pia");
		JsonObject line = new JsonObject();
		line.addProperty("id", 1);
		line.addProperty("created_at", "2030-06-01T12:00:00+00:00");
		line.addProperty("description", "Festival bonus");
		line.addProperty("amount", 40);
		line.addProperty("status", "completed");
		JsonArray lines = new JsonArray();
		lines.add(line);
		// The lines are stored on the account before the screen starts, so the screen's first
		// fetch already returns them.
		u.data.add("loyalty_transactions", lines);
		Phone phone = new Phone();
		Activity screen = start(phone, TransactionsActivity.class);
		assertTrue(waitForText(phone, "Festival bonus"));
		// The single 40-point line is the only loyalty data seeded, so the balance shown must read
		// 40.
		assertEquals("40", ((android.widget.TextView) screen.findViewById(R.id.balance_remaining)).getText().toString());
	}
}
