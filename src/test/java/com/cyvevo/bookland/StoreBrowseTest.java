/*
 * Robolectric tests that browse the store against a local StoreServer. setUp starts the server and
 * the store's process, and each test opens the start page the way the sliding menu does. Tests tap
 * views, then poll the main looper through StoreHost.waitFor or idle until lists fill. They assert
 * on titles, prices, started intents and the paths the server was asked for. Robolectric records
 * started activities and services without running them, so the tests take the next started intent
 * and build the target themselves. The helpers read rows through the adapters, so rows that are
 * not laid out still count.
 */
package com.cyvevo.bookland;

import static com.cyvevo.bookland.StoreHost.find;
import static com.cyvevo.bookland.StoreHost.setNetwork;
import static com.cyvevo.bookland.StoreHost.idle;
import static com.cyvevo.bookland.StoreHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.android.volley.toolbox.NetworkImageView;
import com.cyvevo.bookland.models.Category;
import com.cyvevo.bookland.models.Item;
import com.cyvevo.bookland.mvc.controller.activity.BookDetailsActivity;
import com.cyvevo.bookland.mvc.controller.activity.CategoriesActivity;
import com.cyvevo.bookland.mvc.controller.activity.SearchActivity;
import com.cyvevo.bookland.mvc.controller.activity.StartPageActivity;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.network.CommunicationManager;
import com.cyvevo.bookland.services.BooksLoadService;
import com.cyvevo.bookland.util.SearchSuggestionProvider;
import com.cyvevo.slidingmenu.SlidingMenuItem;
import com.cyvevo.stubs.store.StoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Browsing the store against the replacement server, each test started from the store's entry in
 * the sliding menu.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreBrowseTest {

	/**
	 * A new server for each test. Its request log shows what the store actually fetched.
	 */
	private StoreServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		// The server starts first because startStore writes its base URL into the store's
		// preferences.
		server = new StoreServer().start();
		app = StoreHost.startStore(server);
	}

	@After
	public void tearDown() {
		// Closed after every test, so the next test's server and request log start empty.
		server.close();
	}

	@Test
	public void startPageTabsListTheServersBooks() {
		Activity store = openStore();
		// The tab labels are every TextView under the tab strip, in depth-first view order.
		assertEquals(List.of("Categories", "Recent", "Bestsellers", "Free"), texts(store.findViewById(R.id.view_pager_tabs)));
		ViewPager pager = store.findViewById(R.id.view_pager);
		// The start page opens on the second tab, index 1, and its books are the ones asserted
		// next.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(List.of("Great Expectations", "The War of the Worlds", "The Chemical History of a Candle", "The Moonstone"),
				waitForTitles(pager, 4));
	}

	@Test
	public void withoutNetworkTheOfflinePageShows() {
		// The network is off before the start page is created, so the page decides offline at
		// creation.
		setNetwork(app, false);
		Activity store = openStore();
		assertEquals(View.VISIBLE, store.findViewById(R.id.startpage_noinet_layout).getVisibility());
		assertEquals(View.GONE, store.findViewById(R.id.linear_view_pager_plus_tabs_container).getVisibility());
		// Offline, not a single request reached the server.
		assertTrue(server.getRequests().isEmpty());
	}

	@Test
	public void aCategoryListsItsSubcategoriesAndBooks() {
		Activity store = openStore();
		ViewPager pager = store.findViewById(R.id.view_pager);
		// Index 0 is the categories tab, whose rows are Category objects named by getName.
		pager.setCurrentItem(0);
		assertEquals(List.of("Fiction", "Non-fiction", "Selections"), waitForTitles(pager, 3));
		CategoriesActivity category = openCategory(store, currentList(pager), "Non-fiction");
		ViewPager categoryPager = (ViewPager) category.findViewById(R.id.view_pager);
		assertEquals(List.of("History", "Science"), waitForTitles(categoryPager, 2));
		// Page 1 of the category's pager holds its books. idle lets the pager create that page
		// before polling.
		categoryPager.setCurrentItem(1);
		idle();
		assertEquals(List.of("On the Origin of Species", "The Chemical History of a Candle", "De la démocratie en Amérique",
				"The History of the Decline and Fall of the Roman Empire"), waitForTitles(categoryPager, 4));
	}

	@Test
	public void sortingAndPagingChangeTheList() {
		Activity store = openStore();
		ViewPager pager = store.findViewById(R.id.view_pager);
		pager.setCurrentItem(0);
		waitForTitles(pager, 3);
		ViewPager fiction = (ViewPager) openCategory(store, currentList(pager), "Fiction").findViewById(R.id.view_pager);
		fiction.setCurrentItem(1);
		idle();
		// The first load shows 50 rows. Scrolling to the end later expects 62.
		assertEquals(50, waitForTitles(fiction, 50).size());

		// instantiateItem for position 1 gives that page's fragment. Its view holds the sort
		// controls used below.
		View page = ((Fragment) fiction.getAdapter().instantiateItem(fiction, 1)).getView();
		((Spinner) page.findViewById(R.id.spinner_sort_mode)).setSelection(CommunicationManager.SortOption.PRICE.ordinal());
		// The spinner's listener runs on the main looper, and the reload comes from a worker, so
		// idle comes before polling.
		idle();
		waitForItems(fiction, 50);
		// Ascending by price puts free books first, since amount reads "Free" as zero.
		assertEquals("Free", prices(currentList(fiction)).get(0));
		assertTrue(isSortedByPrice(currentList(fiction), true));

		// Clicking the direction checkbox reverses the order to descending.
		page.findViewById(R.id.checkbox_sort_dir).performClick();
		idle();
		waitForItems(fiction, 50);
		assertTrue(isSortedByPrice(currentList(fiction), false));

		// After the layout toggle the books show in the list, which must be visible before
		// scrolling.
		page.findViewById(R.id.toggle_covers_layout).performClick();
		idle();
		ListView list = currentList(fiction);
		assertEquals(View.VISIBLE, list.getVisibility());
		// Selecting the last row makes the list load more. It grows from 50 to 62 items, still in
		// descending order.
		list.setSelection(list.getCount() - 1);
		assertEquals(62, waitForItems(fiction, 62).size());
		assertTrue(isSortedByPrice(currentList(fiction), false));
	}

	@Test
	public void searchFindsBooksByWordsAndSavesTheQuery() {
		Activity store = openStore();
		// the window builds the options menu, as the action bar does on the device
		android.view.Menu menu = new RoboMenu(store);
		// Building the menu through the panel callbacks runs the activity's onCreateOptionsMenu
		// and onPrepareOptionsMenu into a RoboMenu.
		store.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		store.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		SearchView searchView = find(menu.findItem(R.id.search_widget).getActionView(), SearchView.class);
		// With submit true the query is sent at once, which starts a search intent rather than
		// updating the view.
		searchView.setQuery("sherlock holmes", true);
		Intent intent = shadowOf(store).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, intent.getAction());
		Activity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		ListView results = (ListView) search.findViewById(R.id.fragment_search_results).findViewById(R.id.lv_simple);
		List<String> titles = new ArrayList<String>();
		// Results come from a worker thread, so each poll refills the same final list the lambda
		// can touch.
		waitFor(() -> {
			titles.clear();
			titles.addAll(titles(results));
			return titles.size() == 2;
		});
		assertEquals(List.of("The Hound of the Baskervilles", "A Study in Scarlet"), titles);
		assertEquals("2 books found", ((TextView) search.findViewById(R.id.tv_search_result_count)).getText().toString());

		// The query is passed as the selection argument. A saved query whose text starts with it
		// comes back as a suggestion.
		Cursor suggestions = app.getContentResolver().query(
				Uri.parse("content://" + SearchSuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY),
				null, null, new String[] { "sherlock" }, null);
		assertTrue(suggestions.moveToFirst());
		assertEquals("sherlock holmes", suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		suggestions.close();
	}

	@Test
	public void bookDetailsShowTheServersDataAndTheSampleDownloads() throws Exception {
		Activity store = openStore();
		ViewPager pager = (ViewPager) store.findViewById(R.id.view_pager);
		// The grid is read only after the start page's four books have arrived.
		waitForTitles(pager, 4);
		View page = ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
		clickText(page.findViewById(R.id.gv_books_grid), "Great Expectations");
		Intent intent = shadowOf(store).getNextStartedActivity();
		assertEquals(BookDetailsActivity.class.getName(), intent.getComponent().getClassName());
		// The controller is kept so this page can be paused, stopped and destroyed later.
		ActivityController<BookDetailsActivity> shown = Robolectric.buildActivity(BookDetailsActivity.class, intent).setup();
		Activity details = shown.get();

		TextView title = (TextView) details.findViewById(R.id.tv_book_details_title);
		// The title is filled only once the details answer arrives, so the wait ends on its text.
		waitFor(() -> "Great Expectations".equals(title.getText().toString()));
		assertEquals("Charles Dickens", text(details, R.id.tv_book_details_author));
		assertEquals("6.99 €", text(details, R.id.price));
		assertTrue(text(details, R.id.tv_book_details_description).startsWith("The orphan Pip rises"));
		assertTrue(text(details, R.id.tv_book_details_available_formats).startsWith("EPUB"));
		String cover = ((NetworkImageView) details.findViewById(R.id.iv_book_details_cover_image)).getImageUrl();
		// The cover URL asks the server for a 160 by 240 image.
		assertEquals(server.getBaseUrl() + "covers/9780000000035.png?w=160&h=240", cover);
		waitFor(() -> server.getRequests().contains("covers/9780000000035.png?w=160&h=240"));

		// the preview queues the sample's download, run as Android runs the started service
		details.findViewById(R.id.tv_book_details_preview).performClick();
		// nextStarted skips starts of other services. startCommand runs the download with flags 0
		// and startId 1.
		Robolectric.buildService(BooksLoadService.class, StoreHost.nextStarted(app, BooksLoadService.class))
				.create().startCommand(0, 1);
		waitFor(() -> shadowOf(app).peekNextStartedService() != null); // the load's end asks for a scan
		assertTrue(server.getRequests().contains("samples/9780000000035.epub"));
		File sample = new File(ManagersFactory.getPrefferencesmanager().getDownloadDirecory(), "9780000000035_sample.epub");
		assertTrue(sample.getPath(), sample.isFile());

		// scanned into the library once the page is left, the sample opens in the reader from it;
		// another book's page, which failed to load offline, keeps its error through the scan
		shown.pause().stop().destroy();
		// Offline, the next details page fails to load and shows its error view.
		setNetwork(app, false);
		clickText(page.findViewById(R.id.gv_books_grid), "The Moonstone");
		Activity failed = Robolectric.buildActivity(BookDetailsActivity.class, shadowOf(store).getNextStartedActivity()).setup().get();
		View error = failed.findViewById(R.id.v_error_description);
		waitFor(() -> error.getVisibility() == View.VISIBLE);
		setNetwork(app, true);
		// The scan runs in the main process, then the store's process is started again. idle
		// delivers whatever the scan posted, and the failed page must keep its error.
		StoreHost.scanInMainProcess(app);
		idle();
		assertEquals(View.VISIBLE, error.getVisibility());
		openStore();
		// The first details intent is reused, so this page shows Great Expectations again.
		details = Robolectric.buildActivity(BookDetailsActivity.class, intent).setup().get();
		TextView preview = (TextView) details.findViewById(R.id.tv_book_details_preview);
		// Once the library knows the sample, the preview's label changes to "Open sample".
		waitFor(() -> "Open sample".equals(preview.getText().toString()));
		preview.performClick();
		Intent reader = shadowOf(details).getNextStartedActivity();
		assertEquals("com.cyvevo.bookviewer.ReaderActivity", reader.getComponent().getClassName());
		assertEquals(Uri.fromFile(sample), reader.getData());
	}

	/**
	 * A plain Activity stands in as the caller, and SlidingMenuItem builds the store's intent from
	 * it. idle runs the work the start page posted.
	 */
	private Activity openStore() {
		Activity library = Robolectric.buildActivity(Activity.class).setup().get();
		Intent intent = SlidingMenuItem.getIntent(library, SlidingMenuItem.BOOK_STORE_PRIMARY);
		ActivityController<StartPageActivity> c = Robolectric.buildActivity(StartPageActivity.class, intent).setup();
		idle();
		return c.get();
	}

	// HELPERS

	private CategoriesActivity openCategory(Activity from, ListView list, String name) {
		// titles skips header rows, so the header count is added back to get the adapter position.
		// For example, one header with "Non-fiction" at title index 1 gives position 2. getChildAt
		// assumes rows are laid out from position 0.
		int position = titles(list).indexOf(name) + list.getHeaderViewsCount();
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Robolectric only records the start, so the category activity is built from the recorded
		// intent.
		assertEquals(CategoriesActivity.class.getName(), intent.getComponent().getClassName());
		CategoriesActivity category = Robolectric.buildActivity(CategoriesActivity.class, intent).setup().get();
		idle();
		return category;
	}

	/**
	 * Whether the prices the list's rows show ("Free" or "4.99 €") are in order.
	 */
	private static boolean isSortedByPrice(ListView list, boolean ascending) {
		List<String> prices = prices(list);
		// Compares neighbours only. For ascending order, "Free" then "4.99 €" gives c < 0 and
		// passes, and "4.99 €" then "2.99 €" gives c > 0 and fails. Equal prices pass in both
		// directions.
		for (int i = 1; i < prices.size(); i++) {
			int c = amount(prices.get(i - 1)).compareTo(amount(prices.get(i)));
			if (ascending ? c > 0 : c < 0) {
				return false;
			}
		}
		return true;
	}

	private static BigDecimal amount(String price) {
		// "4.99 €" splits on the space into "4.99". Anything other than "Free" must start with a
		// number.
		return price.equals("Free") ? BigDecimal.ZERO : new BigDecimal(price.split(" ")[0]);
	}

	/**
	 * The prices the list's book rows show, as the adapter draws them.
	 */
	private static List<String> prices(ListView list) {
		List<String> prices = new ArrayList<String>();
		// Rows that are not Items, such as headers, are skipped.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof Item) {
				// A null convertView makes the adapter draw each row fresh, including rows not on
				// screen.
				View row = list.getAdapter().getView(i, null, list);
				prices.add(((TextView) row.findViewById(R.id.tv_row_book_price)).getText().toString());
			}
		}
		return prices;
	}

	private List<Item> waitForItems(ViewPager pager, int count) {
		List<Item> items = new ArrayList<Item>();
		// The list is null until the page's view exists, and a null list adds no items. The wait
		// ends only when the count is exactly equal.
		waitFor(() -> {
			items.clear();
			ListView list = currentList(pager);
			for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
				if (list.getAdapter().getItem(i) instanceof Item) {
					items.add((Item) list.getAdapter().getItem(i));
				}
			}
			return items.size() == count;
		});
		return items;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Taps the row showing the text.
	 */
	private static void clickText(View root, String text) {
		View v = findText(root, text);
		// The matched text is often a child of the row, so this climbs parents to the first view
		// with a click listener.
		while (v != null && !v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		// performClick is true only when a listener ran. On failure the assertion message is the
		// text that was sought.
		assertTrue(text, v != null && v.performClick());
		idle();
	}

	private static View findText(View v, String text) {
		// Depth-first search, returning the first match in child order.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private List<String> waitForTitles(ViewPager pager, int count) {
		List<String> titles = new ArrayList<String>();
		waitFor(() -> {
			titles.clear();
			// Polls until exactly count titles show. A page without a view yet reads as no titles.
			titles.addAll(titles(currentList(pager)));
			return titles.size() == count;
		});
		return titles;
	}

	/**
	 * The list of the page the pager shows.
	 */
	private static ListView currentList(ViewPager pager) {
		// instantiateItem gives the fragment for the current position. Before its view is created
		// this returns null.
		Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		return page.getView() != null ? (ListView) page.getView().findViewById(R.id.lv_simple) : null;
	}

	private static List<String> titles(AdapterView<?> list) {
		List<String> titles = new ArrayList<String>();
		// A null list or adapter gives an empty list, which lets the waits keep polling.
		if (list != null && list.getAdapter() != null) {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object o = list.getAdapter().getItem(i);
				if (o instanceof Item) {
					titles.add(((Item) o).getTitle());
				} else if (o instanceof Category) {
					titles.add(((Category) o).getName());
				}
			}
		}
		return titles;
	}

	private static List<String> texts(View v) {
		List<String> texts = new ArrayList<String>();
		// A TextView counts as a leaf, so its own children, if any, are not searched.
		if (v instanceof TextView) {
			texts.add(((TextView) v).getText().toString());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return texts;
	}
}
