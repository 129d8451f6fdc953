/*
 * Part of the reader engine stand-in: reads a book file into plain text with its title,
 * authors, language and table of contents. Plain text is read as it is; FB2, EPUB and HTML are
 * read as their markup with the tags dropped (paragraphs and headings end lines, headings make
 * the table of contents). A PDF (through PDFBox) stays open for its pages to be drawn; its text
 * is that of its pages, each character with the box it is drawn in.
 */
package com.cyvevo.shadows;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class ReaderBook {

	/** A heading: its level, title and where its text starts. */
	static final class TocEntry {
		final int level;
		final String title;
		final int offset;

		TocEntry(int level, String title, int offset) {
			this.level = level;
			this.title = title;
			this.offset = offset;
		}
	}

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Pattern TAG = Pattern.compile("<[^>]*>", Pattern.DOTALL);
	private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);");

	final String path;
	final String format;
	final StringBuilder text = new StringBuilder();
	final List<TocEntry> toc = new ArrayList<TocEntry>();
	final List<String> authors = new ArrayList<String>();
	String title = "";
	String language = "";
	/** A PDF: the open file, each page's size in points and where its text starts. */
	PDDocument pdf;
	final List<float[]> page_sizes = new ArrayList<float[]>();
	final List<Integer> page_starts = new ArrayList<Integer>();
	/** A PDF's characters' boxes (left, top, right, bottom as fractions of the page); null where none is drawn. */
	final List<float[]> boxes = new ArrayList<float[]>();

	private ReaderBook(String path, String format) {
		this.path = path;
		this.format = format;
	}

	/** Reads the book at path; throws when the file cannot be read. */
	static ReaderBook load(String path) throws IOException {
		File f = new File(path);
		String name = f.getName().toLowerCase(Locale.ENGLISH);
		ReaderBook b;
		if (name.endsWith(".epub")) {
			b = new ReaderBook(path, "EPUB");
			b.readEpub(f);
		} else if (name.endsWith(".fb2")) {
			b = new ReaderBook(path, "FB2");
			b.readFb2(new String(readAll(new FileInputStream(f)), charsetOf(readHead(f))));
		} else if (name.endsWith(".pdf")) {
			b = new ReaderBook(path, "PDF");
			b.readPdf(f);
		} else if (name.endsWith(".htm") || name.endsWith(".html") || name.endsWith(".xhtml")) {
			b = new ReaderBook(path, "HTML");
			b.readHtml(new String(readAll(new FileInputStream(f)), UTF8));
		} else {
			b = new ReaderBook(path, "TXT");
			b.readPlain(new String(readAll(new FileInputStream(f)), UTF8));
		}
		if (b.title.length() == 0) {
			String n = f.getName();
			int dot = n.lastIndexOf('.');
			b.title = dot > 0 ? n.substring(0, dot) : n;
		}
		// a book ends with a line end, so every line has one
		if (b.text.length() == 0 || b.text.charAt(b.text.length() - 1) != '\n')
			b.text.append('\n');
		return b;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static String readHead(File f) throws IOException {
		FileInputStream in = new FileInputStream(f);
		try {
			byte[] buf = new byte[200];
			int n = in.read(buf);
			return n <= 0 ? "" : new String(buf, 0, n, "ISO-8859-1");
		} finally {
			in.close();
		}
	}

	/** The encoding an XML declaration names, UTF-8 when none. */
	private static Charset charsetOf(String head) {
		Matcher m = Pattern.compile("encoding=[\"']([^\"']+)[\"']").matcher(head);
		try {
			return m.find() ? Charset.forName(m.group(1)) : UTF8;
		} catch (Exception e) {
			return UTF8;
		}
	}

	static String decodeEntities(String s) {
		Matcher m = ENTITY.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String e = m.group(1);
			String r;
			if (e.startsWith("#x"))
				r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
			else if (e.startsWith("#"))
				r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
			else if (e.equals("amp"))
				r = "&";
			else if (e.equals("lt"))
				r = "<";
			else if (e.equals("gt"))
				r = ">";
			else if (e.equals("quot"))
				r = "\"";
			else if (e.equals("apos"))
				r = "'";
			else if (e.equals("nbsp"))
				r = " ";
			else
				r = m.group(0);
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** Text of markup with the tags dropped and spaces collapsed. */
	static String stripTags(String markup) {
		return decodeEntities(TAG.matcher(markup).replaceAll(" ")).replaceAll("\\s+", " ").trim();
	}

	private void addParagraph(String p) {
		if (p.length() > 0)
			text.append(p).append('\n');
	}

	private void readPlain(String s) {
		if (s.length() > 0 && s.charAt(0) == '\uFEFF')
			s = s.substring(1);
		s = s.replace("\r\n", "\n").replace('\r', '\n');
		for (String line : s.split("\n", -1)) {
			String t = line.trim();
			text.append(t).append('\n');
		}
		while (text.length() > 1 && text.charAt(text.length() - 1) == '\n' && text.charAt(text.length() - 2) == '\n')
			text.setLength(text.length() - 1);
	}

	private static String firstGroup(String s, String regex) {
		Matcher m = Pattern.compile(regex, Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(s);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * FB2: the title info gives title, authors and language; the bodies give the text, with each
	 * section title as a heading of the section's depth.
	 */
	private void readFb2(String xml) {
		String info = firstGroup(xml, "<title-info>(.*?)</title-info>");
		if (info != null) {
			String t = firstGroup(info, "<book-title>(.*?)</book-title>");
			if (t != null)
				title = stripTags(t);
			Matcher am = Pattern.compile("<author>(.*?)</author>", Pattern.DOTALL).matcher(info);
			while (am.find()) {
				String a = am.group(1);
				String first = firstGroup(a, "<first-name>(.*?)</first-name>");
				String last = firstGroup(a, "<last-name>(.*?)</last-name>");
				String nick = firstGroup(a, "<nickname>(.*?)</nickname>");
				StringBuilder sb = new StringBuilder();
				if (first != null)
					sb.append(stripTags(first));
				if (last != null)
					sb.append(sb.length() > 0 ? " " : "").append(stripTags(last));
				if (sb.length() == 0 && nick != null)
					sb.append(stripTags(nick));
				if (sb.length() > 0)
					authors.add(sb.toString());
			}
			String lang = firstGroup(info, "<lang>(.*?)</lang>");
			if (lang != null)
				language = stripTags(lang);
		}
		Matcher bm = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.DOTALL).matcher(xml);
		Pattern part = Pattern.compile("<(/?)(section|title|p|v|subtitle|text-author|empty-line)\\b[^>]*?(/?)>", Pattern.DOTALL);
		while (bm.find()) {
			String body = bm.group(1);
			Matcher m = part.matcher(body);
			int depth = 0;
			int last = 0;
			int title_start = -1;
			StringBuilder title_text = null;
			StringBuilder para = null;
			while (m.find()) {
				boolean closing = m.group(1).length() > 0;
				boolean empty = m.group(3).length() > 0;
				String tag = m.group(2);
				if (para != null)
					para.append(body, last, m.start());
				last = m.end();
				if (tag.equals("section")) {
					depth += closing ? -1 : 1;
				} else if (tag.equals("title")) {
					if (!closing) {
						title_start = text.length();
						title_text = new StringBuilder();
					} else if (title_text != null) {
						String t = title_text.toString().trim();
						if (t.length() > 0)
							toc.add(new TocEntry(Math.max(depth - 1, 0), t, title_start));
						title_text = null;
					}
				} else if (tag.equals("empty-line")) {
					text.append('\n');
				} else if (!closing && !empty) {
					para = new StringBuilder();
				} else if (closing && para != null) {
					String p = stripTags(para.toString());
					addParagraph(p);
					if (title_text != null && p.length() > 0)
						title_text.append(title_text.length() > 0 ? " " : "").append(p);
					para = null;
				}
			}
		}
	}

	/** HTML: the head's title, and the body's blocks as lines; h1..h6 are headings. */
	private void readHtml(String html) {
		String t = firstGroup(html, "<title[^>]*>(.*?)</title>");
		if (t != null && title.length() == 0)
			title = stripTags(t);
		appendHtmlBody(html);
	}

	private void appendHtmlBody(String html) {
		String body = firstGroup(html, "<body[^>]*>(.*)</body>");
		if (body == null)
			body = html;
		body = body.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " ");
		Matcher m = Pattern.compile("(?is)<(/?)(p|div|br|li|h[1-6]|tr|blockquote)\\b[^>]*>").matcher(body);
		int last = 0;
		int heading = -1;
		int heading_start = 0;
		while (m.find()) {
			String chunk = stripTags(body.substring(last, m.start()));
			last = m.end();
			String tag = m.group(2).toLowerCase(Locale.ENGLISH);
			boolean closing = m.group(1).length() > 0;
			if (chunk.length() > 0)
				text.append(chunk).append(' ');
			if (text.length() > 0 && text.charAt(text.length() - 1) == ' ')
				text.setCharAt(text.length() - 1, '\n');
			if (tag.startsWith("h") && tag.length() == 2) {
				if (!closing) {
					heading = tag.charAt(1) - '1';
					heading_start = text.length();
				} else if (heading >= 0) {
					String ht = text.substring(heading_start).trim();
					if (ht.length() > 0)
						toc.add(new TocEntry(heading, ht, heading_start));
					heading = -1;
				}
			}
		}
		String rest = stripTags(body.substring(last));
		if (rest.length() > 0)
			text.append(rest).append('\n');
	}

	/** EPUB: the package's metadata, and its spine's documents read in order as HTML. */
	private void readEpub(File f) throws IOException {
		ZipFile zip = new ZipFile(f);
		try {
			String container = entryText(zip, "META-INF/container.xml");
			String opf_path = container == null ? null : firstGroup(container, "full-path=\"([^\"]+)\"");
			String opf = opf_path == null ? null : entryText(zip, opf_path);
			if (opf == null)
				throw new IOException("No package document in " + f);
			String base = opf_path.indexOf('/') >= 0 ? opf_path.substring(0, opf_path.lastIndexOf('/') + 1) : "";
			String t = firstGroup(opf, "<dc:title[^>]*>(.*?)</dc:title>");
			if (t != null)
				title = stripTags(t);
			Matcher am = Pattern.compile("<dc:creator[^>]*>(.*?)</dc:creator>", Pattern.DOTALL).matcher(opf);
			while (am.find())
				authors.add(stripTags(am.group(1)));
			String lang = firstGroup(opf, "<dc:language[^>]*>(.*?)</dc:language>");
			if (lang != null)
				language = stripTags(lang);
			Matcher items = Pattern.compile("<item\\b[^>]*>", Pattern.DOTALL).matcher(opf);
			java.util.HashMap<String, String> hrefs = new java.util.HashMap<String, String>();
			while (items.find()) {
				String it = items.group();
				String id = firstGroup(it, "\\bid=\"([^\"]+)\"");
				String href = firstGroup(it, "\\bhref=\"([^\"]+)\"");
				if (id != null && href != null)
					hrefs.put(id, href);
			}
			Matcher refs = Pattern.compile("<itemref\\b[^>]*idref=\"([^\"]+)\"", Pattern.DOTALL).matcher(opf);
			while (refs.find()) {
				String href = hrefs.get(refs.group(1));
				if (href == null)
					continue;
				String doc = entryText(zip, base + java.net.URLDecoder.decode(href, "UTF-8"));
				if (doc != null)
					appendHtmlBody(doc);
			}
		} finally {
			zip.close();
		}
	}

	/** PDF: the information's title and author, and each page's text, which ends with a line end. */
	private void readPdf(File f) throws IOException {
		pdf = Loader.loadPDF(f);
		PDDocumentInformation info = pdf.getDocumentInformation();
		if (info.getTitle() != null)
			title = info.getTitle().trim();
		if (info.getAuthor() != null && info.getAuthor().trim().length() > 0)
			authors.add(info.getAuthor().trim());
		PDFTextStripper stripper = new PDFTextStripper() {
			@Override
			protected void writeString(String s, List<TextPosition> positions) {
				PDRectangle page = getCurrentPage().getCropBox();
				for (TextPosition tp : positions) {
					float[] box = {tp.getXDirAdj() / page.getWidth(), (tp.getYDirAdj() - tp.getHeightDir()) / page.getHeight(),
							(tp.getXDirAdj() + tp.getWidthDirAdj()) / page.getWidth(), tp.getYDirAdj() / page.getHeight()};
					for (int i = 0; i < tp.getUnicode().length(); i++)
						addChar(tp.getUnicode().charAt(i), box);
				}
			}

			@Override
			protected void writeWordSeparator() {
				addChar(' ', null);
			}

			@Override
			protected void writeLineSeparator() {
				addChar('\n', null);
			}
		};
		for (int p = 0; p < pdf.getNumberOfPages(); p++) {
			PDRectangle box = pdf.getPage(p).getCropBox();
			page_sizes.add(new float[] {box.getWidth(), box.getHeight()});
			page_starts.add(text.length());
			stripper.setStartPage(p + 1);
			stripper.setEndPage(p + 1);
			stripper.getText(pdf);
			if (text.length() == page_starts.get(p) || text.charAt(text.length() - 1) != '\n')
				addChar('\n', null);
		}
	}

	private void addChar(char c, float[] box) {
		text.append(c);
		boxes.add(box);
	}

	private static String entryText(ZipFile zip, String name) throws IOException {
		ZipEntry e = zip.getEntry(name);
		return e == null ? null : new String(readAll(zip.getInputStream(e)), UTF8);
	}
}
