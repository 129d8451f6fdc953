/*
 * Stand-in for the metadata and cover readers of the native book library: title, author,
 * annotation and publisher from an EPUB's package document or an FB2's description (else the file
 * name), the cover image an EPUB names, and a plain generated cover (one solid colour, PNG) for a
 * book that has none.
 */
package com.cyvevo.shadows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class BookMeta {

	String title;
	String author;
	String annotation;
	String publisher;

	static BookMeta read(File file) {
		BookMeta meta = new BookMeta();
		try {
			String ext = BookDb.extension(file.getName());
			if ("epub".equals(ext)) {
				String opf = epubPackage(file);
				if (opf != null) {
					meta.title = tag(opf, "dc:title");
					meta.author = tag(opf, "dc:creator");
					meta.annotation = tag(opf, "dc:description");
					meta.publisher = tag(opf, "dc:publisher");
				}
			} else if ("fb2".equals(ext)) {
				String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
				String titleInfo = inner(xml, "title-info");
				if (titleInfo != null) {
					meta.title = tag(titleInfo, "book-title");
					String author = inner(titleInfo, "author");
					if (author != null) {
						String name = join(tag(author, "first-name"), tag(author, "last-name"));
						meta.author = name.length() > 0 ? name : tag(author, "nickname");
					}
					meta.annotation = tag(titleInfo, "annotation");
				}
				String publishInfo = inner(xml, "publish-info");
				if (publishInfo != null)
					meta.publisher = tag(publishInfo, "publisher");
			}
		} catch (IOException e) {
			// the file name stands in below
		}
		if (meta.title == null || meta.title.length() == 0) {
			String name = file.getName();
			int dot = name.lastIndexOf('.');
			meta.title = dot > 0 ? name.substring(0, dot) : name;
		}
		return meta;
	}

	/**
	 * The cover of the book: the image an EPUB names as its cover, else a plain PNG of the given
	 * size in a colour taken from the file name.
	 */
	static byte[] cover(String path, int width, int height) {
		File file = new File(path);
		if (!file.isFile())
			return null;
		if ("epub".equals(BookDb.extension(file.getName()))) {
			byte[] image = epubCover(file);
			if (image != null)
				return image;
		}
		int rgb = 0x406080 ^ (file.getName().hashCode() & 0x3f3f3f);
		return plainPng(Math.max(1, width), Math.max(1, height), rgb);
	}

	private static String epubPackage(File file) throws IOException {
		ZipFile zip = new ZipFile(file);
		try {
			String container = entryText(zip, "META-INF/container.xml");
			if (container == null)
				return null;
			Matcher m = Pattern.compile("full-path\\s*=\\s*\"([^\"]+)\"").matcher(container);
			return m.find() ? entryText(zip, m.group(1)) : null;
		} finally {
			zip.close();
		}
	}

	private static byte[] epubCover(File file) {
		try {
			ZipFile zip = new ZipFile(file);
			try {
				String container = entryText(zip, "META-INF/container.xml");
				if (container == null)
					return null;
				Matcher m = Pattern.compile("full-path\\s*=\\s*\"([^\"]+)\"").matcher(container);
				if (!m.find())
					return null;
				String opfPath = m.group(1);
				String opf = entryText(zip, opfPath);
				if (opf == null)
					return null;
				String href = null;
				Matcher items = Pattern.compile("<item\\b[^>]*>").matcher(opf);
				String coverId = attr(find(opf, "<meta\\b[^>]*name\\s*=\\s*\"cover\"[^>]*>"), "content");
				while (items.find() && href == null) {
					String item = items.group();
					String props = attr(item, "properties");
					if ((props != null && props.contains("cover-image")) || (coverId != null && coverId.equals(attr(item, "id"))))
						href = attr(item, "href");
				}
				if (href == null)
					return null;
				String base = opfPath.contains("/") ? opfPath.substring(0, opfPath.lastIndexOf('/') + 1) : "";
				ZipEntry e = zip.getEntry(base + href);
				if (e == null)
					return null;
				InputStream in = zip.getInputStream(e);
				try {
					return in.readAllBytes();
				} finally {
					in.close();
				}
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	private static String entryText(ZipFile zip, String name) throws IOException {
		ZipEntry e = zip.getEntry(name);
		if (e == null)
			return null;
		InputStream in = zip.getInputStream(e);
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	private static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		return m.find() ? m.group() : null;
	}

	private static String attr(String element, String name) {
		if (element == null)
			return null;
		Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*\"([^\"]*)\"").matcher(element);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * The markup inside the first element of that name, or null.
	 */
	private static String inner(String xml, String name) {
		Matcher m = Pattern.compile("<" + Pattern.quote(name) + "(\\s[^>]*)?>(.*?)</" + Pattern.quote(name) + ">",
				Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(2) : null;
	}

	/**
	 * The text inside the first element of that name, markup dropped, or null.
	 */
	private static String tag(String xml, String name) {
		String inner = inner(xml, name);
		if (inner == null)
			return null;
		String text = inner.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
		text = text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
		return text.length() > 0 ? text : null;
	}

	private static String join(String a, String b) {
		return ((a != null ? a : "") + " " + (b != null ? b : "")).trim();
	}

	/**
	 * A PNG image of one colour (RGB, 8 bits).
	 */
	static byte[] plainPng(int width, int height, int rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			for (int y = 0; y < height; y++) {
				raw.write(0);
				for (int x = 0; x < width; x++) {
					raw.write((rgb >> 16) & 0xff);
					raw.write((rgb >> 8) & 0xff);
					raw.write(rgb & 0xff);
				}
			}
			Deflater deflater = new Deflater();
			deflater.setInput(raw.toByteArray());
			deflater.finish();
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			while (!deflater.finished())
				z.write(buf, 0, deflater.deflate(buf));
			deflater.end();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			writeInt(ihdr, width);
			writeInt(ihdr, height);
			ihdr.write(new byte[]{8, 2, 0, 0, 0});
			chunk(png, "IHDR", ihdr.toByteArray());
			chunk(png, "IDAT", z.toByteArray());
			chunk(png, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		writeInt(out, data.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write((v >>> 16) & 0xff);
		out.write((v >>> 8) & 0xff);
		out.write(v & 0xff);
	}
}
