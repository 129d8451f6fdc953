/*
 * Drives the store's account flow end to end on Robolectric. Each test starts the store against a
 * new StoreServer, opens the sign-in page the way AccountManager.addAccount would, and fills its
 * forms through small view helpers that click, type and run the main looper. The field signInPage
 * holds the controller of the page opened last, which StoreHost.leaveAndReturn needs to send that
 * page away and bring it back while a server answer is pending. Results are read from the latest
 * toast, from the account model and from the server's own record of accounts.
 */
package com.cyvevo.bookland.auth;

import static com.cyvevo.bookland.StoreHost.idle;
import static com.cyvevo.bookland.StoreHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.StoreHost;
import com.cyvevo.bookland.mvc.controller.activity.StartPageActivity;
import com.cyvevo.bookland.mvc.model.AccountModel;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.slidingmenu.SlidingMenuItem;
import com.cyvevo.stubs.store.StoreAccounts;
import com.cyvevo.stubs.store.StoreServer;
import com.cyrevo.store.AccountHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.FutureTask;

/**
 * The store's account features against the replacement server, from the store's sign-in entry:
 * sign up, sign in, password recovery, switching accounts and logging out.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreAccountTest {

	/**
	 * One server per test, closed in tearDown, so accounts made in one test are gone in the next.
	 */
	private StoreServer server;
	private Application app;
	/**
	 * The store page whose options menu openSignIn and logOut build and tap.
	 */
	private StartPageActivity store;
	/**
	 * Replaced by each openSignIn, so it always refers to the sign-in page opened last.
	 */
	private ActivityController<StoreAuthenticatorActivity> signInPage;

	@Before
	public void setUp() throws Exception {
		server = new StoreServer().start();
		// Returns the application with the store wired to this server; AccountManager and
		// permissions are later looked up on it.
		app = StoreHost.startStore(server);
		// the manifest's authenticator, which Android registers at install
		shadowOf(AccountManager.get(app)).addAuthenticator(AccountHelper.AUTH_TOKEN_TYPE);
		// The intent that the primary store item of the sliding menu opens; the throwaway Activity
		// only provides the context getIntent needs.
		Intent intent = SlidingMenuItem.getIntent(Robolectric.buildActivity(Activity.class).setup().get(),
				SlidingMenuItem.BOOK_STORE_PRIMARY);
		// setup runs the lifecycle through resume, so the options menu can be built on this page
		// right away.
		store = Robolectric.buildActivity(StartPageActivity.class, intent).setup().get();
		idle();
	}

	@After
	public void tearDown() {
		server.close();
	}

	@Test
	public void signUpSignInRecoverSwitchAndLogOut() throws Exception {
		// sign up
		StoreAuthenticatorActivity auth = signUp("ann@example.org", "secret1");
		// Sign-up ends by finishing the page; waiting for that lets the toast and the model checks
		// below see the outcome.
		waitFor(auth::isFinishing);
		assertEquals("Your account was created", lastToast());
		assertEquals("ann@example.org", accounts().getEmail());
		assertTrue(accounts().isSessionValid());

		// an e-mail that has an account can't sign up again
		auth = signUp("ann@example.org", "other");
		// The same page stays open with its form still filled, and the next step reuses it.
		waitForToast("An account with this e-mail already exists");
		assertFalse(auth.isFinishing());

		// a second account, signed in with a wrong then the right password
		type(auth, R.id.dialog_create_account_email_edittext, "bob@example.org");
		click(auth, R.id.dialog_create_account_submit);
		waitFor(auth::isFinishing);
		assertEquals("bob@example.org", accounts().getEmail());
		auth = openSignIn();
		// Picking a listed account fills the username field, as the next line checks.
		clickAccount(auth, "ann@example.org");
		assertEquals("ann@example.org", text(auth, R.id.dialog_login_username));
		type(auth, R.id.dialog_login_password, "wrong");
		click(auth, R.id.btn_sign_in);
		waitForToast("Wrong e-mail or password");
		assertFalse(auth.isFinishing());
		// No session is logged in at this point, although the second account was signed in before
		// this page opened.
		assertFalse(accounts().isLogged());
		type(auth, R.id.dialog_login_password, "secret1");
		click(auth, R.id.btn_sign_in);
		waitFor(auth::isFinishing);
		assertEquals("ann@example.org", accounts().getEmail());

		// switch back to the other account, chosen from the accounts list
		auth = openSignIn();
		clickAccount(auth, "bob@example.org");
		type(auth, R.id.dialog_login_password, "other");
		// Tapped without idling, so the main looper does not run before leaveAndReturn takes the
		// page away.
		auth.findViewById(R.id.btn_sign_in).performClick();
		StoreHost.leaveAndReturn(signInPage, auth::isFinishing); // answered while the user is away
		assertEquals("bob@example.org", accounts().getEmail());

		// password recovery from the sign-in form
		StoreAuthenticatorActivity recovery = openSignIn();
		clickAccount(recovery, "ann@example.org");
		// both requests are answered while the user is away
		recovery.findViewById(R.id.btn_lost_password).performClick();
		// The recovery dialog is found under the tag "dialog"; its presence shows that the first
		// of the two answers arrived.
		StoreHost.leaveAndReturn(signInPage, () -> dialog(recovery) != null);
		// The fragment can exist before its view does, so the fields are read only once getView is
		// non-null.
		waitFor(() -> dialog(recovery).getView() != null);
		View dialog = dialog(recovery).getView();
		assertEquals("ann@example.org", ((EditText) dialog.findViewById(R.id.et_pass_recovery)).getText().toString());
		dialog.findViewById(R.id.btn_pass_recovery).performClick();
		StoreHost.leaveAndReturn(signInPage, () -> "The password recovery instructions were sent to your e-mail".equals(lastToast()));
		// A successful request closes the dialog.
		assertNull(dialog(recovery));
		// The server recorded exactly one recovery request, and it was for the first account.
		assertEquals(java.util.List.of("ann@example.org"), server.accounts.getRecoveryEmails());
		recovery.finish();

		// log out from the store's account menu
		String token = accounts().getAccessToken().getToken();
		assertNotNull(token);
		logOut();
		assertFalse(accounts().isLogged());
		assertNull(AccountHelper.getAccountEmail());
		assertNull(AccountManager.get(app).peekAuthToken(AccountHelper.getAccount("bob@example.org"),
				AccountHelper.AUTH_TOKEN_TYPE));
	}

	@Test
	public void aSessionTheServerNoLongerRenewsLogsOut() throws Exception {
		StoreAuthenticatorActivity auth = signUp("ann@example.org", "secret1");
		waitFor(auth::isFinishing);

		// the password was changed on the server; the renewal runs on a worker thread, as in the app
		server.route("authorize", r -> StoreServer.Response.xml(StoreServer.error("authorize", StoreAccounts.ERR_AUTH, "")));
		// The task returns the exception instead of throwing it, so the assertion can check its
		// type; a normal return gives null and fails that check.
		FutureTask<Exception> renewal = new FutureTask<Exception>(() -> {
			try {
				accounts().revalidateSession();
				return null;
			} catch (Exception e) {
				return e;
			}
		});
		new Thread(renewal).start();
		waitFor(renewal::isDone);
		// The message names what was caught, or reads "null" when nothing was.
		assertTrue(String.valueOf(renewal.get()), renewal.get() instanceof AccountModel.AccountChangedException);
		assertFalse(accounts().isLogged());
	}

	// HOST AND HELPERS

	/** Opens the sign-in page and submits its sign-up form with the e-mail and password. */
	private StoreAuthenticatorActivity signUp(String email, String password) throws Exception {
		StoreAuthenticatorActivity auth = openSignIn();
		// Switches the page to its create-account form.
		click(auth, R.id.btn_register_now);
		type(auth, R.id.dialog_create_account_email_edittext, email);
		type(auth, R.id.dialog_create_account_password_edittext, password);
		// click idles after the tap, but the server may answer later, so callers wait for a finish
		// or a toast.
		click(auth, R.id.dialog_create_account_submit);
		return auth;
	}

	/**
	 * Taps the store's sign-in entry and does Android's part of AccountManager.addAccount: binds
	 * the manifest's authenticator service, asks it to add an account and starts the activity it
	 * answers with.
	 */
	private StoreAuthenticatorActivity openSignIn() throws Exception {
		// Builds and prepares the options menu through the activity's panel callbacks, then
		// selects the login item as a tap would.
		android.view.Menu menu = new RoboMenu(store);
		store.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		store.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		store.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_login_icon));
		// The options the store passed to AccountManager.addAccount; null would mean the tap never
		// asked for an account.
		Bundle options = shadowOf(AccountManager.get(app)).getNextAddAccountOptions();
		assertNotNull(options);
		shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
		// The action Android binds authenticator services with, aimed at the app's own service
		// class.
		Intent bind = new Intent("android.accounts.AccountAuthenticator").setClass(app, StoreAuthenticatorService.class);
		IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
				Robolectric.buildService(StoreAuthenticatorService.class, bind).create().get().onBind(bind));
		// One-slot array, so the anonymous response can hand back the bundle.
		Bundle[] result = new Bundle[1];
		// The slot is read right after this call, so the authenticator must answer through
		// onResult before addAccount returns; errors and continuations are ignored and would leave
		// the slot null.
		authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
			@Override
			public void onResult(Bundle value) {
				result[0] = value;
			}

			@Override
			public void onRequestContinued() {
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
			}
		}, AccountHelper.AUTH_TOKEN_TYPE, AccountHelper.AUTH_TOKEN_TYPE, null, options);
		// The intent for the sign-in activity that the authenticator answered with.
		Intent intent = result[0].getParcelable(AccountManager.KEY_INTENT);
		// Kept in the field so that StoreHost.leaveAndReturn acts on this page.
		signInPage = Robolectric.buildActivity(StoreAuthenticatorActivity.class, intent).setup();
		StoreAuthenticatorActivity auth = signInPage.get();
		idle();
		return auth;
	}

	private void logOut() {
		android.view.Menu menu = new RoboMenu(store);
		store.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		store.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		// The overflow item's action view is a spinner, and its adapter rows carry the labels.
		IcsSpinner overflow = (IcsSpinner) menu.findItem(R.id.menu_overflow_icon).getActionView();
		for (int i = 0; i < overflow.getAdapter().getCount(); i++) {
			// Rows are matched by label text; with no break, every matching row is selected.
			if ("Log out".equals(String.valueOf(overflow.getAdapter().getItem(i)))) {
				// what the spinner tells when the user picks the row
				overflow.getOnItemSelectedListener().onItemSelected(overflow, null, i, i);
			}
		}
		idle();
		// reduce keeps the last DialogFragment, which is taken to be the confirmation just shown;
		// get throws if no dialog was added.
		DialogFragment confirm = (DialogFragment) store.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof DialogFragment).reduce((a, b) -> b).get();
		// Confirming runs the logout, and idle lets it finish before the assertions.
		confirm.getView().findViewById(R.id.btn_ok).performClick();
		idle();
	}

	private static AccountModel accounts() {
		return ModelsFactory.getAccountModel();
	}

	private static DialogFragment dialog(FragmentActivity activity) {
		// Null when the recovery dialog is not showing.
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
	}

	private static void clickAccount(Activity auth, String name) {
		ListView list = (ListView) auth.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are compared with the name; when none matches, nothing is clicked.
			if (name.equals(list.getAdapter().getItem(i))) {
				// The row view is taken as the list child at the same index as the adapter
				// position.
				list.performItemClick(list.getChildAt(i), i, i);
			}
		}
		idle();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/**
	 * Sets the text without idling; only a following click runs the looper.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Only the latest toast counts; earlier ones are not seen.
	 */
	private static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Polls until the latest toast has exactly this text.
	 */
	private static void waitForToast(String text) {
		waitFor(() -> text.equals(lastToast()));
	}
}
