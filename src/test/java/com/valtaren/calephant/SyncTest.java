/*
 * Tests the app's sync account end to end against a ParseStandIn server that each test starts on a
 * free port. Screens are driven by clicks: the drawer opens the accounts screen, Connect goes
 * through AccountManager, and HostAccountManager binds the app's authenticator service so its
 * sign-in screen is started. Every started activity is built by hand with start(). Waits go
 * through until(), which advances the main looper alongside real time because server calls finish
 * on other threads. Syncs are run by binding the manifest's sync adapter and waiting for it to
 * report finished.
 */
package com.valtaren.calephant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.parse.ParseStandIn;
import com.valtaren.calephant.sync.AccountGeneral;
import com.valtaren.calephant.sync.ParseComServerAccessor;
import com.valtaren.calephant.sync.User;
import com.valtaren.calephant.util.CalendarUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** The sync account's jobs from the accounts screen, and the sync, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncTest.HostAccountManager.class)
public class SyncTest {
	/**
	 * Serves both as the account type and as the package in which bind() resolves services;
	 * startServer registers it as an authenticator type.
	 */
	static final String TYPE = "com.valtaren.calephant";
	ParseStandIn server;
	AppClass app;
	AccountManager am;
	/**
	 * ShadowContentResolver counts sync requests over the whole test, so each requestedSync call
	 * expects one more than the last.
	 */
	int syncRequests;

	/**
	 * The system's part that Robolectric's AccountManager lacks: with no account, the app's
	 * authenticator (found by its manifest action) is asked to add one; its screen is started from the
	 * activity, and the account it hands back is answered with its token.
	 */
	@Implements(AccountManager.class)
	public static class HostAccountManager extends ShadowAccountManager {
		/**
		 * Returns null, so callers must rely on the callback; it is reached only through
		 * getAuthToken once the authenticator hands back an account.
		 */
		@Implementation
		protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(final String accountType, final String authTokenType,
				String[] features, final Activity activity, Bundle addAccountOptions, Bundle getAuthTokenOptions,
				final AccountManagerCallback<Bundle> callback, final Handler handler) throws Exception {
			// Calls the authenticator's addAccount directly; no account lookup happens first, so
			// every call starts the add flow.
			IAccountAuthenticator.Stub.asInterface(bind("android.accounts.AccountAuthenticator")).addAccount(
					new IAccountAuthenticatorResponse.Stub() {
						public void onResult(Bundle result) {
							// A KEY_INTENT result means the user must act, so the sign-in screen
							// is started from the calling activity and tests collect it with
							// getNextStartedActivity. Otherwise the returned name, paired with the
							// requested type, goes to the inherited getAuthToken, which answers
							// the callback.
							if (result.containsKey(AccountManager.KEY_INTENT))
								activity.startActivity((Intent) result.getParcelable(AccountManager.KEY_INTENT));
							else
								getAuthToken(new Account(result.getString(AccountManager.KEY_ACCOUNT_NAME), accountType),
										authTokenType, null, activity, callback, handler);
						}

						public void onRequestContinued() {
						}

						// Errors are dropped, so a failed add never reaches the callback and shows
						// up only as a later wait that runs out.
						public void onError(int code, String message) {
						}
					}, accountType, authTokenType, features, addAccountOptions);
			return null;
		}
	}

	/**
	 * Finds the one service in this package that declares the action, then builds and creates it
	 * with Robolectric and returns its onBind binder. If nothing matches, resolveService yields
	 * null and the lookup throws.
	 */
	static IBinder bind(String action) throws Exception {
		Intent intent = new Intent(action).setPackage(TYPE);
		String name = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0).serviceInfo.name;
		return Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get().onBind(intent);
	}

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the server choose a free port, and url() reports the chosen one.
		server = ParseStandIn.start(0);
		app = (AppClass) RuntimeEnvironment.getApplication();
		// Committed synchronously so the app's server calls see this URL before any screen reads
		// it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", server.url()).commit();
		am = AccountManager.get(app);
		shadowOf(am).addAuthenticator(TYPE);
		shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
	}

	@After
	public void stopServer() {
		// Each test starts its own server, so stopping here frees the port and nothing carries
		// over to the next test.
		server.stop();
	}

	/** Lets the main looper's clock go on with real time until done. */
	static void until(BooleanSupplier done) {
		// Allows at most 500 rounds of 20 ms of looper time plus 20 ms of real sleep, about ten
		// seconds of real time. This lets server threads answer while posted and delayed
		// main-thread work runs.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		assertTrue(done.getAsBoolean());
		// Runs whatever the last round queued, so callers see its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * setup() creates, starts and resumes the activity the intent names; a class that cannot be
	 * loaded fails the test.
	 */
	static Activity start(Intent intent) {
		try {
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
					intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Drawer → accounts. */
	static BackupActivity openAccounts() {
		MainActivity main = StartTest.launch();
		((RecyclerView) main.findViewById(R.id.drawer_list)).findViewHolderForAdapterPosition(1).itemView.performClick();
		// The click only records an intent, and start() is what actually builds the accounts
		// screen.
		return (BackupActivity) start(shadowOf(main).getNextStartedActivity());
	}

	/** Connect: the sign-in screen the authenticator shows. */
	static Activity connect(BackupActivity accounts) {
		// The click goes through HostAccountManager, which starts the sign-in screen from the
		// accounts screen, so the intent is taken from there.
		accounts.findViewById(R.id.btnConnect).performClick();
		return start(shadowOf(accounts).getNextStartedActivity());
	}

	static void type(Activity a, String email, String password) {
		((TextView) a.findViewById(R.id.accountName)).setText(email);
		// A null password leaves that field alone, for screens that ask only for an email, such as
		// reset.
		if (password != null)
			((TextView) a.findViewById(R.id.accountPassword)).setText(password);
	}

	static void toast(String expected) {
		// Waits until the latest toast carries exactly this text; a different message fails when
		// until runs out.
		until(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** An account signed up on the server and stored on the phone as the sign-in screen stores it. */
	Account accountOnPhone(String email) {
		// Signs the user up on the server directly, using the email as both username and email, so
		// the server knows the user before the phone does.
		User user = AccountGeneral.sServerAuthenticate.userSignUp(email, email, "pw1", "Full access");
		Account account = new Account(email, TYPE);
		Bundle data = new Bundle();
		// Uses the same user-data key and token type that the sign-in tests check the screen
		// stores.
		data.putString("userObjectId", user.getObjectId());
		am.addAccountExplicitly(account, "pw1", data);
		am.setAuthToken(account, "Full access", user.getSessionToken());
		// The sync_account preference names the account that the app takes as its own.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sync_account", email).commit();
		return account;
	}

	/** The sync the store's writes request, 15 s after the last one. */
	void requestedSync(Account account) throws Exception {
		until(() -> app.hasAccount());
		// The store's writes ask for a sync 15 s after the last one, so advancing by less would
		// leave the request pending.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		// Several writes inside the delay count as one request: the first call here expects 1 and
		// the second expects 2.
		assertEquals(++syncRequests, ShadowContentResolver.getStatus(account, AppClass.AUTHORITY).syncRequests);
		sync(account);
	}

	/** The sync manager's part: a sync handed, as the system, to the sync adapter the manifest names. */
	static void sync(Account account) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		// startSync is made under the system uid, as the sync manager would make it, and the uid
		// is reset straight after so later binder calls do not inherit it.
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		ISyncAdapter.Stub.asInterface(bind("android.content.SyncAdapter")).startSync(new ISyncContext.Stub() {
			public void sendHeartbeat() {
			}

			public void onFinished(SyncResult result) {
				done.countDown();
			}
		}, AppClass.AUTHORITY, account, new Bundle());
		ShadowBinder.reset();
		// The sync runs off the main thread and onFinished releases the latch; the test fails if
		// the sync does not finish within 20 s.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		// Runs any main-thread work the sync posted before the test makes its assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	List<Elemento> rows(String title) {
		List<Elemento> rows = new ArrayList<>();
		// Queries the eventos table directly, so every stored row with this title is returned,
		// whatever its day.
		Cursor c = app.getStore().database.query("eventos", null, "asunto = ?", new String[]{title}, null, null, null);
		while (c.moveToNext())
			rows.add(Elemento.fromCursor(c));
		c.close();
		return rows;
	}

	JsonObject onServer(String objectId) {
		// The server's objects are keyed by objectId, so this is null for a row that was never
		// sent.
		return server.objects.get(objectId);
	}

	@Test
	public void signUpFromConnectCreatesTheAccountOnServerAndPhone() {
		// Taking this address first makes the first submit fail with the server's 202 error.
		AccountGeneral.sServerAuthenticate.userSignUp("taken@example.com", "taken@example.com", "pw1", "Full access");
		BackupActivity accounts = openAccounts();
		Activity signIn = connect(accounts);
		signIn.findViewById(R.id.signUp).performClick();
		Intent signUpIntent = shadowOf(signIn).getNextStartedActivity();
		Activity signUp = start(signUpIntent);

		type(signUp, "taken@example.com", "secret1");
		signUp.findViewById(R.id.submit).performClick();
		toast("Error [202] - Account already exists for this username.");
		type(signUp, "ann@example.com", "secret1");
		signUp.findViewById(R.id.submit).performClick();
		until(signUp::isFinishing);
		// Hands the sign-up result back to the sign-in screen by hand, because the activities here
		// were built separately.
		shadowOf(signIn).receiveResult(signUpIntent, shadowOf(signUp).getResultCode(), shadowOf(signUp).getResultIntent());
		until(() -> "ann@example.com".equals(text(accounts, R.id.idEmail)));

		assertTrue(signIn.isFinishing());
		assertEquals(View.VISIBLE, accounts.findViewById(R.id.btnLogout).getVisibility());
		JsonObject user = server.users.get("ann@example.com");
		Account account = am.getAccountsByType(TYPE)[0];
		assertEquals("ann@example.com", account.name);
		assertEquals(user.get("objectId").getAsString(), am.getUserData(account, "userObjectId"));
		assertEquals(user.get("sessionToken").getAsString(), am.peekAuthToken(account, "Full access"));
		// The app learns of the account asynchronously, after the screens are done.
		until(() -> app.hasAccount());
		assertEquals("ann@example.com", app.getAccountName());
	}

	@Test
	public void signInRefusesAWrongPasswordWithTheServersMessage() {
		User user = AccountGeneral.sServerAuthenticate.userSignUp("cy@example.com", "cy@example.com", "right1", "Full access");
		BackupActivity accounts = openAccounts();
		Activity signIn = connect(accounts);

		type(signIn, "cy@example.com", "wrong1");
		signIn.findViewById(R.id.submit).performClick();
		toast("Error [101] - Invalid username/password.");
		// A refused sign-in must leave no account behind.
		assertEquals(0, am.getAccountsByType(TYPE).length);

		type(signIn, "cy@example.com", "right1");
		signIn.findViewById(R.id.submit).performClick();
		until(() -> "cy@example.com".equals(text(accounts, R.id.idEmail)));
		Account account = am.getAccountsByType(TYPE)[0];
		assertEquals(user.getSessionToken(), am.peekAuthToken(account, "Full access"));
		assertEquals(user.getObjectId(), am.getUserData(account, "userObjectId"));
		assertEquals("right1", am.getPassword(account));
	}

	@Test
	public void resetSendsTheRequestForTheEmail() {
		AccountGeneral.sServerAuthenticate.userSignUp("dee@example.com", "dee@example.com", "pw1", "Full access");
		Activity signIn = connect(openAccounts());
		signIn.findViewById(R.id.forgot).performClick();
		Activity reset = start(shadowOf(signIn).getNextStartedActivity());

		type(reset, "nobody@example.com", null);
		reset.findViewById(R.id.reset).performClick();
		toast("Error [205] - No user found with email nobody@example.com.");
		type(reset, "dee@example.com", null);
		reset.findViewById(R.id.reset).performClick();
		until(reset::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
		assertEquals("[dee@example.com]", server.resets.toString());
	}

	@Test
	public void logoutRemovesTheAccount() {
		accountOnPhone("eve@example.com");
		BackupActivity accounts = openAccounts();
		// The accounts screen loads the account asynchronously, so the logout button appears only
		// later.
		until(() -> accounts.findViewById(R.id.btnLogout).getVisibility() == View.VISIBLE);
		assertEquals("eve@example.com", text(accounts, R.id.idEmail));

		accounts.findViewById(R.id.btnLogout).performClick();
		// Lets the removal and the screen's refresh run before checking.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, am.getAccountsByType(TYPE).length);
		assertEquals(app.getString(R.string.no_account), text(accounts, R.id.idEmail));
		assertEquals(View.VISIBLE, accounts.findViewById(R.id.btnConnect).getVisibility());
		assertFalse(app.hasAccount());
	}

	@Test
	public void syncCarriesEventsBothWaysWithTheirReminders() throws Exception {
		Account account = accountOnPhone("fay@example.com");
		int today = CalendarUtils.daysSinceEpoch(Calendar.getInstance());
		EventRepository store = app.getStore();
		store.insertEvent(StartTest.event("Dentist", today));
		store.insertEvent(StartTest.event("Gym", today));
		requestedSync(account);
		Elemento dentist = rows("Dentist").get(0);
		Elemento gym = rows("Gym").get(0);
		assertEquals("Dentist", onServer(dentist.objectId).get("asunto").getAsString());
		assertEquals("Gym", onServer(gym.objectId).get("asunto").getAsString());
		// Each row is sent once, readable and writable by its owner only.
		sync(account);
		assertEquals(2, server.objects.size());
		JsonObject acl = onServer(dentist.objectId).getAsJsonObject("ACL");
		assertTrue(acl.getAsJsonObject(am.getUserData(account, "userObjectId")).get("write").getAsBoolean());
		// The empty "*" entry means no public read or write, leaving only the owner's entry.
		assertEquals(0, acl.getAsJsonObject("*").size());

		dentist.asunto = "Dentist at 9";
		store.updateEvent(dentist, dentist.id);
		store.deleteEvent(gym.id);
		requestedSync(account);
		assertEquals("Dentist at 9", onServer(dentist.objectId).get("asunto").getAsString());
		// The server keeps the deleted object and marks it with parseDeleted 1, while the phone
		// drops the row.
		assertEquals(1, onServer(gym.objectId).get("parseDeleted").getAsInt());
		assertEquals(0, rows("Gym").size());

		// Another phone on the account adds an event with a reminder and renames one.
		String token = am.peekAuthToken(account, "Full access");
		String userId = am.getUserData(account, "userObjectId");
		Elemento walk = StartTest.event("Walk", today);
		walk.alarmas = "N|0";
		// Writes straight to the server with the account's token and user id, as another phone on
		// the same account would.
		new ParseComServerAccessor().putElemento(token, userId, walk);
		dentist.asunto = "Dentist moved";
		new ParseComServerAccessor().modifyElemento(token, userId, dentist);
		sync(account);
		// The server's changes come down once and are not sent back.
		Elemento walkRow = rows("Walk").get(0);
		// A re-upload of Walk by the next sync would change this stamp.
		String stamp = onServer(walkRow.objectId).get("updatedAt").getAsString();
		sync(account);
		assertEquals(1, rows("Walk").size());
		assertEquals(stamp, onServer(walkRow.objectId).get("updatedAt").getAsString());
		// The three objects are Dentist, Gym (marked deleted) and Walk.
		assertEquals(3, server.objects.size());

		long walkId = walkRow.id;
		// Walk's reminder must come down as exactly one alarmas row tied to the new local id.
		Cursor reminders = store.database.query("alarmas", null, "evento_id = ?", new String[]{"" + walkId}, null, null, null);
		assertEquals(1, reminders.getCount());
		reminders.close();
		MainActivity main = StartTest.launch();
		// Clicking today's cell loads that day's events into the list.
		StartTest.currentMonthPage(main.monthPager).findViewWithTag(today).performClick();
		ListView list = (ListView) main.findViewById(R.id.month_day_list);
		// Two items are expected, Dentist moved and Walk, because Gym was deleted.
		until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			shown.add(((Elemento) list.getAdapter().getItem(i)).asunto);
		// The list order is not what this test checks, so the titles are sorted before comparing.
		Collections.sort(shown);
		assertEquals("[Dentist moved, Walk]", shown.toString());
	}
}
