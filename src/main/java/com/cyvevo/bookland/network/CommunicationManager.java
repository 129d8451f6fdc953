/*
 * Client of the store server. Each public call builds a request, sends it through NetworkManager
 * and maps the XML answer with XmlMapper into the app's models. get parses an answer and turns a
 * server message whose status isn't "ok" into a ServerErrorException. authorize, register and
 * getLcpKeys parse without that check, so they can return the error code instead of throwing.
 * Calls made for the signed-in user first obtain a session token through AccountModel. getString
 * and postString turn any HTTP status other than 200 into an IOException.
 */
package com.cyvevo.bookland.network;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvevo.bookland.ConstantsOST;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.AccessToken;
import com.cyvevo.bookland.models.AccountInfo;
import com.cyvevo.bookland.models.AuthorizationResponse;
import com.cyvevo.bookland.models.CartItem;
import com.cyvevo.bookland.models.Category;
import com.cyvevo.bookland.models.Contributor;
import com.cyvevo.bookland.models.DownloadItem;
import com.cyvevo.bookland.models.FileFormat;
import com.cyvevo.bookland.models.FileModel;
import com.cyvevo.bookland.models.Item;
import com.cyvevo.bookland.models.ItemsList;
import com.cyvevo.bookland.models.Language;
import com.cyvevo.bookland.models.Money;
import com.cyvevo.bookland.models.PasswordRecoveryProcedureResponse;
import com.cyvevo.bookland.models.RegistrationResponse;
import com.cyvevo.bookland.mvc.model.AccountModel;
import com.cyvevo.bookland.mvc.model.AccountModel.AccountChangedException;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.util.StringUtils;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the store's requests, sends them through {@link NetworkManager} and turns the XML answers
 * (the Response* classes) into models. The server's address is the setting
 * {@link #PREF_BASE_URL} in the store's preferences; its default is the resource
 * R.string.store_base_url.
 * <p>
 * Requests, relative to that address: GET categories?lang; GET books?category&query&sort&dir&count&offset;
 * GET book?id&cover_width&cover_height; POST authorize (email, password); GET lcp_keys,
 * POST cart (items: "id:format,..."), GET owned_books?count&offset, GET owned_ids and
 * GET download_urls?id, each with the signed-in account's session_token; the checkout page is
 * checkout?cart_id, and download URLs are fetched with the session_token added.
 */
public class CommunicationManager {

	public static final String LOG_TAG = CommunicationManager.class.getSimpleName();

	/**
	 * Key of the base URL setting, in the preferences named {@link ConstantsOST#PREFERENCES_NAME}.
	 */
	public static final String PREF_BASE_URL = "CommunicationManager.baseUrl";

	/**
	 * Compared ignoring case, and only when a message with a status is present. A missing message
	 * or status counts as success.
	 */
	public static final String STATUS_OK = "ok";

	/**
	 * Sort orders of a books list. Each has the direction it starts with; a forced direction can't
	 * be changed.
	 */
	public enum SortOption {
		/**
		 * The only option with a forced direction. searchBooks also falls back to it when no
		 * option is given.
		 */
		SCORE("score", SortDirection.DESC, true),
		DATE("publication_date", SortDirection.DESC, false),
		TITLE("title", SortDirection.ASC, false),
		PRICE("price", SortDirection.ASC, false);

		/**
		 * The value sent as the "sort" parameter.
		 */
		public final String param;
		public final SortDirection dir;
		public final boolean force_dir;

		SortOption(String param, SortDirection dir, boolean force_dir) {
			this.param = param;
			this.dir = dir;
			this.force_dir = force_dir;
		}
	}

	public enum SortDirection {
		ASC("asc"), DESC("desc");

		/**
		 * The value sent as the "dir" parameter. searchBooks uses DESC when no direction is given.
		 */
		public final String param;

		SortDirection(String param) {
			this.param = param;
		}
	}

	/**
	 * The user's LCP keys, null when the server gave none; the response holds the reason.
	 */
	public static final class LcpInfo {
		/**
		 * One user_key per entry of the response's lcp_key list, in the same order. Null, never an
		 * empty array, when the list is missing or empty.
		 */
		public final String[] lcpKeys;
		public final ResponseLcpKeys responseLcpKeys;

		LcpInfo(String[] lcpKeys, ResponseLcpKeys responseLcpKeys) {
			this.lcpKeys = lcpKeys;
			this.responseLcpKeys = responseLcpKeys;
		}
	}

	/**
	 * The server answered with an error message.
	 */
	public static class ServerErrorException extends IOException {
		private static final long serialVersionUID = 1L;
		/**
		 * The server's message code, kept separate from the text so callers can branch on it.
		 */
		public final String code;

		public ServerErrorException(String code, String text) {
			super("server error " + code + ": " + text);
			this.code = code;
		}
	}

	private final Context context;
	private final NetworkManager networkManager;
	protected final XmlMapper xmlMapper;

	public CommunicationManager(Context context, NetworkManager networkManager) {
		this.context = context;
		this.networkManager = networkManager;
		xmlMapper = new XmlMapper();
		// Ignoring unknown properties lets extra elements in a server answer pass instead of
		// failing the whole parse.
		xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	/**
	 * The base URL is read from preferences on every call, so a changed setting applies to the
	 * next request.
	 */
	public String getBaseUrl() {
		SharedPreferences prefs = context.getSharedPreferences(ConstantsOST.PREFERENCES_NAME, Context.MODE_PRIVATE);
		String url = prefs.getString(PREF_BASE_URL, null);
		// An absent or empty setting falls back to the bundled resource.
		if (StringUtils.isEmpty(url)) {
			url = context.getString(R.string.store_base_url);
		}
		// Appends StringUtils.URL_SEPARATOR unless the URL already ends with it, so buildUrl can
		// join a path directly.
		return url.endsWith(StringUtils.URL_SEPARATOR) ? url : url + StringUtils.URL_SEPARATOR;
	}

	/**
	 * The category tree, in the device's language; the root holds the top-level categories.
	 */
	public Category getCategories() throws IOException, InterruptedException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		// Locale.getISO3Language gives a three-letter code, for example "eng" for English.
		params.put("lang", Locale.getDefault().getISO3Language());
		ResponseCategory response = get("categories", params, ResponseCategory.class);
		// A successful answer without a category element is treated as an I/O failure.
		if (response.category == null) {
			throw new IOException("no category tree");
		}
		// The root gets parent id -1, and each subcategory gets its parent's id.
		return toCategory(response.category, -1);
	}

	/**
	 * One page of the books of a category (none: all) that match the query (none: all).
	 */
	public ItemsList searchBooks(int categoryId, String query, SortOption sortOption, SortDirection sortDirection,
			int count, int offset) throws IOException, InterruptedException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		// An id of 0 or less leaves out the filter, so every category is searched.
		if (categoryId > 0) {
			params.put("category", Integer.toString(categoryId));
		}
		// A null or blank query is left out, which lists the books without a text filter.
		if (!StringUtils.isBlank(query)) {
			params.put("query", query);
		}
		params.put("sort", (sortOption != null ? sortOption : SortOption.SCORE).param);
		params.put("dir", (sortDirection != null ? sortDirection : SortDirection.DESC).param);
		params.put("count", Integer.toString(count));
		// count and offset are passed through as given. For example, count 20 with offset 40 asks
		// for the third page of twenty.
		params.put("offset", Integer.toString(offset));
		return toItemsList(get("books", params, ResponseBooks.class));
	}

	/**
	 * The details of one book, its cover sized for the given box.
	 */
	public Item getItem(String itemId, int coverWidth, int coverHeight) throws IOException, InterruptedException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("id", itemId);
		params.put("cover_width", Integer.toString(coverWidth));
		params.put("cover_height", Integer.toString(coverHeight));
		ResponseBooks response = get("book", params, ResponseBooks.class);
		// An answer without a book element is treated as an I/O failure.
		if (response.book == null) {
			throw new IOException("no book " + itemId);
		}
		Item item = toItem(response.book);
		// The cover was already sized by cover_width and cover_height, so the same URL serves as
		// the big picture.
		item.setPictureBigUrl(item.getPictureUrl());
		return item;
	}

	/**
	 * The LCP keys of the user the session token names.
	 */
	public LcpInfo getLcpKeys(String sessionToken) throws IOException, InterruptedException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("session_token", sessionToken);
		// parse is used instead of get, so an error message does not throw. The caller finds it in
		// the returned response.
		ResponseLcpKeys response = parse(getString("lcp_keys", params), ResponseLcpKeys.class);
		String[] keys = null;
		if (response.lcp_key != null && !response.lcp_key.isEmpty()) {
			keys = new String[response.lcp_key.size()];
			for (int i = 0; i < keys.length; i++) {
				keys[i] = response.lcp_key.get(i).user_key;
			}
		}
		return new LcpInfo(keys, response);
	}

	/**
	 * Signs the user in; an answer with an error message gives its code instead of a token.
	 */
	public AuthorizationResponse authorize(String email, String password) throws IOException, InterruptedException {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("email", email));
		form.add(new BasicNameValuePair("password", password));
		// Parsed without checkStatus, so a refused sign-in comes back as an error code. An HTTP
		// error still throws from postString.
		ResponseUser response = parse(postString("authorize", form), ResponseUser.class);
		AuthorizationResponse result = new AuthorizationResponse();
		result.setMessage(response.message);
		if (response.message != null && response.message.status != null
				&& !STATUS_OK.equalsIgnoreCase(response.message.status)) {
			result.setErrorCode(response.message.code);
		} else if (response.user != null) {
			AccessToken token = new AccessToken();
			token.setToken(response.user.session_token);
			// AccessToken.isValid compares this value with System.currentTimeMillis, so
			// session_expires is used as milliseconds since the epoch.
			token.setExparationDate(response.user.session_expires);
			result.setAccessToken(token);
			AccountInfo info = new AccountInfo();
			info.setFirstName(response.user.firstname);
			info.setLastname(response.user.lastname);
			result.setAccountInfo(info);
		}
		return result;
	}

	/**
	 * Makes an account; an answer with an error message gives its code.
	 */
	public RegistrationResponse register(String email, String password) throws IOException, InterruptedException {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("email", email));
		form.add(new BasicNameValuePair("password", password));
		// Like authorize, the error code is returned rather than thrown. A successful answer sets
		// only the message.
		ResponseBase response = parse(postString("register", form), ResponseBase.class);
		RegistrationResponse result = new RegistrationResponse();
		result.setMessage(response.message);
		if (response.message != null && response.message.status != null
				&& !STATUS_OK.equalsIgnoreCase(response.message.status)) {
			result.setErrorCode(response.message.code);
		}
		return result;
	}

	/**
	 * How the store recovers a password.
	 */
	public PasswordRecoveryProcedureResponse passwordRecoveryProcedure() throws IOException {
		try {
			// get checks the status, so an error message from the server throws
			// ServerErrorException here.
			return toPasswordRecovery(get("password_recovery", null, ResponsePasswordRecovery.class));
		} catch (InterruptedException e) {
			// Turns the interrupt into an InterruptedIOException, so callers only handle
			// IOException.
			throw new InterruptedIOException();
		}
	}

	/**
	 * Asks the store to send the password recovery instructions to the e-mail.
	 */
	public PasswordRecoveryProcedureResponse passwordRecoverySendEmail(String email) throws IOException {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("email", email));
		try {
			ResponsePasswordRecovery response = parse(postString("password_recovery_email", form),
					ResponsePasswordRecovery.class);
			// Unlike authorize, an error message here throws instead of being returned.
			checkStatus(response);
			return toPasswordRecovery(response);
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		}
	}

	/**
	 * Sends the cart of the signed-in user; gives the address of its checkout page.
	 */
	public String initPurchaseCart(List<CartItem> items) throws IOException, InterruptedException,
			AccountChangedException {
		// Builds the comma-separated list "id:format". For example, items 12/epub and 34/pdf give
		// "12:epub,34:pdf"; an empty cart gives an empty string.
		StringBuilder list = new StringBuilder();
		for (CartItem item : items) {
			if (list.length() > 0) {
				list.append(',');
			}
			list.append(item.getId()).append(':').append(item.getFormat());
		}
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		// sessionToken may renew the session before the post, and throws AccountChangedException
		// if the account changed.
		form.add(new BasicNameValuePair("session_token", sessionToken()));
		form.add(new BasicNameValuePair("items", list.toString()));
		ResponseCart response = parse(postString("cart", form), ResponseCart.class);
		checkStatus(response);
		// An answer without a cart id gives null instead of a checkout address, so callers must
		// handle null.
		if (StringUtils.isEmpty(response.cart_id)) {
			return null;
		}
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("cart_id", response.cart_id);
		// The checkout address is only built here, not requested.
		return buildUrl("checkout", params);
	}

	/**
	 * One page of the books the signed-in user owns.
	 */
	public ItemsList getOwnedItems(int count, int offset) throws IOException, InterruptedException,
			AccountChangedException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("session_token", sessionToken());
		params.put("count", Integer.toString(count));
		params.put("offset", Integer.toString(offset));
		return toItemsList(get("owned_books", params, ResponseBooks.class));
	}

	/**
	 * The ids of every book the signed-in user owns.
	 */
	public List<String> getOwnedIds() throws IOException, InterruptedException, AccountChangedException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("session_token", sessionToken());
		ResponseOwnedIds response = get("owned_ids", params, ResponseOwnedIds.class);
		List<String> ids = new ArrayList<String>();
		// A missing books element gives an empty list.
		if (response.books != null) {
			for (ResponseOwnedIds.Book book : response.books) {
				ids.add(book.id);
			}
		}
		return ids;
	}

	/**
	 * The addresses of the files of an owned book, one a format.
	 */
	public List<DownloadItem> getDirectDownloadUrls(String itemId) throws IOException, InterruptedException,
			AccountChangedException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("id", itemId);
		params.put("session_token", sessionToken());
		ResponseDownloadUrl response = get("download_urls", params, ResponseDownloadUrl.class);
		List<DownloadItem> items = new ArrayList<DownloadItem>();
		if (response.books != null) {
			for (ResponseDownloadUrl.Book book : response.books) {
				// Entries without a download URL are skipped, so the list can be shorter than the
				// formats the book has.
				if (!StringUtils.isEmpty(book.download_url)) {
					items.add(new DownloadItem(book.id, book.format, book.download_url));
				}
			}
		}
		return items;
	}

	/**
	 * GET of a download address for the signed-in user.
	 */
	public HttpResponse getAuthDownloadResponse(String url) throws IOException, InterruptedException,
			AccountChangedException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("session_token", sessionToken());
		// The token is joined with "&" when the URL already has a query and with "?" otherwise.
		// The HTTP status is not checked here; the raw response is returned.
		return networkManager.executeHTTPGET(url + (url.indexOf('?') >= 0 ? "&" : "?")
				+ StringUtils.getParamsString(params, true));
	}

	/**
	 * The session token of the signed-in account, renewed first when it has expired.
	 */
	protected String sessionToken() throws IOException, InterruptedException, AccountChangedException {
		// The session is validated before the token is read, so an expired token is renewed first.
		AccountModel accountModel = ModelsFactory.getAccountModel();
		accountModel.validateSessionIfNeeded();
		return accountModel.getAccessToken().getToken();
	}

	// REQUESTS

	protected String buildUrl(String path, Map<String, String> params) {
		String url = getBaseUrl() + path;
		// Null or empty params give the bare base URL plus path.
		if (params != null && !params.isEmpty()) {
			url += "?" + StringUtils.getParamsString(params, true);
		}
		return url;
	}

	/**
	 * GET of path with params; the answer's text, or an IOException for an HTTP error.
	 */
	protected String getString(String path, Map<String, String> params) throws IOException, InterruptedException {
		HttpResponse response = networkManager.executeHTTPGET(buildUrl(path, params));
		int status = response.getStatusLine().getStatusCode();
		String body = NetworkManager.getStringFromResponse(response);
		// Only 200 is accepted; any other status, including other 2xx codes, throws, and the body
		// already read is discarded.
		if (status != 200) {
			throw new IOException("HTTP " + status);
		}
		return body;
	}

	/**
	 * POST of the form to path; the answer's text, or an IOException for an HTTP error.
	 */
	protected String postString(String path, List<NameValuePair> form) throws IOException, InterruptedException {
		HttpResponse response = networkManager.executeHTTPPost(buildUrl(path, null),
				new UrlEncodedFormEntity(form, StringUtils.UTF_8));
		int status = response.getStatusLine().getStatusCode();
		String body = NetworkManager.getStringFromResponse(response);
		if (status != 200) {
			throw new IOException("HTTP " + status);
		}
		return body;
	}

	protected <T extends ResponseBase> T get(String path, Map<String, String> params, Class<T> type)
			throws IOException, InterruptedException {
		// Malformed XML throws from parse before the status is checked.
		T response = parse(getString(path, params), type);
		checkStatus(response);
		return response;
	}

	protected <T extends ResponseBase> T parse(String xml, Class<T> type) throws IOException {
		return xmlMapper.readValue(xml, type);
	}

	/**
	 * Throws {@link ServerErrorException} when the answer's message is not "ok".
	 */
	protected static void checkStatus(ResponseBase response) throws ServerErrorException {
		// A missing message or status passes, so only an explicit status other than "ok" throws.
		if (response.message != null && response.message.status != null
				&& !STATUS_OK.equalsIgnoreCase(response.message.status)) {
			throw new ServerErrorException(response.message.code, response.message.text);
		}
	}

	// MODELS

	private static ItemsList toItemsList(ResponseBooks response) {
		// An answer without a books element gives an empty list with count, offset and total all
		// 0.
		ItemsList itemsList = new ItemsList();
		if (response.books != null) {
			if (response.books.books != null) {
				for (ResponseBooks.Book book : response.books.books) {
					itemsList.getItems().add(toItem(book));
				}
			}
			itemsList.setCount(itemsList.getItems().size());
			itemsList.setOffset(response.books.offset);
			// The total comes from the server's "all" value, while count is the size of this page.
			itemsList.setTotalCount(response.books.all);
		}
		return itemsList;
	}

	private static PasswordRecoveryProcedureResponse toPasswordRecovery(ResponsePasswordRecovery response) {
		PasswordRecoveryProcedureResponse result = new PasswordRecoveryProcedureResponse();
		if (response.password_recovery != null) {
			// A type other than "email" or "webpage" leaves the type null, but the link is still
			// copied.
			if ("email".equalsIgnoreCase(response.password_recovery.type)) {
				result.setType(PasswordRecoveryProcedureResponse.Type.EMAIL);
			} else if ("webpage".equalsIgnoreCase(response.password_recovery.type)) {
				result.setType(PasswordRecoveryProcedureResponse.Type.WEBPAGE);
			}
			result.setLink(response.password_recovery.link);
		}
		return result;
	}

	private static Category toCategory(ResponseCategory.Category c, int parentId) {
		Category category = new Category();
		category.setId(c.id);
		category.setParentId(parentId);
		category.setName(c.label);
		category.setTotalBooksCount(c.count);
		List<Category> subCategories = new ArrayList<Category>();
		if (c.subcategories != null) {
			for (ResponseCategory.Category sub : c.subcategories) {
				// Recursion passes the current id down as each child's parent id.
				subCategories.add(toCategory(sub, c.id));
			}
		}
		category.setSubCategories(subCategories);
		return category;
	}

	protected static Item toItem(ResponseBooks.Book book) {
		Item item = new Item(book.id);
		item.setTitle(book.title);
		item.setDescription(book.summary);
		// Falls back to the EAN when no ISBN is given.
		item.setIsbn(book.isbn != null ? book.isbn : book.ean);
		item.setPublisher(book.publisher);
		item.setProtection(book.protection);
		item.setPagesNumber(book.number_of_pages);
		// The first four characters are parsed as the year. Shorter or non-numeric values leave it
		// at 0.
		if (book.publication_date != null && book.publication_date.length() >= 4) {
			try {
				item.setPublicationYear(Integer.parseInt(book.publication_date.substring(0, 4)));
			} catch (NumberFormatException e) {
				// no year
			}
		}
		// A special price wins only when it carries a value; otherwise the regular price is used.
		ResponseBooks.Price price = book.special_price != null && book.special_price.value != null
				? book.special_price : book.price;
		// Without a priced value the item's price stays null, so Item.isFree gives false.
		if (price != null && price.value != null) {
			item.setPrice(new Money(price.value, price.currency));
		}
		if (book.illustration != null) {
			item.setPictureUrl(book.illustration.url);
			if (book.illustration.width > 0 && book.illustration.height > 0) {
				item.setListPictureSize(new Item.PictureSize(book.illustration.width, book.illustration.height));
			}
		}
		if (book.sample != null) {
			item.setSampleUri(book.sample.url);
			item.setSampleType(book.sample.type);
		}
		List<FileModel> files = new ArrayList<FileModel>();
		if (book.multi_format != null) {
			for (ResponseBooks.File f : book.multi_format) {
				FileModel file = new FileModel(f.id);
				file.setSize(f.file_size);
				if (f.format != null) {
					// Locale.US keeps the upper-casing free of locale-specific rules, such as the
					// Turkish dotted i.
					file.setFileFormat(new FileFormat(f.format, f.format.toUpperCase(Locale.US)));
				}
				files.add(file);
			}
		}
		item.setFiles(files);
		List<Contributor> contributors = new ArrayList<Contributor>();
		if (book.authors != null) {
			for (ResponseBooks.Author a : book.authors) {
				contributors.add(new Contributor(a.name));
			}
		}
		item.setContributorsList(contributors);
		List<Category> categories = new ArrayList<Category>();
		if (book.categories != null) {
			for (ResponseBooks.CategoryRef ref : book.categories) {
				Category category = new Category();
				category.setId(ref.id);
				category.setName(ref.label);
				categories.add(category);
			}
		}
		item.setCategories(categories);
		List<Language> languages = new ArrayList<Language>();
		// At most one language is taken, from the single lang value.
		if (book.lang != null && book.lang.length() > 0) {
			languages.add(new Language(book.lang));
		}
		item.setLanguages(languages);
		return item;
	}
}
