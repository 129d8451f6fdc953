/*
 * Stand-in data for the store's replacement server (StoreServer): the category tree and the books
 * of stubs/test/resources/store/catalogue.xml, read with the JDK's DOM parser.
 */
package com.cyvevo.stubs.store;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class Catalogue {

	public static final String RESOURCE = "/store/catalogue.xml";

	public static class Category {
		public final int id;
		public final String label;
		public final Category parent;
		public final List<Category> children = new ArrayList<Category>();

		Category(int id, String label, Category parent) {
			this.id = id;
			this.label = label;
			this.parent = parent;
		}

		/** This category or one below it. */
		public boolean contains(int categoryId) {
			if (id == categoryId) {
				return true;
			}
			for (Category c : children) {
				if (c.contains(categoryId)) {
					return true;
				}
			}
			return false;
		}
	}

	public static class Book {
		public String id, title, author, publisher, lang, date, summary;
		public BigDecimal price;
		public int pages, score;
		public List<Integer> categories = new ArrayList<Integer>();
		public List<String> formats = new ArrayList<String>();
	}

	public final Category root;
	public final Map<Integer, Category> categories = new LinkedHashMap<Integer, Category>();
	public final Map<String, Book> books = new LinkedHashMap<String, Book>();

	public Catalogue(InputStream in) throws Exception {
		Element doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		Element rootElement = null;
		NodeList nodes = doc.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n instanceof Element && ((Element) n).getTagName().equals("category")) {
				rootElement = (Element) n;
			} else if (n instanceof Element && ((Element) n).getTagName().equals("book")) {
				Element e = (Element) n;
				Book b = new Book();
				b.id = e.getAttribute("id");
				b.title = e.getAttribute("title");
				b.author = e.getAttribute("author");
				b.publisher = e.getAttribute("publisher");
				b.lang = e.getAttribute("lang");
				b.date = e.getAttribute("date");
				b.price = new BigDecimal(e.getAttribute("price"));
				b.pages = Integer.parseInt(e.getAttribute("pages"));
				b.score = Integer.parseInt(e.getAttribute("score"));
				for (String c : e.getAttribute("categories").trim().split("\\s+")) {
					b.categories.add(Integer.valueOf(c));
				}
				b.formats.addAll(Arrays.asList(e.getAttribute("formats").trim().split("\\s+")));
				b.summary = e.getTextContent().trim().replaceAll("\\s+", " ");
				books.put(b.id, b);
			}
		}
		root = readCategory(rootElement, null);
	}

	public static Catalogue load() {
		try (InputStream in = Catalogue.class.getResourceAsStream(RESOURCE)) {
			return new Catalogue(in);
		} catch (Exception e) {
			throw new IllegalStateException("can't read " + RESOURCE, e);
		}
	}

	private Category readCategory(Element e, Category parent) {
		Category c = new Category(Integer.parseInt(e.getAttribute("id")), e.getAttribute("label"), parent);
		categories.put(c.id, c);
		NodeList nodes = e.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element) {
				c.children.add(readCategory((Element) nodes.item(i), c));
			}
		}
		return c;
	}

	/** Whether the book is in the category or in one below it. */
	public boolean inCategory(Book book, int categoryId) {
		Category category = categories.get(categoryId);
		if (category == null) {
			return false;
		}
		for (int c : book.categories) {
			if (category.contains(c)) {
				return true;
			}
		}
		return false;
	}

	public int count(Category category) {
		int n = 0;
		for (Book b : books.values()) {
			if (inCategory(b, category.id)) {
				n++;
			}
		}
		return n;
	}

	/** The books holding every word of the query in their title, author or summary. */
	public boolean matches(Book book, String query) {
		if (query == null || query.trim().isEmpty()) {
			return true;
		}
		String text = (book.title + " " + book.author + " " + book.summary).toLowerCase();
		for (String word : query.toLowerCase().trim().split("\\s+")) {
			if (!text.contains(word)) {
				return false;
			}
		}
		return true;
	}

	public List<Book> bookList() {
		return Collections.unmodifiableList(new ArrayList<Book>(books.values()));
	}
}
