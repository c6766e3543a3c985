package com.bravelin.jobs;

import android.app.Activity;

import com.bravelin.Phone;
import com.bravelin.R;
import com.bravelin.view.activity.PrizesActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.Store;

import static com.bravelin.jobs.WalletSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** H. Tickets and prizes wallet: J35-J37. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.Host.class)
public class TicketsTest {
	/** J35: the wallet lists the user's tickets from the server; archiving one is recorded. */
	@Test
	public void walletListsTicketsAndArchivesOne() throws Exception {
		Store.User u = signIn("Wally");
		JsonObject ticket = give(u, 9002);
		Phone phone = new Phone();
		Activity screen = start(phone, PrizesActivity.class);
		assertEquals(PrizesActivity.class, screen.getClass());
		assertTrue(waitForText(phone, "Regular entrance"));

		inRow(screen, "Regular entrance", R.id.more).performClick();
		phone.settle(500);
		dialog().findViewById(R.id.option_8).performClick();
		assertTrue(waitFor(phone, () -> ticket.get("is_archived").getAsBoolean()));
		// the refreshed list shows upcoming tickets only
		assertTrue(waitFor(phone, () -> !Phone.texts(screen).contains("Regular entrance")));
	}
}
