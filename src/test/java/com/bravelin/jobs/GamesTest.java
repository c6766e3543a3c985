/*
 * Plays the app's win games end to end on a Robolectric phone against the stub server: v2 card
 * games from their information screen, v1 slot machines started as the event banner starts them,
 * members-only games that take a code, and invitation codes shared by winners. Each test adds its
 * own game to the store, copied from a sample with prizes and fields replaced, so tests never
 * share a game or session. Helpers drive the screens in order (open, deal, pick, confirm; or
 * start, spin, stop) and return the next screen; session, slotSession and link then read what the
 * server recorded. WalletSupport supplies sign-in, polling, dialogs and wallet reads.
 */
package com.bravelin.jobs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bravelin.Phone;
import com.bravelin.R;
import com.bravelin.view.activity.PrizesActivity;
import com.bravelin.view.activity.wingame.WinGameExclusiveCodeActivity;
import com.bravelin.view.activity.wingame.WinGameExclusiveCodeCanNotPlayActivity;
import com.bravelin.view.activity.wingame.WinGameExclusiveSlotMachineActivity;
import com.bravelin.view.activity.wingame.WinGameExpiredActivity;
import com.bravelin.view.activity.wingame.WinGameLostTimerActivity;
import com.bravelin.view.activity.wingame.WinGamePromoActivity;
import com.bravelin.view.activity.wingame.WinGamePromoOwnActivity;
import com.bravelin.view.activity.wingame.WinGameSlotMachineActivity;
import com.bravelin.view.activity.wingame.WinGameSoonTimerActivity;
import com.bravelin.view.activity.wingame.WinGameWinClaimActivity;
import com.bravelin.view.activity.wingame.WinGameWinClaimPassActivity;
import com.bravelin.view.activity.wingame.WinGameWinInviteInfoActivity;
import com.bravelin.view.activity.wingamev2.BaseWinGameV2Activity;
import com.bravelin.view.activity.wingamev2.WinGameV2CardsActivity;
import com.bravelin.view.activity.wingamev2.WinGameV2EndActivity;
import com.bravelin.view.activity.wingamev2.WinGameV2InfoActivity;
import com.bravelin.view.activity.wingamev2.WinGameV2WonClaimActivity;
import com.bravelin.view.activity.wingamev2.WinGameV2WonShareActivity;
import com.bravelin.view.dialog.GameUnderAgeDialog;
import com.bravelin.view.dialog.InviteDialog;
import com.bravelin.view.dialog.PrizeDeclinedDialog;
import com.bravelin.view.fragment.wingame.BaseWinGameFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.Servers;
import stubserver.Store;

import static com.bravelin.jobs.WalletSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Win games: v2 cards, v1 slot machine, invitation codes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.Host.class)
public class GamesTest {
	/**
	 * A prize of chance 1 is always drawn; stock 5 covers several plays, and tickets 2 puts two
	 * tickets in the wallet, one of them spare to share.
	 */
	static final String TICKETS = "{\"prize_key\":\"duo\",\"prize_type\":\"free_ticket\",\"prize_title\":\"2 tickets for the Harbour\","
			+ "\"prize_title_short\":\"2 tickets\",\"prize_order\":1,\"chance\":1,\"stock\":5,\"tickets\":2}";

	/**
	 * One wallet item with two invites; after one friend redeems the code, invites_left goes from
	 * 2 to 1.
	 */
	static final String GUEST = "{\"prize_key\":\"guest\",\"prize_type\":\"guest_list\",\"prize_title\":\"Guest list +2\",\"prize_order\":1,"
			+ "\"chance\":1,\"stock\":10,\"tickets\":1,\"invites\":2}";

	/**
	 * A new card game as the data file's, with these prizes (a prize of chance 1 is always drawn; none
	 * means lost). Its deck image is one the phone has: the deal starts once the deck is laid out.
	 */
	static JsonObject cardsGame(String prizes, String... fields) {
		Store store = Servers.store();
		synchronized (store) {
			// A deep copy, so the sample game stays unchanged, with a random uuid so every call
			// adds a separate game.
			JsonObject g = store.find("win_games", "9a000000-0001-4000-8000-000000000001").deepCopy();
			g.addProperty("uuid", java.util.UUID.randomUUID().toString());
			g.add("prizes", JsonParser.parseString("[" + prizes + "]"));
			// Set to 0 so a lost game is not offered another go.
			g.addProperty("play_again_chance", 0);
			// A drawable packaged with the app, which loads without network, so the deck is laid
			// out and the deal starts.
			g.addProperty("card_image", "android.resource://com.bravelin/drawable/ic_wallet_ticket_20dp");
			// fields come in name and value pairs, the value as JSON text: ("claim_minutes", "0")
			// sets the number 0; an odd count throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < fields.length; i += 2) g.add(fields[i], JsonParser.parseString(fields[i + 1]));
			store.list("win_games").add(g);
			return g;
		}
	}

	/** Opens the game's information screen as the event's game banner does. */
	static Activity openGame(Phone phone, JsonObject game) {
		// The same intent the banner builds, keyed by the game's uuid, so the screen asks the
		// server for this copy.
		Intent intent = BaseWinGameV2Activity.getStartIntent(RuntimeEnvironment.getApplication(), WinGameV2InfoActivity.class, game.get("uuid").getAsString());
		return start(phone, intent);
	}

	/** From the information screen: Next, the cards are dealt, one is picked and confirmed; returns the result screen. */
	static Activity play(Phone phone, JsonObject game) throws Exception {
		Activity info = openGame(phone, game);
		// The button shows only after the game has loaded; a tap before would do nothing.
		assertTrue(waitFor(phone, () -> info.findViewById(R.id.action_button).isShown()));
		info.findViewById(R.id.action_button).performClick();
		assertTrue(waitFor(phone, () -> phone.top() instanceof WinGameV2CardsActivity));
		Activity cards = phone.top();
		// The pick title shows only once the cards are dealt, so picking earlier would hit undealt
		// cards.
		assertTrue(waitFor(phone, () -> cards.findViewById(R.id.title_pick).isShown()));
		cards.findViewById(R.id.pick_container).findViewById(R.id.card_4).performClick();
		View confirm = cards.findViewById(R.id.confirm_container);
		// Picking a card shows the confirm bar at once, without waiting.
		assertTrue(confirm.isShown());
		confirm.findViewById(R.id.action_button).performClick();
		// Confirming makes the cards screen finish; settling then lets the result screen come up,
		// which is returned.
		assertTrue(waitFor(phone, cards::isFinishing));
		return phone.settle(500);
	}

	/** The user's latest session of game on the server. */
	static JsonObject session(Store.User u, JsonObject game) {
		Store store = Servers.store();
		synchronized (store) {
			// Every session of the user, then only those of this game's uuid; the last one in
			// store order is returned.
			List<JsonObject> all = store.where("game_sessions", "user_id", String.valueOf(u.id));
			all.removeIf(s -> !game.get("uuid").getAsString().equals(s.get("game_uuid").getAsString()));
			// With no session for the game, the list is empty and get(-1) throws
			// IndexOutOfBoundsException.
			return all.get(all.size() - 1);
		}
	}

	/** The drawn prize is claimed; both tickets land in the wallet, the spare one is shared, then the prizes are sent. */
	@Test
	public void wonTicketsAreClaimedSharedAndSent() throws Exception {
		Store.User u = signIn("Gina");
		JsonObject game = cardsGame(TICKETS);
		Phone phone = new Phone();
		Activity claim = play(phone, game);
		assertEquals(WinGameV2WonClaimActivity.class, claim.getClass());
		assertTrue(Phone.texts(claim).contains("2 tickets"));

		claim.findViewById(R.id.claim_button).performClick();
		assertTrue(waitFor(phone, () -> phone.top() instanceof WinGameV2WonShareActivity));
		// Claiming put both tickets of the prize in the wallet and moved the session to its
		// accepted screen.
		assertEquals(2, wallet(u).size());
		assertEquals("wingame_status_won_accepted", session(u, game).get("current_screen").getAsString());

		// the ticket awaiting a friend is shared through a link
		Activity share = phone.top();
		// The session's second ticket is the spare one the share screen offers to a friend.
		int spare = session(u, game).getAsJsonArray("tickets").get(1).getAsJsonObject().get("id").getAsInt();
		// ticketRow matches the row's Integer tag to the ticket id and needs the row shown.
		assertTrue(waitFor(phone, () -> ticketRow(share, spare) != null));
		ticketRow(share, spare).performClick();
		phone.settle(300);
		// The tap opens the invite sheet; its share button makes a ticket_transfer link for the
		// spare ticket's id.
		assertTrue(ShadowDialog.getLatestDialog() instanceof InviteDialog);
		dialog().findViewById(R.id.share_link_button).performClick();
		assertTrue(waitFor(phone, () -> link("ticket_transfer", String.valueOf(spare)) != null));

		// the user keeps one ticket and sends the prizes
		ShadowDialog.getLatestDialog().dismiss();
		// One step down keeps a single ticket for the user before the prizes are sent.
		share.findViewById(R.id.decrement).performClick();
		share.findViewById(R.id.action_button).performClick();
		assertTrue(waitFor(phone, () -> phone.top() instanceof WinGameV2EndActivity));
		// Sending moves the session to its prizes-sent screen.
		assertEquals("wingame_status_won_prizes_send", session(u, game).get("current_screen").getAsString());
	}

	/** The user passes on the prize, saying why; the server records the reason and nothing lands in the wallet. */
	@Test
	public void prizeIsDeclined() throws Exception {
		Store.User u = signIn("Dana");
		JsonObject game = cardsGame(TICKETS);
		Phone phone = new Phone();
		Activity claim = play(phone, game);
		// Pass opens a confirmation; its ok opens the reasons dialog, whose option_2 is the reason
		// sent.
		claim.findViewById(R.id.pass_button).performClick();
		phone.settle(300);
		dialog().findViewById(R.id.ok_button).performClick();
		phone.settle(300);
		dialog().findViewById(R.id.option_2).performClick();
		assertTrue(waitFor(phone, () -> session(u, game).get("current_screen").getAsString().equals("wingame_status_declined")));
		// The server stores that option's reason as "5".
		assertEquals("5", session(u, game).get("decline_reason").getAsString());
		// The declined dialog opens once the server answered; its ok leads to the end screen.
		assertTrue(waitFor(phone, () -> ShadowDialog.getLatestDialog() instanceof PrizeDeclinedDialog));
		dialog().findViewById(R.id.ok_button).performClick();
		assertTrue(waitFor(phone, () -> phone.top() instanceof WinGameV2EndActivity));
		assertTrue(wallet(u).isEmpty());
	}

	/** A prize claimed after its claim time has run out is not given; the game ends as expired. */
	@Test
	public void lateClaimIsExpired() throws Exception {
		Store.User u = signIn("Lena");
		// A claim time of 0 minutes has already run out when claim is tapped.
		JsonObject game = cardsGame(TICKETS, "claim_minutes", "0");
		Phone phone = new Phone();
		Activity claim = play(phone, game);
		claim.findViewById(R.id.claim_button).performClick();
		assertTrue(waitFor(phone, () -> phone.top() instanceof WinGameV2EndActivity));
		// The session ends as expired, and no ticket lands in the wallet.
		assertEquals("wingame_status_expired", session(u, game).get("current_screen").getAsString());
		assertTrue(wallet(u).isEmpty());
	}

	/** A lost game ends on the game-over screen, where the user signs up for the newsletter. */
	@Test
	public void lostGameOffersNewsletter() throws Exception {
		Store.User u = signIn("Lou");
		// An empty prize string gives the game "[]", so nothing can be drawn and the game is lost.
		JsonObject game = cardsGame("");
		Phone phone = new Phone();
		Activity end = play(phone, game);
		assertEquals(WinGameV2EndActivity.class, end.getClass());
		assertEquals("wingame_status_lost_play_tomorrow", session(u, game).get("current_screen").getAsString());
		// The game-over button shows after the end screen has loaded; its tap signs up for the
		// game's newsletter.
		assertTrue(waitFor(phone, () -> end.findViewById(R.id.game_over_button).isShown()));
		end.findViewById(R.id.game_over_button).performClick();
		assertTrue(waitFor(phone, () -> u.marks("newsletter_games").contains(game.get("uuid").getAsString())));
	}

	/** A user under the game's minimum age is told so and gets no session to play. */
	@Test
	public void underAgeUserCannotPlay() throws Exception {
		Store.User u = signIn("Tim");
		// A minimum age of 60, above the signed-in user's age.
		JsonObject game = cardsGame(TICKETS, "min_age", "60");
		Phone phone = new Phone();
		Activity info = openGame(phone, game);
		// The under-age dialog opens on the information screen; dismissing it finishes that
		// screen.
		assertTrue(waitFor(phone, () -> ShadowDialog.getLatestDialog() instanceof GameUnderAgeDialog));
		ShadowDialog.getLatestDialog().dismiss();
		assertTrue(waitFor(phone, info::isFinishing));
		// The server still records a session, ending on its under-age screen.
		assertEquals("wingame_under_age", session(u, game).get("current_screen").getAsString());
	}

	/** A new slot-machine game as the data file's 501, with these prizes. */
	static JsonObject slotGame(String prizes, String... fields) {
		Store store = Servers.store();
		synchronized (store) {
			// The copy gets a fresh id from the store, since v1 games are started and stored by
			// their numeric id.
			JsonObject g = store.find("win_games", "501").deepCopy();
			g.addProperty("id", store.nextId());
			g.add("prizes", JsonParser.parseString("[" + prizes + "]"));
			g.addProperty("play_again_chance", 0);
			for (int i = 0; i < fields.length; i += 2) g.add(fields[i], JsonParser.parseString(fields[i + 1]));
			store.list("win_games").add(g);
			return g;
		}
	}

	/** Starts the v1 game as its event banner does (from any screen of the app); returns the screen the game's link opens. */
	static Activity startSlotGame(Phone phone, JsonObject game) throws Exception {
		// PrizesActivity is only the screen the game is started from.
		Activity from = start(phone, PrizesActivity.class);
		// Starts the game by its id, as the event banner does, with null for the call's last
		// argument.
		BaseWinGameFragment.performStartGame(from, game.get("id").getAsInt(), null);
		// The game opens another screen; until then the starting screen stays on top.
		assertTrue(waitFor(phone, () -> phone.top() != from));
		return phone.top();
	}

	/** Spins the slot machine (start, then stop); returns the screen of the result. */
	static Activity spin(Phone phone, JsonObject game) throws Exception {
		Activity slots = startSlotGame(phone, game);
		assertEquals(WinGameSlotMachineActivity.class, slots.getClass());
		// The start button shows once the machine has loaded; a tap before would do nothing.
		assertTrue(waitFor(phone, () -> slots.findViewById(R.id.start_button).isShown()));
		slots.findViewById(R.id.start_button).performClick();
		// The same button starts the spin, then after a second stops it.
		phone.settle(1000);
		slots.findViewById(R.id.start_button).performClick();
		// Stopping makes the machine's screen finish; the result screen is returned after
		// settling.
		assertTrue(waitFor(phone, slots::isFinishing));
		return phone.settle(500);
	}

	/** The user's session of the v1 game on the server. */
	static JsonObject slotSession(Store.User u, JsonObject game) {
		Store store = Servers.store();
		synchronized (store) {
			// The first session whose game_key is this game's id; null when the user never got
			// one.
			for (JsonObject s : store.where("game_sessions", "user_id", String.valueOf(u.id)))
				if (game.get("id").getAsString().equals(s.get("game_key").getAsString())) return s;
			return null;
		}
	}

	/** Three winning wheels; the prize is claimed into the wallet and the screen gives the code to invite friends with. */
	@Test
	public void slotMachineWinIsClaimedWithInviteCode() throws Exception {
		Store.User u = signIn("Sam");
		JsonObject game = slotGame(GUEST);
		Phone phone = new Phone();
		Activity claim = spin(phone, game);
		assertEquals(WinGameWinClaimActivity.class, claim.getClass());
		claim.findViewById(R.id.claim_button).performClick();
		assertTrue(waitFor(phone, () -> phone.top() instanceof WinGameWinInviteInfoActivity));
		// A single wallet item titled as the GUEST prize.
		assertEquals(1, wallet(u).size());
		assertEquals("Guest list +2", wallet(u).get(0).get("title").getAsString());
		// The code the server gave this session must be shown on the invite screen.
		String code = slotSession(u, game).get("invitation_code").getAsString();
		Activity invite = phone.top();
		assertTrue(waitForText(phone, code));
		// friends are invited through a shared link of the won game
		invite.findViewById(R.id.invite_button).performClick();
		assertTrue(waitFor(phone, () -> ShadowDialog.getLatestDialog() instanceof InviteDialog));
		dialog().findViewById(R.id.share_link_button).performClick();
		// Sharing makes a wingame_won link whose object_id is the game's id.
		assertTrue(waitFor(phone, () -> link("wingame_won", game.get("id").getAsString()) != null));
	}

	/** The winner lets somebody else win; nothing is given and the pass screen follows. */
	@Test
	public void slotMachinePrizeIsPassed() throws Exception {
		Store.User u = signIn("Pat");
		JsonObject game = slotGame(GUEST);
		Phone phone = new Phone();
		Activity claim = spin(phone, game);
		claim.findViewById(R.id.pass_button).performClick();
		phone.settle(300);
		dialog().findViewById(R.id.ok_button).performClick();
		// Passing moves the session to passed and gives no wallet item.
		assertTrue(waitFor(phone, () -> phone.top() instanceof WinGameWinClaimPassActivity));
		assertEquals("passed", slotSession(u, game).get("state").getAsString());
		assertTrue(wallet(u).isEmpty());
	}

	/** A lost spin shows when the user can play again; the game's end or start date decides its other screens. */
	@Test
	public void slotMachineLostThenExpiredAndSoon() throws Exception {
		Store.User u = signIn("Leo");
		JsonObject game = slotGame("");
		Phone phone = new Phone();
		assertEquals(WinGameLostTimerActivity.class, spin(phone, game).getClass());
		// A lost spin is recorded with the state lost.
		assertEquals("lost", slotSession(u, game).get("state").getAsString());

		// An end date in the past gives the expired screen and a start date in the future the soon
		// screen; neither game gets a session.
		JsonObject over = slotGame(GUEST, "end", "\"2021-01-01T00:00:00+00:00\"");
		assertEquals(WinGameExpiredActivity.class, startSlotGame(phone, over).getClass());
		JsonObject soon = slotGame(GUEST, "start", "\"2030-01-01T00:00:00+00:00\"");
		assertEquals(WinGameSoonTimerActivity.class, startSlotGame(phone, soon).getClass());
		assertTrue(slotSession(u, over) == null && slotSession(u, soon) == null);
	}

	/** A new members-only game as the data file's 502, whose one code is returned. */
	static JsonObject exclusiveGame() {
		// A slot game with is_exclusive true, plus one members' code made from the game's own id,
		// so no two copies share a code.
		JsonObject g = slotGame(GUEST, "is_exclusive", "true");
		g.add("exclusive_codes", JsonParser.parseString("[\"MEMBER-" + g.get("id").getAsString() + "\"]"));
		return g;
	}

	/** Types the code on the exclusive-code screen and sends it, once the screen shows its game (it ignores a tap before) and a second later (the button takes one tap a second). */
	static void enterCode(Phone phone, Activity screen, String code) throws InterruptedException {
		// Waits for the header to have text, since the screen ignores a tap before it shows its
		// game.
		assertTrue(waitFor(phone, () -> ((TextView) screen.findViewById(R.id.header_title)).length() > 0));
		// The claim button takes one tap a second, so each entry waits a second before tapping.
		phone.settle(1000);
		((EditText) screen.findViewById(R.id.code)).setText(code);
		screen.findViewById(R.id.claim_button).performClick();
	}

	/** A members-only game asks for a code; a wrong one costs a try, the member's code opens the slot machine. */
	@Test
	public void exclusiveGameOpensWithTheMembersCode() throws Exception {
		Store.User u = signIn("Mia");
		JsonObject game = exclusiveGame();
		Phone phone = new Phone();
		Activity screen = startSlotGame(phone, game);
		assertEquals(WinGameExclusiveCodeActivity.class, screen.getClass());
		// The claim button shows once the code screen has loaded.
		assertTrue(waitFor(phone, () -> screen.findViewById(R.id.claim_button).isShown()));
		enterCode(phone, screen, "GUESS-1234");
		// The wrong code is named in a toast; no session is made for it.
		assertTrue(waitFor(phone, () -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("GUESS-1234")));
		assertEquals(null, slotSession(u, game));

		// The members' code opens the members' slot machine and is stored on the new session.
		enterCode(phone, screen, "MEMBER-" + game.get("id").getAsString());
		assertTrue(waitFor(phone, () -> phone.top() instanceof WinGameExclusiveSlotMachineActivity));
		assertEquals("MEMBER-" + game.get("id").getAsString(), slotSession(u, game).get("exclusive_code").getAsString());
	}

	/** After five wrong codes the user cannot play the members-only game. */
	@Test
	public void exclusiveGameBlockedAfterFiveWrongCodes() throws Exception {
		Store.User u = signIn("Max");
		JsonObject game = exclusiveGame();
		Phone phone = new Phone();
		Activity screen = startSlotGame(phone, game);
		assertTrue(waitFor(phone, () -> screen.findViewById(R.id.claim_button).isShown()));
		// Four wrong codes, each named in its own toast; tried is a new variable each pass, so the
		// polled lambda can capture it.
		for (int i = 1; i <= 4; i++) {
			String tried = "GUESS-000" + i;
			enterCode(phone, screen, tried);
			// String.valueOf turns a missing toast into "null", so the poll keeps waiting instead
			// of throwing.
			assertTrue(waitFor(phone, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(tried)));
		}
		// The fifth wrong code moves to the cannot-play screen without a session.
		enterCode(phone, screen, "GUESS-0005");
		assertTrue(waitFor(phone, () -> phone.top() instanceof WinGameExclusiveCodeCanNotPlayActivity));
		assertEquals(null, slotSession(u, game));
	}

	/** Plays the slot game to a win and claims it as u (signed in); returns the code u can invite friends with. */
	static String claimedInviteCode(Phone phone, Store.User u, JsonObject game) throws Exception {
		// Spins to a win, claims it and waits for the invite screen, so the session has its code.
		spin(phone, game).findViewById(R.id.claim_button).performClick();
		assertTrue(waitFor(phone, () -> phone.top() instanceof WinGameWinInviteInfoActivity));
		return slotSession(u, game).get("invitation_code").getAsString();
	}

	/** Opens a game invitation link with code from a screen of the app, as its link handling does; returns that screen. */
	static Activity redeem(Phone phone, String code) {
		Activity from = start(phone, PrizesActivity.class);
		// Opens the promo screen with the code, as the invitation link does; the starting screen
		// is returned.
		WinGamePromoActivity.startActivity(from, code);
		return from;
	}

	/** A friend's invitation code gives the friend a share of the winner's prize. */
	@Test
	public void friendsInvitationCodeIsRedeemed() throws Exception {
		Store.User winner = signIn("Will");
		JsonObject game = slotGame(GUEST);
		Phone phone = new Phone();
		String code = claimedInviteCode(phone, winner, game);

		// A second sign-in, so the code is redeemed as the friend.
		Store.User friend = signIn("Fred");
		redeem(phone, code);
		assertTrue(waitFor(phone, () -> wallet(friend).size() == 1));
		assertEquals("Guest list +2", wallet(friend).get(0).get("title").getAsString());
		// The friend's redemption used one of the prize's two invites, leaving 1.
		assertEquals(1, slotSession(winner, game).get("invites_left").getAsInt());
		// the claim answers with the invitation's "sent" screen
		assertTrue(waitFor(phone, () -> phone.top() instanceof com.bravelin.view.activity.wingame.WinGameWinInviteSentActivity));
	}

	/** The winner's own code and an unknown code give nothing; the screens say why. */
	@Test
	public void ownOrUnknownInvitationCodeIsRefused() throws Exception {
		Store.User winner = signIn("Olly");
		JsonObject game = slotGame(GUEST);
		Phone phone = new Phone();
		String code = claimedInviteCode(phone, winner, game);
		redeem(phone, code);
		// The winner's own code opens the own-code screen and adds nothing to the wallet.
		assertTrue(waitFor(phone, () -> phone.top() instanceof WinGamePromoOwnActivity));
		assertEquals(1, wallet(winner).size());

		redeem(phone, "WGNOPE");
		// An unknown code stays on the promo screen with a toast counting the attempts left.
		assertTrue(waitFor(phone, () -> "Wrong code WGNOPE (4 attempts left)".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(phone.top() instanceof WinGamePromoActivity);
		assertEquals(1, wallet(winner).size());
		// Neither refused code used an invite: both of the prize's 2 are left.
		assertEquals(2, slotSession(winner, game).get("invites_left").getAsInt());
	}

	/** The visible row of the ticket on the share screen. */
	static View ticketRow(Activity screen, int ticketId) {
		ViewGroup rows = screen.findViewById(R.id.game_prizes_container);
		// A missing container gives null, as does a row hidden or tagged with another ticket id.
		for (int i = 0; rows != null && i < rows.getChildCount(); i++)
			if (Integer.valueOf(ticketId).equals(rows.getChildAt(i).getTag()) && rows.getChildAt(i).isShown()) return rows.getChildAt(i);
		return null;
	}

	/** The sharing link the server made for the object, or null. */
	static JsonObject link(String context, String objectId) {
		Store store = Servers.store();
		synchronized (store) {
			// The first link for the object id with this context, taken under the store's lock;
			// null when the server made none.
			for (JsonObject l : store.where("sharing_links", "object_id", objectId))
				if (context.equals(l.get("sharing_context").getAsString())) return l;
			return null;
		}
	}
}
