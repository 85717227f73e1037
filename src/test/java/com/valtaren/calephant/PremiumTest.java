/*
 * Drives the shop, the licence gates, the restore at start, feedback mails and ad banners through
 * Robolectric. IabHelper.store is swapped for the nested Store, so each test decides whether a
 * purchase is paid, which state it carries and whether its payload matches the app's own. Licences
 * are read back as three preference keys, and gates as counts and flags read off the editor, both
 * widget services, the password screen and the drawer. The billing hook is static and shared by
 * every billing call, so tests set it through store() before starting screens, and the @After hook
 * clears it.
 */
package com.valtaren.calephant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.valtaren.billing.AppLicenses;
import com.valtaren.billing.AppLicenses.CalephantLicense;
import com.valtaren.billing.IabHelper;
import com.valtaren.billing.Inventory;
import com.valtaren.billing.Purchase;
import com.valtaren.calephant.util.CalendarUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Premium Shop, purchases and their gates, the restore on start, feedback and ads. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

	/**
	 * Product ids the shop's three cards request, in card order idclick1 to idclick3, as the first
	 * test asserts.
	 */
	static final String FULL = "com.valtaren.calephant.full_app";
	static final String NO_ADS = "com.valtaren.calephant.no_ads";
	static final String WIDGETS = "com.valtaren.calephant.full_widgets";
	/**
	 * Fixed when the class loads; used as the editor's day and the day of seeded events.
	 */
	static final int TODAY = CalendarUtils.daysSinceEpoch(Calendar.getInstance());

	/** The billing stand-in's hook: records each purchase asked; pays when told, and then owns it. */
	static class Store implements IabHelper.Store {
		/**
		 * Every sku asked, paid or not, in request order; its size also numbers the order ids.
		 */
		final ArrayList<String> asked = new ArrayList<String>();
		final Inventory owned = new Inventory();
		/**
		 * False makes purchase() return null, so the app sees a failed purchase and nothing new is
		 * owned.
		 */
		boolean pays;
		/**
		 * Purchase state given to each following purchase; the restore test uses 1 for an item not
		 * bought.
		 */
		int state = 0;
		/**
		 * Added to the numeric payload so the returned payload differs from the app's own; 0
		 * leaves it unchanged.
		 */
		long tamper = 0;

		/**
		 * Records the request, then, when paying, builds a purchase whose payload is the app's
		 * payload parsed as a long plus tamper, and adds it to the inventory. The payload must be
		 * a decimal long, or parseLong throws. Example: a third request with payload 41 and tamper
		 * 1 gives order id order3 and payload 42.
		 */
		public Purchase purchase(String sku, String payload) {
			asked.add(sku);
			if (!pays)
				return null;
			Purchase p = new Purchase(sku, "order" + asked.size(), "com.valtaren.calephant", System.currentTimeMillis(), state,
					String.valueOf(Long.parseLong(payload) + tamper));
			owned.addPurchase(p);
			return p;
		}

		/**
		 * Returns the live inventory, so purchases made before a launch are what the start
		 * restores.
		 */
		public Inventory inventory() {
			return owned;
		}
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/**
	 * Installs a new Store as the global billing hook; every later billing call in the test goes
	 * through it until unpaid() clears it.
	 */
	static Store store(boolean pays) {
		Store s = new Store();
		s.pays = pays;
		IabHelper.store = s;
		return s;
	}

	/** The licence keys stored, in the order full app, no ads, full widgets. */
	static List<Boolean> keys() {
		return Arrays.asList(prefs().contains("abcdefg"), prefs().contains("aceg"), prefs().contains("qwerty"));
	}

	/**
	 * setup() runs create, start and resume; the idle after it lets posted work and background
	 * loads finish before the test reads the screen.
	 */
	static <T extends Activity> T start(Class<T> screen) {
		T a = Robolectric.buildActivity(screen, new Intent(app(), screen)).setup().get();
		StartTest.idle();
		return a;
	}

	/**
	 * The drawable resource the background was inflated from, which tells card from card_premium.
	 */
	static int background(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/**
	 * Depth-first walk appending each TextView's text followed by '|', so shown() can search all
	 * of a row's texts as one string.
	 */
	static void texts(View v, StringBuilder out) {
		if (v instanceof TextView)
			out.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}

	/**
	 * Inflates the RemoteViews row into a throwaway FrameLayout parent to read what a widget would
	 * display.
	 */
	static String shown(RemoteViews row) {
		StringBuilder out = new StringBuilder();
		texts(row.apply(app(), new FrameLayout(app())), out);
		return out.toString();
	}

	/** The banner slot of the password screens: the stand-in's AdView, or empty. */
	static boolean banner(Class<? extends Activity> screen) {
		ViewGroup slot = (ViewGroup) start(screen).findViewById(R.id.viewPubli);
		// Exactly one child that is an AdView counts as shown; an empty slot or any other child
		// does not.
		return slot.getChildCount() == 1 && slot.getChildAt(0) instanceof AdView;
	}

	/** The start fetches no weather from the outside host the code names. */
	@Before
	public void noWeatherServer() {
		StartTest.pointWeatherAt(StartTest.NO_SERVER);
	}

	@After
	public void unpaid() {
		// The hook is static, so leaving it set would make later tests and launches see this
		// test's purchases.
		IabHelper.store = null;
	}

	@Test
	public void shopCardsStartTheirPurchasesAndStayUnownedWhenUnpaid() {
		// With an unpaid store each card still sends its request, but no licence key is written
		// and every card keeps the plain background.
		Store s = store(false);
		PremiumActivity shop = start(PremiumActivity.class);
		int[] cards = { R.id.idclick1, R.id.idclick2, R.id.idclick3 };
		for (int card : cards)
			shop.findViewById(card).performClick();
		assertEquals(Arrays.asList(FULL, NO_ADS, WIDGETS), s.asked);
		assertEquals(Arrays.asList(false, false, false), keys());
		for (int card : cards)
			assertEquals(R.drawable.card, background(shop.findViewById(card)));
		// The widgets card keeps its default text while that product is unowned.
		assertEquals(shop.getString(R.string.premium_widgets_text), ((TextView) shop.findViewById(R.id.textWidgets)).getText().toString());
	}

	/** The gates a licence opens, in order: reminder rows the editor allows, today's row of the day-list widget,
	 * rows of the day-column widget, the password screen's banner, the drawer's buy row marked. */
	static List<Object> gates(MainActivity main) {
		EditActivity edit = Robolectric.buildActivity(EditActivity.class, new Intent(app(), EditActivity.class)
				.putExtra("nuevo", 0).putExtra("dias", TODAY).putExtra("mins", -1)).setup().get();
		ViewGroup alarms = (ViewGroup) edit.findViewById(R.id.idAlarmas);
		// Presses add until the button hides, at most nine times, so the row count shows the cap
		// the licence allows: 3 before the full app and 5 after, in the purchase test.
		for (int i = 0; i < 9 && edit.findViewById(R.id.idAddAlarmas).getVisibility() == View.VISIBLE; i++)
			edit.findViewById(R.id.idAddAlarmas).performClick();
		// Both widget factories are built for widget id 7; the column one also gets a today extra
		// of 0.
		Intent list = new Intent(app(), WidgetService2.class).putExtra("widgetid", 7);
		Intent column = new Intent(app(), WidgetService.class).putExtra("widgetid", 7).putExtra("today", 0);
		String today = shown(Robolectric.setupService(WidgetService2.class).onGetViewFactory(list).getViewAt(0));
		// Drawer position 2 is the buy row; it counts as marked only with the button_premium2
		// background.
		View buy = ((RecyclerView) main.findViewById(R.id.drawer_list)).findViewHolderForAdapterPosition(2).itemView;
		// Today's row reduces to events if it shows the seeded Dentist event, to trial ended if it
		// shows that message, else to its raw text so a failure shows what it held.
		return Arrays.asList(alarms.getChildCount(),
				today.contains("Dentist") ? "events" : today.contains(main.getString(R.string.trial_ended)) ? "trial ended" : today,
				Robolectric.setupService(WidgetService.class).onGetViewFactory(column).getCount(),
				banner(PasswordGet.class), buy.getBackground() != null && background(buy) == R.drawable.button_premium2);
	}

	@Test
	public void aPaidPurchaseIsStoredShowsOwnedAtOnceAndOpensTheGates() {
		Store s = store(true);
		StartTest.stored("Dentist", TODAY);
		StartTest.stored("Gym", TODAY);
		MainActivity main = StartTest.launch();
		// Before buying: three reminder rows, the trial-ended row in place of today's events, one
		// column row, the banner shown and the buy row unmarked.
		assertEquals(Arrays.asList(3, "trial ended", 1, true, false), gates(main));

		PremiumActivity shop = start(PremiumActivity.class);
		// The full-app purchase is stored at once and marks only its own card.
		shop.findViewById(R.id.idclick1).performClick();
		assertEquals(Arrays.asList(FULL), s.asked);
		assertEquals(Arrays.asList(true, false, false), keys());
		assertEquals(R.drawable.card_premium, background(shop.findViewById(R.id.idclick1)));
		assertEquals(R.drawable.card, background(shop.findViewById(R.id.idclick2)));
		shop.finish();
		// Back on the main screen.
		new Instrumentation().callActivityOnResume(main);
		StartTest.idle();
		// After buying: five reminder rows, today's events, two column rows, no banner and the buy
		// row marked.
		assertEquals(Arrays.asList(5, "events", 2, false, true), gates(main));
	}

	@Test
	public void startRestoresTheInventoryTheStoreReportsAndNoneWhenUnpaid() {
		Store s = store(true);
		// Purchases made on the store before launch, with the app's own payloads, form the
		// inventory the start restores.
		s.purchase(FULL, AppLicenses.generatePayload(app()));
		s.purchase(WIDGETS, AppLicenses.generatePayload(app()));
		StartTest.launch();
		assertEquals(Arrays.asList(true, false, true), keys());
		// With no store the next launch finds no inventory and the keys are gone afterwards, so
		// they follow the report rather than earlier preferences.
		IabHelper.store = null;
		StartTest.launch();
		assertEquals(Arrays.asList(false, false, false), keys());
	}

	/** The chooser SupportActivity starts 20 ms after a send, and the mail in it. */
	static Intent mail(Activity a) {
		// The send posts the chooser 20 ms later, so the looper moves that far before the started
		// activity is read; the helper then checks the chooser wraps a message/rfc822 intent to
		// the single support address and returns that inner intent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertEquals(Arrays.asList("feedback@mail.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		return mail;
	}

	@Test
	public void feedbackRatesAndMailsNumberedCorrectionsAndASuggestionOrSaysThereIsNoMailApp() {
		SupportActivity support = start(SupportActivity.class);
		// Rating opens a VIEW intent on the market details URI for the app's package.
		support.findViewById(R.id.idGoToMarket).performClick();
		Intent rate = shadowOf(support).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.valtaren.calephant", rate.getDataString());

		ViewGroup rows = (ViewGroup) support.findViewById(R.id.corrections);
		// One press of the new-row button leaves two correction rows, numbered from 1 in their
		// first field; the typed pairs must reach the mail body as original, newline, better.
		support.findViewById(R.id.idButtonNew).performClick();
		assertEquals(2, rows.getChildCount());
		for (int i = 0; i < 2; i++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(i);
			assertEquals("" + (i + 1), ((TextView) row.getChildAt(0)).getText().toString());
			((TextView) row.getChildAt(1)).setText("Original " + i);
			((TextView) row.getChildAt(2)).setText("Better " + i);
		}
		support.findViewById(R.id.idButtonSend1).performClick();
		Intent corrections = mail(support);
		assertEquals("Corrections", corrections.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = corrections.getStringExtra(Intent.EXTRA_TEXT);
		// The body starts with the subject line and the display name of the app's preferred
		// locale.
		assertTrue(text, text.startsWith("Corrections\n" + CalendarUtils.getPreferredLocale(support).getDisplayName()));
		assertTrue(text, text.contains("Original 0\nBetter 0") && text.contains("Original 1\nBetter 1"));

		((TextView) support.findViewById(R.id.suggestionText)).setText("A dark theme");
		support.findViewById(R.id.idButtonSend2).performClick();
		Intent suggestion = mail(support);
		assertEquals("Suggestions", suggestion.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("A dark theme", suggestion.getStringExtra(Intent.EXTRA_TEXT));

		// With activity checking on, an intent nothing resolves cannot be started, which the
		// screen reports as a toast after the same 20 ms delay.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		support.findViewById(R.id.idButtonSend2).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		assertEquals(support.getString(R.string.noemailinstalled), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void adsComeFromTheStandInsAndTheBannerHidesWithTheNoAdsLicence() {
		MainActivity main = StartTest.launch();
		((RecyclerView) main.findViewById(R.id.drawer_list)).findViewHolderForAdapterPosition(5).itemView.performClick();
		StartTest.idle();
		assertEquals(1, ShadowToast.shownToastCount()); // the offer wall of the ad stand-in
		assertTrue(banner(PasswordGet.class));
		assertTrue(banner(PasswordSet.class));

		store(true);
		// The second card buys the no-ads product; only its key is stored and both banners go.
		start(PremiumActivity.class).findViewById(R.id.idclick2).performClick();
		assertEquals(Arrays.asList(false, true, false), keys());
		assertFalse(banner(PasswordGet.class));
		assertFalse(banner(PasswordSet.class));
	}

	@Test
	public void fullWidgetsOpenTheWidgetsOnlyAndTheTrialEndedOnItsLastDate() {
		// The package info is changed in place, so getTrialState reads this install time.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).firstInstallTime = System.currentTimeMillis();
		// Installed today, yet the trial days ended on 31 December 2016.
		assertEquals(0, CalephantLicense.getTrialState(app()));
		store(true);
		PremiumActivity shop = start(PremiumActivity.class);
		// Buying only the widgets moves the trial state from 0 to 2, yet neither hasAnyLicense nor
		// isFullAppPurchased turns true, and only the third card is marked.
		shop.findViewById(R.id.idclick3).performClick();
		assertEquals(Arrays.asList(false, false, true), keys());
		assertEquals(2, CalephantLicense.getTrialState(app()));
		assertFalse(CalephantLicense.hasAnyLicense(app()));
		assertFalse(CalephantLicense.isFullAppPurchased(app()));
		assertEquals(R.drawable.card_premium, background(shop.findViewById(R.id.idclick3)));
	}

	@Test
	public void onlyBoughtItemsWithTheAppsPayloadAreRestoredAndATamperedPurchaseIsRefused() {
		Store s = store(true);
		// Of three owned items only the one with state 0 and an unchanged payload is restored at
		// start: FULL has state 1 and NO_ADS a payload one higher than the app made.
		s.state = 1; // not bought (cancelled or refunded)
		s.purchase(FULL, AppLicenses.generatePayload(app()));
		s.state = 0;
		s.tamper = 1; // a payload the app did not make
		s.purchase(NO_ADS, AppLicenses.generatePayload(app()));
		s.tamper = 0;
		s.purchase(WIDGETS, AppLicenses.generatePayload(app()));
		PremiumActivity shop = start(PremiumActivity.class);
		assertEquals(Arrays.asList(false, false, true), keys());

		// A tampered payload on a new purchase is refused with a toast and leaves the keys and the
		// card as they were, even though the store now owns the item.
		s.tamper = 1;
		shop.findViewById(R.id.idclick1).performClick();
		assertEquals("Error purchasing. Authenticity verification failed.", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(false, false, true), keys());
		assertEquals(R.drawable.card, background(shop.findViewById(R.id.idclick1)));
	}
}
