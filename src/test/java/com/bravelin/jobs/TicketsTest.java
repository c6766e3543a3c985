/*
 * Robolectric tests of the prize wallet: listing and archiving tickets, personalising and opening
 * one, claiming a bar deal inside and outside its hours, and adding a ticket by typed or scanned
 * code. Each test signs in a new account, copies a data-file wallet item into it with
 * WalletSupport.give, starts the wallet screen and drives it through clicks on list rows and
 * option dialogs. Outcomes are read on screen and from the returned JsonObject, which is the live
 * store record the server updates, so tests wait on its fields. addTicket and codeField serve the
 * add-a-ticket tests.
 */
package com.bravelin.jobs;

import android.app.Activity;
import android.widget.ImageView;

import com.bravelin.Phone;
import com.bravelin.R;
import com.bravelin.view.activity.PrizeBarDealActivity;
import com.bravelin.view.activity.PrizeTicketActivity;
import com.bravelin.view.activity.PrizesActivity;
import com.bravelin.view.activity.TicketAddActivity;
import com.bravelin.view.dialog.info.TicketAddExpiredCodeInfoDialog;
import com.bravelin.view.dialog.info.TicketAddSuccessInfoDialog;
import android.widget.EditText;
import com.bravelin.view.dialog.wingame.PrizeClaimOutsideTimeFrameDialog;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.TimeZone;

import stubserver.Store;

import static com.bravelin.jobs.WalletSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Tickets and prizes wallet. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.Host.class)
public class TicketsTest {
	/** The wallet lists the user's tickets from the server; archiving one is recorded. */
	@Test
	public void walletListsTicketsAndArchivesOne() throws Exception {
		Store.User u = signIn("Wally");
		// ticket is the live store record, so fields the server sets later, such as is_archived,
		// can be polled on it.
		JsonObject ticket = give(u, 9002);
		Phone phone = new Phone();
		Activity screen = start(phone, PrizesActivity.class);
		assertEquals(PrizesActivity.class, screen.getClass());
		assertTrue(waitForText(phone, "Regular entrance"));

		// The row's more button opens an option dialog; after settling, option_8 on that dialog
		// archives the ticket.
		inRow(screen, "Regular entrance", R.id.more).performClick();
		phone.settle(500);
		dialog().findViewById(R.id.option_8).performClick();
		// The test waits on the server record rather than the screen, which proves the archive
		// reached the server.
		assertTrue(waitFor(phone, () -> ticket.get("is_archived").getAsBoolean()));
		// the refreshed list shows upcoming tickets only
		assertTrue(waitFor(phone, () -> !Phone.texts(screen).contains("Regular entrance")));
	}

	/** A ticket that needs its holder's name is personalised for the user first, then opens on its own screen, which shows its QR code from the server. */
	@Test
	public void ticketIsPersonalisedAndOpens() throws Exception {
		JsonObject ticket = give(signIn("Tina"), 9002);
		Phone phone = new Phone();
		Activity wallet = start(phone, PrizesActivity.class);
		assertTrue(waitForText(phone, "Regular entrance"));
		// Tapping the row opens an option dialog; option_1 leads through personalising to the
		// ticket screen.
		inRow(wallet, "Regular entrance", R.id.item).performClick();
		phone.settle(300);
		dialog().findViewById(R.id.option_1).performClick();
		assertTrue(waitFor(phone, () -> phone.top() instanceof PrizeTicketActivity));
		// The server stored the account's own name as holder, with the last name set by
		// WalletSupport.signIn.
		assertEquals("user", ticket.get("owner_status").getAsString());
		assertEquals("Tina Tester", ticket.get("owner_name").getAsString());
		// the ticket screen names its holder
		assertTrue(waitForText(phone, "Tina Tester"));
		Activity screen = phone.top();
		screen.findViewById(R.id.download_button).performClick();
		// The download is confirmed by the server stamping downloaded_at on the record.
		assertTrue(waitFor(phone, () -> ticket.has("downloaded_at")));
		ImageView barcode = screen.findViewById(R.id.barcode);
		// The barcode counts only once it is shown and holds a drawable, so the wait covers
		// loading the code image.
		assertTrue(waitFor(phone, () -> barcode.isShown() && barcode.getDrawable() != null));
	}

	/** A bar deal is claimed from its screen; the server records the claim and the screen counts down. */
	@Test
	public void barDealIsClaimed() throws Exception {
		JsonObject deal = give(signIn("Bart"), 9001);
		// Removing claiming_hours from the copy leaves the deal with no hour window, so time of
		// day cannot refuse the claim.
		deal.remove("claiming_hours");
		Phone phone = new Phone();
		Activity wallet = start(phone, PrizesActivity.class);
		assertTrue(waitForText(phone, "Two drinks for one"));
		inRow(wallet, "Two drinks for one", R.id.item).performClick();
		assertTrue(waitFor(phone, () -> phone.top() instanceof PrizeBarDealActivity));
		Activity screen = phone.top();
		screen.findViewById(R.id.redeem_button).performClick();
		assertTrue(waitFor(phone, () -> deal.has("claimed_at")));
		assertTrue(waitFor(phone, () -> screen.findViewById(R.id.countdown_container).isShown()));
	}

	/** Outside its claiming hours a bar deal is not claimed; the screen says when it can be. */
	@Test
	public void barDealOutsideItsHoursIsRefused() throws Exception {
		JsonObject deal = give(signIn("Bert"), 9001);
		// The day two days ahead in UTC is named in lowercase English; for example, a Monday run
		// gives "wednesday". That name keys the only window.
		Calendar later = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		later.add(Calendar.DATE, 2);
		String day = later.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, java.util.Locale.US).toLowerCase();
		JsonObject hours = new JsonObject();
		JsonObject open = new JsonObject();
		open.addProperty("open", "10:00");
		open.addProperty("close", "11:00");
		// Only that day gets a 10:00 to 11:00 window, so today has no open hours whatever the time
		// of the run.
		hours.add(day, open);
		deal.add("claiming_hours", hours);
		Phone phone = new Phone();
		Activity wallet = start(phone, PrizesActivity.class);
		assertTrue(waitForText(phone, "Two drinks for one"));
		inRow(wallet, "Two drinks for one", R.id.item).performClick();
		assertTrue(waitFor(phone, () -> phone.top() instanceof PrizeBarDealActivity));
		phone.top().findViewById(R.id.redeem_button).performClick();
		// ShadowDialog.getLatestDialog returns the most recently created dialog, so this holds
		// once the refusal dialog appears.
		assertTrue(waitFor(phone, () -> ShadowDialog.getLatestDialog() instanceof PrizeClaimOutsideTimeFrameDialog));
		// After the dialog, the server record must still lack a claim.
		assertFalse(deal.has("claimed_at"));
	}

	/** Opens the add-a-ticket screen from the wallet's "+" with the dialog's option. */
	static TicketAddActivity addTicket(Phone phone, Activity wallet, int option) throws Exception {
		// The empty-wallet add button is used because these accounts hold no tickets; it must be
		// shown before the click.
		assertTrue(waitFor(phone, () -> wallet.findViewById(R.id.action_add_empty).isShown()));
		wallet.findViewById(R.id.action_add_empty).performClick();
		phone.settle(300);
		// option picks how to add: in the tests below, option_2 leads to the typed-code page and
		// option_1 to the scan page.
		dialog().findViewById(option).performClick();
		assertTrue(waitFor(phone, () -> phone.top() instanceof TicketAddActivity));
		return (TicketAddActivity) phone.top();
	}

	/** The EditText of the add screen's page in view. */
	static EditText codeField(Activity screen) {
		androidx.viewpager.widget.ViewPager pager = screen.findViewById(R.id.pager);
		// The pager keeps neighbouring pages as children too, so only the shown EditText with id
		// text is the page in view; null if none is shown.
		for (int i = 0; i < pager.getChildCount(); i++) {
			EditText t = pager.getChildAt(i).findViewById(R.id.text);
			if (t != null && t.isShown()) return t;
		}
		return null;
	}

	/** A typed sharing code adds its ticket to the wallet. */
	@Test
	public void ticketAddedBySharingCode() throws Exception {
		Store.User u = signIn("Cody");
		Phone phone = new Phone();
		Activity wallet = start(phone, PrizesActivity.class);
		TicketAddActivity add = addTicket(phone, wallet, R.id.option_2);
		codeField(add).setText("HARBOUR-2031-B");
		add.findViewById(R.id.next).performClick();
		// The add screen finishing marks success; the store then holds exactly one wallet item for
		// the account.
		assertTrue(waitFor(phone, add::isFinishing));
		assertEquals(1, wallet(u).size());
		assertEquals("Early bird", wallet(u).get(0).get("title").getAsString());
		assertTrue(waitFor(phone, () -> ShadowDialog.getLatestDialog() instanceof TicketAddSuccessInfoDialog));
	}

	/** An expired sharing code adds nothing; the screen says so and stays for another try. */
	@Test
	public void expiredSharingCodeIsRefused() throws Exception {
		Store.User u = signIn("Olga");
		Phone phone = new Phone();
		Activity wallet = start(phone, PrizesActivity.class);
		TicketAddActivity add = addTicket(phone, wallet, R.id.option_2);
		codeField(add).setText("OLD-CODE-2020");
		add.findViewById(R.id.next).performClick();
		assertTrue(waitFor(phone, () -> ShadowDialog.getLatestDialog() instanceof TicketAddExpiredCodeInfoDialog));
		// Unlike on success, the screen stays open and the store holds no wallet item for the
		// account.
		assertFalse(add.isFinishing());
		assertTrue(wallet(u).isEmpty());
	}

	/**
	 * Scan: the scan button starts the camera scanner (a device service, not run here); the code it
	 * hands back is kept and the screen moves on to picking the ticket's event.
	 */
	@Test
	public void scannedCodeMovesOnToTheEvent() throws Exception {
		signIn("Scott");
		Phone phone = new Phone();
		Activity wallet = start(phone, PrizesActivity.class);
		TicketAddActivity add = addTicket(phone, wallet, R.id.option_1);
		androidx.viewpager.widget.ViewPager pager = add.findViewById(R.id.pager);
		assertEquals(0, pager.getCurrentItem());
		add.findViewById(R.id.upload_button).performClick();
		// The scan button starts an activity by intent action; settling returns it as the top
		// screen, whose action is checked instead of running a camera.
		Activity scanner = phone.settle(500);
		assertEquals("com.google.zxing.client.android.SCAN", scanner.getIntent().getAction());
		// what the scanner hands back after reading a QR code
		scanner.setResult(Activity.RESULT_OK, new android.content.Intent().putExtra("SCAN_RESULT", "QR-777-0001").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
		scanner.finish();
		// The pager moving from page 0 to page 1 shows that the code was kept and the event step
		// reached.
		assertTrue(waitFor(phone, () -> pager.getCurrentItem() == 1));
	}
}
