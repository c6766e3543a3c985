/*
 * Shop flow tests against the store's shop data. Static helpers do the shop steps: open and search
 * the product list, open a product, and tap plus or minus until the store's active carts hold the
 * count. Further helpers move the points slider with a synthetic touch and place an order through
 * the payment screen. Tests chain these with a new Phone and a user from WalletSupport.signIn.
 * They check shown prices and texts against the store's carts, discounts, orders and wallet.
 */
package com.bravelin.jobs;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.bravelin.Phone;
import com.bravelin.R;
import com.bravelin.api.contracts.search.SearchFilter;
import com.bravelin.view.activity.IntentStarterActivity;
import com.bravelin.view.activity.PrizesActivity;
import com.bravelin.view.activity.shopv2.PaymentActivity;
import com.bravelin.view.activity.shopv2.ProductActivity;
import com.bravelin.view.activity.shopv2.ProductsActivity;
import com.bravelin.view.activity.shopv2.ProductsOldActivity;
import com.bravelin.view.activity.shopv2.TransactionActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import stubserver.Servers;
import stubserver.Shop;
import stubserver.Store;

import static com.bravelin.jobs.WalletSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Shop: browse, product and cart, checkout, order details. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.Host.class)
public class ShopCheckoutTest {
	/** The shop's list, searched for query; returns the list once the result named shows. */
	static Activity search(Phone phone, String query, String shown) throws Exception {
		Activity list = start(phone, ProductsActivity.class);
		// The search field may not be shown at once, so typing waits for it. The return waits
		// until the expected result text is listed.
		assertTrue(waitFor(phone, () -> list.findViewById(R.id.search).isShown()));
		((EditText) list.findViewById(R.id.search)).setText(query);
		assertTrue(waitForText(phone, shown));
		return list;
	}

	/** Opens the product from the shop's search, as the user does; returns its page once loaded. */
	static Activity openProduct(Phone phone, String title) throws Exception {
		// The query is the title's first word, so the title Regular entrance searches for Regular.
		// The row holding the full title is then clicked.
		Activity list = search(phone, title.split(" ")[0], title);
		inRow(list, title, R.id.item).performClick();
		assertTrue(waitFor(phone, () -> phone.top() instanceof ProductActivity));
		Activity product = phone.top();
		// The product page counts as loaded once its increment control is shown.
		assertTrue(waitFor(phone, () -> product.findViewById(R.id.increment_container).isShown()));
		return product;
	}

	/** Taps + or - on the product page and waits until the server's cart holds count reservations. */
	static void reserve(Phone phone, Activity product, int id, Store.User u, int count) throws Exception {
		// The phone runs a second before each tap, so consecutive reservations are not tapped back
		// to back.
		phone.settle(1000);
		product.findViewById(id).performClick();
		// Waits first for the store's count, then for the same number on the page, so the screen
		// and the server agree.
		assertTrue(waitFor(phone, () -> reservations(u) == count));
		assertTrue(waitForText(phone, String.valueOf(count)));
	}

	/** The reservations in u's active carts. */
	static int reservations(Store.User u) {
		int n = 0;
		// Only carts with status active count, each adding the size of its reservations array. One
		// active cart with two reservations plus a cart of any other status gives 2.
		for (JsonObject cart : mine(u, "shopping_carts"))
			if ("active".equals(cart.get("status").getAsString())) n += cart.getAsJsonArray("reservations").size();
		return n;
	}

	/** u's items of a server list. */
	static List<JsonObject> mine(Store.User u, String list) {
		Store store = Servers.store();
		// The query runs under the store's lock and matches user_id against u's id as a string.
		synchronized (store) {
			return store.where(list, "user_id", String.valueOf(u.id));
		}
	}

	/** The shop's search lists the tickets that match (by name, by the events' dates), and a result opens its product page. */
	@Test
	public void shopSearchOpensProduct() throws Exception {
		signIn("Sue");
		Phone phone = new Phone();
		// A tickets filter with a from date makes the shop open already filtered. The T-shirt must
		// be listed and the Harbour event must not.
		SearchFilter july = new SearchFilter();
		july.setType("tickets");
		july.setFrom("2031-07-01 00:00:00");
		start(phone, IntentStarterActivity.getShopStartIntent(RuntimeEnvironment.getApplication(), july, null));
		assertTrue(waitForText(phone, "Festival T-shirt"));
		assertFalse(Phone.texts(phone.top()).contains("Night at the Harbour"));
		Activity list = search(phone, "shirt", "Festival T-shirt");
		// Searching for shirt hides the entrance ticket, and searching for Regular swaps which of
		// the two is shown.
		assertFalse(Phone.texts(list).contains("Regular entrance"));
		((EditText) list.findViewById(R.id.search)).setText("Regular");
		assertTrue(waitForText(phone, "Regular entrance"));
		assertFalse(Phone.texts(list).contains("Festival T-shirt"));
		inRow(list, "Regular entrance", R.id.item).performClick();
		assertTrue(waitFor(phone, () -> phone.top() instanceof ProductActivity));
		assertTrue(waitForText(phone, "€26.50"));
	}

	/** An event's shop lists that event's products only. */
	@Test
	public void eventShopListsItsProducts() throws Exception {
		signIn("Eve");
		Phone phone = new Phone();
		Activity from = start(phone, PrizesActivity.class);
		// The event shop is started with 101 from the prizes screen. Only that shop's products may
		// be listed.
		ProductsOldActivity.startActivity(from, 101);
		assertTrue(waitFor(phone, () -> phone.top() instanceof ProductsOldActivity));
		assertTrue(waitForText(phone, "Festival T-shirt"));
		assertFalse(Phone.texts(phone.top()).contains("Night at the Harbour"));
	}

	/** The event shop's search button opens the search field, which takes the user's typing. */
	@Test
	public void eventShopSearchTakesInput() throws Exception {
		signIn("Ivy");
		Phone phone = new Phone();
		ProductsOldActivity.startActivity(start(phone, PrizesActivity.class), 101);
		assertTrue(waitFor(phone, () -> phone.top() instanceof ProductsOldActivity));
		Activity shop = phone.top();
		assertTrue(waitForText(phone, "Festival T-shirt"));
		View search = shop.findViewById(R.id.search);
		shop.findViewById(R.id.action_search).performClick();
		// Tapping the search action must give the search field focus, which the poll checks.
		assertTrue(waitFor(phone, search::hasFocus));
	}

	/** A product sold on days apart lists each day, not one range over the days between. */
	@Test
	public void productDaysApartListedApart() throws Exception {
		signIn("Dave");
		Store store = Servers.store();
		synchronized (store) {
			// Product 803 is copied with a new id, uuid and title and given two days that are not
			// next to each other. The copy is added under the lock before any screen loads the
			// list.
			JsonObject p = store.find("shop_products", "803").deepCopy();
			p.addProperty("id", store.nextId());
			p.addProperty("uuid", Store.uuid());
			p.addProperty("title", "Two-weekend pass");
			JsonArray days = new JsonArray();
			days.add("2031-07-31");
			days.add("2031-08-05");
			p.add("product_days", days);
			store.list("shop_products").add(p);
		}
		Phone phone = new Phone();
		ProductsOldActivity.startActivity(start(phone, PrizesActivity.class), 101);
		assertTrue(waitForText(phone, "Two-weekend pass"));
		// The first argument puts all shown texts into the failure message. The two days must
		// appear joined by an ampersand, not as one range.
		assertTrue(Phone.texts(phone.top()).toString(), Phone.texts(phone.top()).contains("Thursday 31 Jul 2031 & Tuesday 5 Aug 2031"));
	}

	/** Tickets are reserved into a cart one by one and released again; the total follows, the shown price stands. */
	@Test
	public void ticketsAreReservedAndReleased() throws Exception {
		Store.User u = signIn("Rob");
		Phone phone = new Phone();
		Activity product = openProduct(phone, "Regular entrance");
		reserve(phone, product, R.id.increment_container, u, 1);
		// dialog() may be null, so the check passes with no dialog or with one that has no Price
		// changed text.
		assertTrue(dialog() == null || text(dialog(), "Price changed") == null);
		reserve(phone, product, R.id.increment_container, u, 2);
		// Two tickets at 26.50 make 53.00. Releasing one brings the total back to 26.50.
		assertTrue(waitForText(phone, "€53.00"));
		reserve(phone, product, R.id.decrement_container, u, 1);
		assertTrue(waitForText(phone, "€26.50"));
	}

	/** The user's points buy a discount on the cart through the points slider. */
	@Test
	public void pointsDiscountIsApplied() throws Exception {
		Store.User u = signIn("Dora");
		// One completed loyalty line of 150 points is put in the user's data, so the slider has
		// points to spend.
		JsonObject line = new JsonObject();
		line.addProperty("id", 1);
		line.addProperty("created_at", "2030-06-01T12:00:00+00:00");
		line.addProperty("description", "Welcome points");
		line.addProperty("amount", 150);
		line.addProperty("status", "completed");
		JsonArray lines = new JsonArray();
		lines.add(line);
		u.data.add("loyalty_transactions", lines);
		Phone phone = new Phone();
		Activity product = openProduct(phone, "Regular entrance");
		reserve(phone, product, R.id.increment_container, u, 1);
		SeekBar points = product.findViewById(R.id.points_seekbar);
		// The slider must be shown, enabled and have a max above zero before the tap, because tap
		// divides by getMax.
		assertTrue(waitFor(phone, () -> points.isShown() && points.isEnabled() && points.getMax() > 0));
		tap(points, 1);
		assertTrue(waitFor(phone, () -> mine(u, "shopping_carts").get(0).getAsJsonArray("discounts").size() == 1));
		// Moving the slider to step 1 puts exactly one discount on the first cart, and its code
		// must be the points code checked here.
		assertEquals("PTS-801-100", mine(u, "shopping_carts").get(0).getAsJsonArray("discounts").get(0).getAsJsonObject().get("code").getAsString());
		// 21.50 is the ticket's 26.50 less a 5.00 discount.
		assertTrue(waitForText(phone, "€21.50"));
	}

	/** Taps the slider at the step's place, as a finger does. */
	static void tap(SeekBar bar, int step) {
		// x is the left padding plus the step's share of the track width. Width 400, paddings 20
		// and 20, max 3 and step 1 give 20 + 360 × 1 / 3 = 140.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * step / (float) bar.getMax();
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same x and half the height, 50 ms apart in event time, make a
		// tap at that spot.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
	}

	/** From a product page with a reserved ticket: pays with the method named; returns the order the server placed. */
	static JsonObject placeOrder(Phone phone, Store.User u, String method) throws Exception {
		Activity product = openProduct(phone, "Regular entrance");
		reserve(phone, product, R.id.increment_container, u, 1);
		product.findViewById(R.id.continue_button).performClick();
		assertTrue(waitFor(phone, () -> phone.top() instanceof PaymentActivity));
		Activity pay = phone.top();
		assertTrue(waitForText(phone, method));
		View tile = text(pay.getWindow().getDecorView(), method);
		while (tile.getId() != R.id.method1 && tile.getId() != R.id.method2) tile = (View) tile.getParent();
		tile.performClick();
		// With the method chosen, the total shown is 27.25, which is 0.75 above the ticket's
		// 26.50.
		assertTrue(waitForText(phone, "€27.25"));
		pay.findViewById(R.id.continue_button).performClick();
		// The order is read back from the store once one exists for u. get(0) is the order this
		// flow placed, since each test signs in its own user.
		assertTrue(waitFor(phone, () -> !mine(u, "shop_orders").isEmpty()));
		return mine(u, "shop_orders").get(0);
	}

	/** The order is placed with the chosen payment method; unpaid, the order screen waits for the payment. */
	@Test
	public void checkoutPlacesUnpaidOrder() throws Exception {
		Store.User u = signIn("Cleo");
		Phone phone = new Phone();
		JsonObject order = placeOrder(phone, u, "Credit card");
		assertEquals("creditcard", order.get("payment_method_name").getAsString());
		assertEquals(27.25, order.get("total_amount").getAsDouble(), 0.001);
		assertTrue(order.get("payment_url").getAsString().length() > 0);
		// back from the payment page, unpaid
		TransactionActivity.startActivity(phone.top(), order.get("uuid").getAsString());
		assertTrue(waitForText(phone, "Verifying payment"));
		// An unpaid order puts nothing in the user's wallet.
		assertTrue(wallet(u).isEmpty());
	}

	/** Once the billing service reports the order paid, its screen says so and the ticket is in the wallet. */
	@Test
	public void paidOrderDetails() throws Exception {
		Store.User u = signIn("Pam");
		Phone phone = new Phone();
		String order = placeOrder(phone, u, "Credit card").get("uuid").getAsString();
		TransactionActivity.startActivity(phone.top(), order);
		assertTrue(waitForText(phone, "Verifying payment"));
		// The order is marked paid on the server side before the status button is tapped. The
		// screen must then show the success text and the points earned.
		assertTrue(Shop.markPaid(order));
		phone.top().findViewById(R.id.status_button).performClick();
		assertTrue(waitForText(phone, "Payment successful"));
		assertTrue(Phone.texts(phone.top()).contains("You earned 25 points."));
		// Payment puts exactly one ticket in the wallet, and the tickets button leads to the
		// prizes screen listing it.
		assertEquals(1, wallet(u).size());
		phone.top().findViewById(R.id.tickets_button).performClick();
		assertTrue(waitFor(phone, () -> phone.top() instanceof PrizesActivity));
		assertTrue(waitForText(phone, "Regular entrance"));
	}
}
