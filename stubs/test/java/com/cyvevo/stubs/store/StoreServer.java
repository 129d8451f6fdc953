/*
 * Replacement of the online store's server, which can't be had: a small HTTP server on 127.0.0.1
 * (the JDK's com.sun.net.httpserver) answering the XML that CommunicationManager parses into the
 * Response* classes, computed from the catalogue it ships (Catalogue, store/catalogue.xml): the
 * category tree, search by category and words with sort, direction and paging, book details, cover
 * pictures and sample EPUBs, the accounts (StoreAccounts), and carts, purchases, owned books and
 * their files (Shop). Runs point the app's base URL setting at getBaseUrl(). Further requests are
 * added with route(path, handler).
 */
package com.cyvevo.stubs.store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StoreServer implements AutoCloseable {

	public static final String XML = "application/xml; charset=UTF-8";
	public static final String EPUB = "application/epub+zip";
	/** The disposition type of a file answer, spelled as the app's loader (BooksLoaderModel) reads it. */
	static final String ATTACHMENT = "attachement";

	/** One request: its method, path (without the leading slash), parameters and body. */
	public static class Request {
		public final String method, path;
		public final Map<String, String> params;
		public final byte[] body;
		public final HttpExchange exchange;

		Request(HttpExchange exchange, byte[] body) {
			this.exchange = exchange;
			this.method = exchange.getRequestMethod();
			this.path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
			this.body = body;
			this.params = parseParams(exchange.getRequestURI().getRawQuery());
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				params.putAll(parseParams(new String(body, StandardCharsets.UTF_8)));
			}
		}

		public String param(String name) {
			return params.get(name);
		}

		public int intParam(String name, int defaultValue) {
			String v = params.get(name);
			try {
				return v == null ? defaultValue : Integer.parseInt(v);
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
	}

	public static class Response {
		public final int status;
		public final String type;
		public final byte[] body;
		public final Map<String, String> headers = new LinkedHashMap<String, String>();

		public Response(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		public static Response xml(String xml) {
			return new Response(200, XML, xml.getBytes(StandardCharsets.UTF_8));
		}

		public Response header(String name, String value) {
			headers.put(name, value);
			return this;
		}
	}

	public interface Route {
		Response handle(Request request) throws Exception;
	}

	public final Catalogue catalogue;
	public final StoreAccounts accounts;
	public final Shop shop;
	private final Map<String, Route> routes = new ConcurrentHashMap<String, Route>();
	private final List<String> requests = new ArrayList<String>();
	private HttpServer server;

	public StoreServer() {
		this(Catalogue.load());
	}

	public StoreServer(Catalogue catalogue) {
		this.catalogue = catalogue;
		route("categories", this::categories);
		route("books", this::books);
		route("book", this::book);
		route("covers/", this::cover);
		route("samples/", this::sample);
		accounts = new StoreAccounts(this);
		shop = new Shop(this);
	}

	/** Answers path (or, ending in '/', every path below it) with the handler. */
	public void route(String path, Route handler) {
		routes.put(path, handler);
	}

	public StoreServer start() throws IOException {
		return start(0);
	}

	public StoreServer start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::exchange);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return this;
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** The paths with their query of the requests served so far, oldest first. */
	public synchronized List<String> getRequests() {
		return new ArrayList<String>(requests);
	}

	@Override
	public void close() {
		if (server != null) {
			server.stop(0);
		}
	}

	private void exchange(HttpExchange exchange) throws IOException {
		Response response;
		try {
			byte[] body = readAll(exchange.getRequestBody());
			Request request = new Request(exchange, body);
			synchronized (this) {
				String query = exchange.getRequestURI().getRawQuery();
				requests.add(request.path + (query != null ? "?" + query : ""));
			}
			Route route = routes.get(request.path);
			if (route == null) {
				for (Map.Entry<String, Route> e : routes.entrySet()) {
					if (e.getKey().endsWith("/") && request.path.startsWith(e.getKey())) {
						route = e.getValue();
					}
				}
			}
			response = route != null ? route.handle(request)
					: new Response(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			response = new Response(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		exchange.getResponseHeaders().set("Content-Type", response.type);
		for (Map.Entry<String, String> h : response.headers.entrySet()) {
			exchange.getResponseHeaders().set(h.getKey(), h.getValue());
		}
		exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(response.body);
		}
	}

	// XML

	/** The answer's root with an "ok" message around the given elements. */
	public static String ok(String service, String content) {
		return answer("ok", "000", "OK", service, content);
	}

	/** An error answer with the code and text the app reads. */
	public static String error(String service, String code, String text) {
		return answer("error", code, text, service, "");
	}

	private static String answer(String status, String code, String text, String service, String content) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response api_version=\"1\">"
				+ "<message><status>" + status + "</status><code>" + esc(code) + "</code><text>" + esc(text)
				+ "</text></message><service><name>" + esc(service) + "</name></service>" + content + "</response>";
	}

	public static String esc(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private String categoryXml(Catalogue.Category c) {
		StringBuilder sb = new StringBuilder();
		sb.append("<category id=\"").append(c.id).append("\" count=\"").append(catalogue.count(c)).append("\">");
		sb.append("<label>").append(esc(c.label)).append("</label>");
		if (!c.children.isEmpty()) {
			sb.append("<subcategories>");
			for (Catalogue.Category sub : c.children) {
				sb.append(categoryXml(sub));
			}
			sb.append("</subcategories>");
		}
		return sb.append("</category>").toString();
	}

	/** A book's element; the cover is sized to width x height. */
	public String bookXml(Request request, Catalogue.Book b, int width, int height) {
		String base = "http://" + request.exchange.getRequestHeaders().getFirst("Host") + "/";
		StringBuilder sb = new StringBuilder();
		sb.append("<book id=\"").append(esc(b.id)).append("\">");
		sb.append("<title>").append(esc(b.title)).append("</title>");
		sb.append("<price currency=\"EUR\" country=\"FR\">").append(b.price.toPlainString()).append("</price>");
		sb.append("<illustration role=\"cover\" width=\"").append(width).append("\" height=\"").append(height)
				.append("\" is_placeholder=\"0\">").append(esc(base + "covers/" + b.id + ".png?w=" + width + "&h=" + height))
				.append("</illustration>");
		sb.append("<sample type=\"").append(EPUB).append("\">").append(esc(base + "samples/" + b.id + ".epub"))
				.append("</sample>");
		sb.append("<multi_format>");
		for (String f : b.formats) {
			sb.append("<file id=\"").append(esc(b.id + "-" + f)).append("\"><format>").append(esc(f))
					.append("</format><protection>none</protection><number_of_pages>").append(b.pages)
					.append("</number_of_pages><file_size>").append(b.pages * 2000).append("</file_size></file>");
		}
		sb.append("</multi_format>");
		sb.append("<categories>");
		for (int c : b.categories) {
			Catalogue.Category cat = catalogue.categories.get(c);
			sb.append("<category id=\"").append(c).append("\">").append(esc(cat != null ? cat.label : ""))
					.append("</category>");
		}
		sb.append("</categories>");
		sb.append("<authors><author function=\"author\" order=\"1\" main=\"1\">").append(esc(b.author))
				.append("</author></authors>");
		sb.append("<number_of_pages>").append(b.pages).append("</number_of_pages>");
		sb.append("<isbn>").append(esc(b.id)).append("</isbn>");
		sb.append("<publisher>").append(esc(b.publisher)).append("</publisher>");
		sb.append("<summary>").append(esc(b.summary)).append("</summary>");
		sb.append("<lang>").append(esc(b.lang)).append("</lang>");
		sb.append("<format>").append(esc(b.formats.get(0))).append("</format>");
		sb.append("<publication_date>").append(esc(b.date)).append("</publication_date>");
		sb.append("<protection>none</protection>");
		return sb.append("</book>").toString();
	}

	// ROUTES

	private Response categories(Request request) {
		return Response.xml(ok("categories", categoryXml(catalogue.root)));
	}

	static final int LIST_COVER_WIDTH = 120, LIST_COVER_HEIGHT = 180;

	private Response books(Request request) {
		int categoryId = request.intParam("category", -1);
		String query = request.param("query");
		List<Catalogue.Book> found = new ArrayList<Catalogue.Book>();
		for (Catalogue.Book b : catalogue.bookList()) {
			if ((categoryId <= 0 || catalogue.inCategory(b, categoryId)) && catalogue.matches(b, query)) {
				found.add(b);
			}
		}
		Comparator<Catalogue.Book> order;
		String sort = request.param("sort");
		if ("title".equals(sort)) {
			order = Comparator.comparing(b -> b.title.toLowerCase());
		} else if ("price".equals(sort)) {
			order = Comparator.comparing(b -> b.price);
		} else if ("publication_date".equals(sort)) {
			order = Comparator.comparing(b -> b.date);
		} else {
			order = Comparator.comparingInt(b -> b.score);
		}
		if ("desc".equals(request.param("dir"))) {
			order = order.reversed();
		}
		found.sort(order.thenComparing(b -> b.id));
		int offset = Math.max(0, request.intParam("offset", 0));
		int count = Math.max(0, request.intParam("count", 50));
		List<Catalogue.Book> page = found.subList(Math.min(offset, found.size()), Math.min(offset + count, found.size()));
		StringBuilder sb = new StringBuilder();
		sb.append("<books count=\"").append(page.size()).append("\" offset=\"").append(offset).append("\" all=\"")
				.append(found.size()).append("\">");
		for (Catalogue.Book b : page) {
			sb.append(bookXml(request, b, LIST_COVER_WIDTH, LIST_COVER_HEIGHT));
		}
		sb.append("</books>");
		return Response.xml(ok("books", sb.toString()));
	}

	private Response book(Request request) {
		Catalogue.Book b = catalogue.books.get(request.param("id"));
		if (b == null) {
			return Response.xml(error("book", "404", "no such book"));
		}
		int width = request.intParam("cover_width", LIST_COVER_WIDTH);
		int height = request.intParam("cover_height", LIST_COVER_HEIGHT);
		return Response.xml(ok("book", bookXml(request, b, width, height)));
	}

	private Response cover(Request request) {
		String id = request.path.substring("covers/".length()).replaceFirst("\\.png$", "");
		Catalogue.Book b = catalogue.books.get(id);
		if (b == null) {
			return new Response(404, "text/plain", new byte[0]);
		}
		int width = Math.max(1, Math.min(1000, request.intParam("w", LIST_COVER_WIDTH)));
		int height = Math.max(1, Math.min(1500, request.intParam("h", LIST_COVER_HEIGHT)));
		int rgb = 0x404040 | (b.id.hashCode() & 0xbfbfbf);
		return new Response(200, "image/png", png(width, height, rgb));
	}

	private Response sample(Request request) throws IOException {
		String id = request.path.substring("samples/".length()).replaceFirst("\\.epub$", "");
		Catalogue.Book b = catalogue.books.get(id);
		if (b == null) {
			return new Response(404, "text/plain", new byte[0]);
		}
		return new Response(200, EPUB, epub(b, "Sample: " + b.title, b.summary))
				.header("Content-Disposition", ATTACHMENT + "; filename=\"sample.epub\"");
	}

	// FILES

	/** A PNG of one colour. */
	public static byte[] png(int width, int height, int rgb) {
		byte[] row = new byte[1 + width * 3];
		for (int x = 0; x < width; x++) {
			row[1 + x * 3] = (byte) (rgb >> 16);
			row[2 + x * 3] = (byte) (rgb >> 8);
			row[3 + x * 3] = (byte) rgb;
		}
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < height; y++) {
			raw.write(row, 0, row.length);
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!deflater.finished()) {
			idat.write(buf, 0, deflater.deflate(buf));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' }, 0, 8);
		java.nio.ByteBuffer ihdr = java.nio.ByteBuffer.allocate(13).putInt(width).putInt(height);
		ihdr.put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
		chunk(out, "IHDR", ihdr.array());
		chunk(out, "IDAT", idat.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
		out.write(t, 0, 4);
		out.write(data, 0, data.length);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
	}

	/** An EPUB of one chapter holding the title, the book's author and the text. */
	public static byte[] epub(Catalogue.Book b, String title, String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
			ZipEntry entry = new ZipEntry("mimetype");
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(mimetype.length);
			CRC32 crc = new CRC32();
			crc.update(mimetype);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(mimetype);
			put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" "
					+ "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile "
					+ "full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
			put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" "
					+ "version=\"2.0\" unique-identifier=\"id\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
					+ "<dc:identifier id=\"id\">" + esc(b.id) + "</dc:identifier><dc:title>" + esc(title) + "</dc:title>"
					+ "<dc:creator>" + esc(b.author) + "</dc:creator><dc:language>" + esc(b.lang) + "</dc:language>"
					+ "</metadata><manifest><item id=\"text\" href=\"text.xhtml\" media-type=\"application/xhtml+xml\"/>"
					+ "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/></manifest>"
					+ "<spine toc=\"ncx\"><itemref idref=\"text\"/></spine></package>");
			put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" "
					+ "version=\"2005-1\"><head><meta name=\"dtb:uid\" content=\"" + esc(b.id) + "\"/></head><docTitle><text>"
					+ esc(title) + "</text></docTitle><navMap><navPoint id=\"p1\" playOrder=\"1\"><navLabel><text>"
					+ esc(title) + "</text></navLabel><content src=\"text.xhtml\"/></navPoint></navMap></ncx>");
			put(zip, "OEBPS/text.xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\">"
					+ "<head><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1><p>" + esc(b.author)
					+ "</p><p>" + esc(text) + "</p></body></html>");
		}
		return bytes.toByteArray();
	}

	private static void put(ZipOutputStream zip, String name, String content) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(content.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}

	// HELPERS

	static Map<String, String> parseParams(String query) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (query == null || query.isEmpty()) {
			return params;
		}
		for (String pair : query.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return params;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/** Serves the catalogue on the port given (default 8470, the app's default base URL) until killed. */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8470;
		StoreServer server = new StoreServer().start(port);
		System.out.println("store server at " + server.getBaseUrl());
	}
}
