/*
 * Robolectric tests that drive the store's screens against a local HTTP store server made fresh
 * for each test. setUp starts the server, boots the app against it and registers a user over HTTP.
 * Each test then opens a book's details page, signs in through the communication and account
 * managers, and steps through cart, checkout, owned books, downloads or notifications. Each
 * activity or service the app starts is built by hand from the intent its shadow recorded.
 * Checkout web pages are walked by browse, which offers each address to the page's WebViewClient
 * before fetching it.
 */
package com.cyvevo.bookland;

import static com.cyvevo.bookland.StoreHost.find;
import static com.cyvevo.bookland.StoreHost.idle;
import static com.cyvevo.bookland.StoreHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvevo.bookland.auth.StoreAccount;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.AuthorizationResponse;
import com.cyvevo.bookland.mvc.controller.activity.BookDetailsActivity;
import com.cyvevo.bookland.mvc.controller.activity.Handler3DSActivity;
import com.cyvevo.bookland.mvc.controller.activity.OwnedBooksActivity;
import com.cyvevo.bookland.mvc.controller.activity.PurchaseActivity;
import com.cyvevo.bookland.mvc.controller.activity.StartPageActivity;
import com.cyvevo.bookland.mvc.controller.adapter.OwnedBooksListAdapter;
import com.cyvevo.bookland.mvc.controller.dialogfragments.ConfirmationDialogFragment;
import com.cyvevo.bookland.mvc.controller.dialogfragments.ShopCartDialogFragment;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.services.BooksLoadService;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.host.AppProcess;
import com.cyvevo.stubs.store.StoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The store's cart, purchase, owned books and downloads against the replacement server, from a
 * book's details page or the owned books list.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	/**
	 * The user that setUp registers and signIn authorizes.
	 */
	private static final String EMAIL = "reader@example.org", PASSWORD = "secret";
	/**
	 * The book id that every details page in these tests opens.
	 */
	private static final String GREAT_EXPECTATIONS = "9780000000035";

	private StoreServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		// Started per test and closed in tearDown, so owned books and routes do not carry over
		// from one test to the next.
		server = new StoreServer().start();
		app = StoreHost.startStore(server);
		// The "@" is percent-encoded for the form body.
		post("register", "email=" + EMAIL.replace("@", "%40") + "&password=" + PASSWORD);
	}

	@After
	public void tearDown() {
		server.close();
	}

	@Test
	public void aBookAddedToTheCartShowsInItsDialogAndBadgeAndAnUnpaidCheckoutIsRefused() throws Exception {
		ActivityController<BookDetailsActivity> page = openDetails();
		BookDetailsActivity details = page.get();
		signIn(details);
		details.findViewById(R.id.btn_book_details_do_action).performClick();
		idle();
		DialogFragment dialog = (DialogFragment) details.getSupportFragmentManager()
				.findFragmentByTag(ShopCartDialogFragment.DIALOG_TAG);
		assertNotNull(dialog);
		assertEquals(1, ModelsFactory.getPurchaseModel().getShopCartSize());
		// With one book in the cart the cart menu item is enabled and its icon is a LayerDrawable.
		MenuItem cart = optionsMenu(details).findItem(R.id.shop_cart);
		assertTrue(cart.isEnabled());
		assertTrue(cart.getIcon() instanceof LayerDrawable);

		// The server does not take payment unless setPaying(true) is called, so this checkout
		// comes back to the start page with PAYMENT_REFUSED.
		PurchaseActivity purchase = checkout(dialog);
		Intent back = shadowOf(purchase).getNextStartedActivity();
		assertEquals(StartPageActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("PAYMENT_REFUSED", back.getData().getQueryParameter("result"));
		// The start page is built from the returned intent; afterwards the cart is empty and no
		// BooksLoadService start may be recorded.
		Robolectric.buildActivity(StartPageActivity.class, back).setup();
		idle();
		assertTrue(server.shop.owned(EMAIL).isEmpty());
		assertEquals(0, ModelsFactory.getPurchaseModel().getShopCartSize());
		// Drains every recorded service start, checking each one.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			assertNotEquals(BooksLoadService.class.getName(), i.getComponent().getClassName());
		}

		// a cart that can't be sent: the user leaves to check the connection, then empties the cart
		server.route("cart", r -> new StoreServer.Response(500, "text/plain", new byte[0]));
		details.findViewById(R.id.btn_book_details_do_action).performClick();
		idle();
		dialog = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag(ShopCartDialogFragment.DIALOG_TAG);
		// With the cart route answering 500, pressing checkout must bring up the confirmation
		// dialog.
		dialog.getView().findViewById(R.id.btn_access_to_card).performClick();
		waitFor(() -> details.getSupportFragmentManager().findFragmentByTag(ConfirmationDialogFragment.DIALOG_TAG) != null);
		// The dialog has to survive the page going to the background and back; cancelling it then
		// empties the cart and disables the cart item.
		StoreHost.leaveAndReturn(page, () -> true);
		((DialogFragment) details.getSupportFragmentManager().findFragmentByTag(ConfirmationDialogFragment.DIALOG_TAG))
				.getView().findViewById(R.id.btn_cancel).performClick();
		assertEquals(0, ModelsFactory.getPurchaseModel().getShopCartSize());
		assertFalse(optionsMenu(details).findItem(R.id.shop_cart).isEnabled());
	}

	@Test
	public void aPaidBookPassesThreeDSecureIsOwnedAndDownloads() throws Exception {
		// Makes the server accept the payment, so the checkout goes on to its 3-D Secure step.
		server.shop.setPaying(true);
		BookDetailsActivity details = openDetails().get();
		signIn(details);
		details.findViewById(R.id.btn_book_details_do_action).performClick();
		idle();
		PurchaseActivity purchase = checkout((DialogFragment) details.getSupportFragmentManager()
				.findFragmentByTag(ShopCartDialogFragment.DIALOG_TAG));

		// the checkout's 3-D Secure step opens in its own screen
		Intent secure = shadowOf(purchase).getNextStartedActivityForResult().intent;
		assertEquals(Handler3DSActivity.class.getName(), secure.getComponent().getClassName());
		Handler3DSActivity handler = Robolectric.buildActivity(Handler3DSActivity.class, secure).setup().get();
		WebView form = (WebView) handler.findViewById(R.id.web_form);
		// The loaded form page is fetched directly and its first href is taken as the confirm
		// link; "&amp;" is turned back to "&" because it came from HTML.
		String page = get(shadowOf(form).getLastLoadedUrl());
		Matcher confirm = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
		assertTrue(confirm.find());
		browse(form, confirm.group(1).replace("&amp;", "&"));
		// Following the link ends with the handler finishing with RESULT_OK.
		assertTrue(handler.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(handler).getResultCode());
		// The result is delivered to the purchase activity by hand; its web view's next address is
		// then walked to the start page.
		shadowOf(purchase).receiveResult(secure, Activity.RESULT_OK, null);
		WebView web = webView(purchase);
		browse(web, shadowOf(web).getLastLoadedUrl());

		Intent back = shadowOf(purchase).getNextStartedActivity();
		assertEquals("OK", back.getData().getQueryParameter("result"));
		StartPageActivity start = Robolectric.buildActivity(StartPageActivity.class, back).setup().get();
		idle();
		// The server now lists the book as owned by the user.
		assertEquals(List.of(GREAT_EXPECTATIONS), server.shop.owned(EMAIL));
		assertTrue(ModelsFactory.getPurchaseModel().isItemPurchased(GREAT_EXPECTATIONS));

		// the download, run as Android runs the started service
		ServiceController<BooksLoadService> service = Robolectric.buildService(BooksLoadService.class,
				StoreHost.nextStarted(app, BooksLoadService.class)).create().startCommand(0, 1);
		// waitFor polls the notifications until one carries the download success text.
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> notificationText(nm).contains(app.getString(R.string.download_book_notif_success)));
		File book = new File(ManagersFactory.getPrefferencesmanager().getDownloadDirecory(),
				GREAT_EXPECTATIONS + "_Great_Expectations.epub");
		assertTrue(book.getPath(), book.isFile());
		// The file request must carry the account's session token as a query parameter.
		assertTrue(server.getRequests().contains("files/" + GREAT_EXPECTATIONS + ".epub?session_token="
				+ ModelsFactory.getAccountModel().getAccessToken().getToken()));
		service.destroy();

		// the owned books list shows it
		Intent owned = shadowOf(start).getNextStartedActivity();
		// The start page's next started activity is the owned books list.
		assertEquals(OwnedBooksActivity.class.getName(), owned.getComponent().getClassName());
		OwnedBooksActivity ownedBooks = Robolectric.buildActivity(OwnedBooksActivity.class, owned).setup().get();
		ListView list = (ListView) ownedBooks.findViewById(R.id.lv_simple);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals("Great Expectations", ((OwnedBooksListAdapter) list.getAdapter()).getItemReal(0).getTitle());
	}

	@Test
	public void ownedBooksAreListedPageByPage() throws Exception {
		BookDetailsActivity details = openDetails().get();
		signIn(details);
		// The first 55 ids in the catalogue map's order; the catalogue must hold at least 55
		// books.
		List<String> ids = new ArrayList<String>(server.catalogue.books.keySet()).subList(0, 55);
		server.shop.own(EMAIL, ids);
		ActivityController<OwnedBooksActivity> ownedPage = Robolectric.buildActivity(OwnedBooksActivity.class).setup();
		OwnedBooksActivity owned = ownedPage.get();
		ListView list = (ListView) owned.findViewById(R.id.lv_simple);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 55 && list.isShown());
		// A request with offset=50 shows the list fetched past its first 50 books.
		assertTrue(server.getRequests().stream().anyMatch(r -> r.startsWith("owned_books?") && r.contains("offset=50")));

		// download all, confirmed after the user left the app and came back
		owned.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(owned).findItem(R.id.download_all_books));
		waitFor(() -> owned.getSupportFragmentManager().findFragmentByTag(ConfirmationDialogFragment.DIALOG_TAG) != null);
		// The confirmation dialog must survive leaving the app and coming back before it is
		// confirmed.
		StoreHost.leaveAndReturn(ownedPage, () -> true);
		((DialogFragment) owned.getSupportFragmentManager().findFragmentByTag(ConfirmationDialogFragment.DIALOG_TAG))
				.getView().findViewById(R.id.btn_ok).performClick();
		int loads = 0;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			loads += BooksLoadService.class.getName().equals(i.getComponent().getClassName()) ? 1 : 0;
		}
		// One BooksLoadService start for each of the 55 owned books.
		assertEquals(55, loads);
	}

	@Test
	public void anOwnedBookDownloadedIsScannedIntoTheLibraryAndOpensInTheReader() throws Exception {
		// The book is owned on the server before sign-in, so the store learns it only from the
		// owned books list.
		server.shop.own(EMAIL, List.of(GREAT_EXPECTATIONS));
		ActivityController<BookDetailsActivity> page = openDetails();
		signIn(page.get());
		// the owned books list tells the store which books are the user's
		ListView list = (ListView) Robolectric.buildActivity(OwnedBooksActivity.class).setup().get().findViewById(R.id.lv_simple);
		// The details page learns the book is the user's only after the owned books list has
		// loaded it.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		Button action = (Button) page.get().findViewById(R.id.btn_book_details_do_action);
		// The action button reads "Download" once the store knows the book is owned.
		waitFor(() -> "Download".equals(action.getText().toString()));
		action.performClick();
		Robolectric.buildService(BooksLoadService.class, StoreHost.nextStarted(app, BooksLoadService.class))
				.create().startCommand(0, 1);
		// peek leaves the recorded start in place; it is the scan request the finished load makes.
		waitFor(() -> shadowOf(app).peekNextStartedService() != null); // the load's end asks for a scan
		File book = new File(ManagersFactory.getPrefferencesmanager().getDownloadDirecory(), GREAT_EXPECTATIONS + "_Great_Expectations.epub");

		// scanned into the library once the page is left, the book opens from it in the reader
		page.pause().stop().destroy();
		// Runs the library scan as the main process would, after the details page is gone.
		StoreHost.scanInMainProcess(app);
		BookDetailsActivity details = openDetails().get();
		View open = details.findViewById(R.id.btn_book_details_do_open);
		assertEquals(View.VISIBLE, open.getVisibility());
		open.performClick();
		Intent view = shadowOf(details).getNextStartedActivity();
		assertEquals(ReaderActivity.class.getName(), view.getComponent().getClassName());
		// The reader is built under the process name its manifest entry declares.
		AppProcess.start(app.getPackageManager().getActivityInfo(view.getComponent(), 0).processName);
		ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, view).setup().get();
		View window = reader.getWindow().getDecorView();
		// Each pass advances the main looper by 50 ms and draws the window into a bitmap, until
		// the reader reports page 0 drawn.
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
			return ReaderContext.last_drawn_vpage == 0;
		});
		// The reader opened the downloaded file.
		assertEquals(book.getPath(), ReaderContext.getDocPath());
	}

	@Test
	public void aDownloadsNotificationOpensItsOwnBook() throws Exception {
		String pride = "9780000000011";
		server.shop.own(EMAIL, List.of(GREAT_EXPECTATIONS, pride));
		signIn(openDetails().get());
		ListView list = (ListView) Robolectric.buildActivity(OwnedBooksActivity.class).setup().get().findViewById(R.id.lv_simple);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2 && list.isShown());
		list.getChildAt(0).findViewById(R.id.btn_row_book_action).performClick();
		ServiceController<BooksLoadService> service = Robolectric.buildService(BooksLoadService.class,
				StoreHost.nextStarted(app, BooksLoadService.class)).create().startCommand(0, 1);
		// The first book's load has finished.
		waitFor(() -> ModelsFactory.getBooksLoaderModel().isFinished());

		// a moment later (the service shows progress at most every 400 ms) the next book's load,
		// held by the server, shows its notification
		Thread.sleep(500);
		// The latch holds every file request until it is counted down, keeping the second load in
		// progress; the request then ends with 404.
		CountDownLatch held = new CountDownLatch(1);
		server.route("files/", r -> {
			held.await();
			return new StoreServer.Response(404, "text/plain", new byte[0]);
		});
		list.getChildAt(1).findViewById(R.id.btn_row_book_action).performClick();
		// The second start goes to the same service instance with start id 2.
		service.get().onStartCommand(StoreHost.nextStarted(app, BooksLoadService.class), 0, 2);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits until two notifications are shown.
		waitFor(() -> shadowOf(nm).getAllNotifications().size() == 2);
		// its row's bar shows the load on the service's scale of 1000
		ProgressBar bar = (ProgressBar) list.getChildAt(1).findViewById(R.id.progress_load);
		waitFor(() -> bar.getVisibility() == View.VISIBLE);
		assertEquals(1000, bar.getMax());
		Notification loading = shadowOf(nm).getAllNotifications().stream().filter(n -> "Pride and Prejudice"
				.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))).findFirst().get();
		// The intent that tapping the second book's notification would send.
		Intent tapped = shadowOf(loading.contentIntent).getSavedIntent();
		// Released only after the intent is read, so the held request can end.
		held.countDown();
		Activity page = Robolectric.buildActivity(BookDetailsActivity.class, tapped).setup().get();
		// The page opened from the notification is the second book's, not the first's.
		assertEquals("Pride and Prejudice", ((TextView) page.findViewById(R.id.actionbar_title)).getText().toString());
	}

	// HELPERS

	private ActivityController<BookDetailsActivity> openDetails() {
		// A start page is needed so BookDetailsActivity.start has an activity to start from.
		Activity store = Robolectric.buildActivity(StartPageActivity.class).setup().get();
		idle(); // the store's book database connection
		BookDetailsActivity.start(store, "Great Expectations", GREAT_EXPECTATIONS, false);
		ActivityController<BookDetailsActivity> details = Robolectric.buildActivity(BookDetailsActivity.class,
				shadowOf(store).getNextStartedActivity()).setup();
		TextView title = (TextView) details.get().findViewById(R.id.tv_book_details_title);
		// The title is filled in asynchronously, so it is polled.
		waitFor(() -> "Great Expectations".equals(title.getText().toString()));
		return details;
	}

	/**
	 * Signs in as the store's sign-in task does: authorizes, keeps the account with its token and
	 * tells the account model.
	 */
	private void signIn(FragmentActivity activity) throws Exception {
		// authorize sends a real HTTP request to the test server.
		AuthorizationResponse response = ManagersFactory.getCommunicationManager().authorize(EMAIL, PASSWORD);
		AccountManager am = AccountManager.get(app);
		Account account = StoreAccount.getAccount(EMAIL);
		am.addAccountExplicitly(account, PASSWORD, null);
		StoreAccount.setAccountInfo(am, account, response.getAccountInfo());
		StoreAccount.setAccessToken(am, account, response.getAccessToken());
		ModelsFactory.getAccountModel().successSigned(EMAIL);
		// Rebuilds the options menu so items that depend on sign-in are refreshed.
		activity.supportInvalidateOptionsMenu();
		idle();
	}

	/**
	 * Goes from the cart dialog to the checkout page, which the test's browser follows.
	 */
	private PurchaseActivity checkout(DialogFragment dialog) throws Exception {
		dialog.getView().findViewById(R.id.btn_access_to_card).performClick();
		Intent[] started = new Intent[1];
		// Reading the next started activity removes it from the queue, so the array keeps what the
		// lambda polled.
		waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(PurchaseActivity.class.getName(), started[0].getComponent().getClassName());
		PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, started[0]).setup().get();
		WebView web = webView(purchase);
		// The checkout address carries the cart id.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.getBaseUrl() + "checkout?cart_id="));
		browse(web, shadowOf(web).getLastLoadedUrl());
		return purchase;
	}

	private static WebView webView(Activity activity) {
		return find(activity.getWindow().getDecorView(), WebView.class);
	}

	/**
	 * The WebView's part: each address goes to the page's client first, then is fetched, following
	 * redirects, until the client takes one or a page shows.
	 */
	private static void browse(WebView view, String url) throws Exception {
		while (true) {
			// An address the client takes, or one that is not http (a custom scheme), ends the
			// walk.
			if (shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url) || !url.startsWith("http")) {
				return;
			}
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			// Redirects are not followed automatically, so each Location is offered to the client
			// first.
			c.setInstanceFollowRedirects(false);
			int status = c.getResponseCode();
			// Any status that is not a 3xx redirect ends the walk, as the page would then be
			// shown.
			if (status / 100 != 3) {
				return;
			}
			url = c.getHeaderField("Location");
		}
	}

	private static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private void post(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		// getResponseCode sends the request; registration must answer 200.
		assertEquals(200, c.getResponseCode());
	}

	private static Menu optionsMenu(Activity activity) {
		// Filled through the panel callbacks, so both the create and prepare steps run and the
		// item states match what the user sees.
		Menu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	private static String notificationText(NotificationManager nm) {
		StringBuilder sb = new StringBuilder();
		// Title and text of every notification, one per line, so callers can search it with
		// contains.
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			sb.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(' ')
					.append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
		}
		return sb.toString();
	}

}
