/*
 * Carts, purchases, owned books and their files for the store's replacement server (StoreServer),
 * added through its route(path, handler). The checkout page is billing, so it is a stand-in that
 * answers unpaid (the cart:// result is PAYMENT_REFUSED) unless test code calls setPaying(true);
 * then the cart's items become owned by the account that sent it (StoreAccounts), after a 3-D
 * Secure step.
 * Requests: POST cart (session_token, items "id:format,..."), GET checkout?cart_id,
 * GET 3ds?cart_id(&confirm=1), GET owned_ids, GET owned_books?count&offset, GET download_urls?id (each with
 * session_token) and GET files/ID.FORMAT?session_token, an EPUB built from the catalogue.
 */
package com.cyvevo.stubs.store;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class Shop {

	/** Where the checkout sends the app back; PurchaseActivity catches this scheme. */
	public static final String CART_RETURN = "cart://store.example/";
	/** Where the 3-D Secure step sends the app back; Handler3DSActivity catches this scheme. */
	public static final String SECURE_RETURN = "bookland://store.example/3ds";

	private static class Cart {
		final String owner;
		final Map<String, String> items = new LinkedHashMap<String, String>();
		boolean secured;

		Cart(String owner) {
			this.owner = owner;
		}
	}

	private final StoreServer server;
	private final Map<String, Cart> carts = new LinkedHashMap<String, Cart>();
	private final Map<String, Set<String>> owned = new LinkedHashMap<String, Set<String>>();
	private final AtomicInteger nextCart = new AtomicInteger(1);
	private volatile boolean paying;

	Shop(StoreServer server) {
		this.server = server;
		server.route("cart", this::cart);
		server.route("checkout", this::checkout);
		server.route("3ds", this::secure);
		server.route("owned_ids", this::ownedIds);
		server.route("owned_books", this::ownedBooks);
		server.route("download_urls", this::downloadUrls);
		server.route("files/", this::file);
	}

	/** Only tests call this: whether the billing stand-in accepts payments. */
	public void setPaying(boolean paying) {
		this.paying = paying;
	}

	/** The ids of the books the account of the e-mail owns, in the order they were bought. */
	public synchronized List<String> owned(String email) {
		Set<String> ids = email != null ? owned.get(email.toLowerCase()) : null;
		return ids == null ? new ArrayList<String>() : new ArrayList<String>(ids);
	}

	/** Only tests call this: the account of the e-mail owns the books, as if it had bought them. */
	public synchronized void own(String email, List<String> ids) {
		ownedSet(email).addAll(ids);
	}

	private synchronized Set<String> ownedSet(String email) {
		Set<String> ids = owned.get(email.toLowerCase());
		if (ids == null) {
			ids = new LinkedHashSet<String>();
			owned.put(email.toLowerCase(), ids);
		}
		return ids;
	}

	/** The e-mail of the account signed in on the request, null when none. */
	private String user(StoreServer.Request request) {
		StoreAccounts.User user = server.accounts.user(request);
		return user != null ? user.email : null;
	}

	private static StoreServer.Response notSignedIn(String service) {
		return StoreServer.Response.xml(StoreServer.error(service, StoreAccounts.ERR_SESSION, "session expired"));
	}

	private synchronized StoreServer.Response cart(StoreServer.Request request) {
		String email = user(request);
		if (email == null) {
			return notSignedIn("cart");
		}
		Cart cart = new Cart(email);
		String items = request.param("items");
		if (items != null) {
			for (String entry : items.split(",")) {
				String[] idFormat = entry.split(":", 2);
				if (server.catalogue.books.containsKey(idFormat[0])) {
					cart.items.put(idFormat[0], idFormat.length > 1 ? idFormat[1] : "epub");
				}
			}
		}
		if (cart.items.isEmpty()) {
			return StoreServer.Response.xml(StoreServer.error("cart", "400", "empty cart"));
		}
		String id = "c" + nextCart.getAndIncrement();
		carts.put(id, cart);
		return StoreServer.Response.xml(StoreServer.ok("cart", "<cart_id>" + id + "</cart_id>"));
	}

	/** An HTML page that sends the browser on to url at once. */
	private static StoreServer.Response redirect(String url) {
		String html = "<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + StoreServer.esc(url)
				+ "\"></head><body><a href=\"" + StoreServer.esc(url) + "\">continue</a></body></html>";
		return new StoreServer.Response(302, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8))
				.header("Location", url);
	}

	/** The cart:// address that ends the checkout with result for the cart and each of its items. */
	private static String cartResult(String result, Cart cart, String itemResult) {
		StringBuilder url = new StringBuilder(CART_RETURN).append("?result=").append(result);
		if (cart != null) {
			int k = 0;
			for (String id : cart.items.keySet()) {
				url.append("&item%5B").append(k).append("%5D%5Bid%5D=").append(id);
				url.append("&item%5B").append(k).append("%5D%5Bresult%5D=").append(itemResult);
				k++;
			}
		}
		return url.toString();
	}

	/**
	 * The checkout: an unknown cart ends as INVALID_CART_ID; without payment it ends as
	 * PAYMENT_REFUSED; with payment it first sends to the 3-D Secure step, and once that is
	 * confirmed it makes the items owned and ends as OK.
	 */
	private synchronized StoreServer.Response checkout(StoreServer.Request request) {
		Cart cart = carts.get(request.param("cart_id"));
		if (cart == null) {
			return redirect(cartResult("INVALID_CART_ID", null, null));
		}
		if (!paying) {
			return redirect(cartResult("PAYMENT_REFUSED", cart, "REFUSED"));
		}
		if (!cart.secured) {
			return redirect(server.getBaseUrl() + "3ds?cart_id=" + request.param("cart_id"));
		}
		carts.remove(request.param("cart_id"));
		ownedSet(cart.owner).addAll(cart.items.keySet());
		return redirect(cartResult("OK", cart, "OK"));
	}

	/**
	 * The 3-D Secure page of a cart; its confirm link (confirm=1) marks the cart secured and returns
	 * to the app through the bookland scheme.
	 */
	private synchronized StoreServer.Response secure(StoreServer.Request request) {
		String id = request.param("cart_id");
		Cart cart = carts.get(id);
		if (cart != null && "1".equals(request.param("confirm"))) {
			cart.secured = true;
			return redirect(SECURE_RETURN);
		}
		String html = "<html><body><p>3-D Secure</p><a id=\"confirm\" href=\"" + StoreServer.esc(server.getBaseUrl()
				+ "3ds?confirm=1&cart_id=" + id) + "\">confirm</a></body></html>";
		return new StoreServer.Response(200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private StoreServer.Response ownedIds(StoreServer.Request request) {
		String email = user(request);
		if (email == null) {
			return notSignedIn("owned_ids");
		}
		StringBuilder sb = new StringBuilder("<books>");
		for (String id : owned(email)) {
			sb.append("<book id=\"").append(StoreServer.esc(id)).append("\"/>");
		}
		sb.append("</books>");
		return StoreServer.Response.xml(StoreServer.ok("owned_ids", sb.toString()));
	}

	private StoreServer.Response ownedBooks(StoreServer.Request request) {
		String email = user(request);
		if (email == null) {
			return notSignedIn("owned_books");
		}
		List<String> ids = owned(email);
		int offset = Math.max(0, request.intParam("offset", 0));
		int count = Math.max(0, request.intParam("count", 50));
		List<String> page = ids.subList(Math.min(offset, ids.size()), Math.min(offset + count, ids.size()));
		StringBuilder sb = new StringBuilder();
		sb.append("<books count=\"").append(page.size()).append("\" offset=\"").append(offset).append("\" all=\"")
				.append(ids.size()).append("\">");
		for (String id : page) {
			sb.append(server.bookXml(request, server.catalogue.books.get(id), StoreServer.LIST_COVER_WIDTH, StoreServer.LIST_COVER_HEIGHT));
		}
		sb.append("</books>");
		return StoreServer.Response.xml(StoreServer.ok("owned_books", sb.toString()));
	}

	private StoreServer.Response downloadUrls(StoreServer.Request request) {
		String email = user(request);
		if (email == null) {
			return notSignedIn("download_urls");
		}
		String id = request.param("id");
		if (!owned(email).contains(id)) {
			return StoreServer.Response.xml(StoreServer.error("download_urls", "403", "not owned"));
		}
		StringBuilder sb = new StringBuilder("<books>");
		for (String format : server.catalogue.books.get(id).formats) {
			sb.append("<book id=\"").append(StoreServer.esc(id)).append("\" status=\"ok\"><download_url>")
					.append(StoreServer.esc(server.getBaseUrl() + "files/" + id + "." + format))
					.append("</download_url><format>").append(StoreServer.esc(format)).append("</format></book>");
		}
		sb.append("</books>");
		return StoreServer.Response.xml(StoreServer.ok("download_urls", sb.toString()));
	}

	/** The full book as an EPUB, to its owner only, whatever format was asked for. */
	private StoreServer.Response file(StoreServer.Request request) throws Exception {
		String name = request.path.substring("files/".length());
		String id = name.replaceFirst("\\.[^.]*$", "");
		Catalogue.Book b = server.catalogue.books.get(id);
		if (b == null || !owned(user(request)).contains(id)) {
			return new StoreServer.Response(403, "text/plain", "not owned".getBytes(StandardCharsets.UTF_8));
		}
		return new StoreServer.Response(200, StoreServer.EPUB, StoreServer.epub(b, b.title, b.summary))
				.header("Content-Disposition", StoreServer.ATTACHMENT + "; filename=\"" + b.title.replaceAll("[^A-Za-z0-9]+", "_") + ".epub\"");
	}
}
