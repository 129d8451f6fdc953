/*
 * Stand-in for the natives of GlobalUtils that the book data uses: the book database's creation
 * (migrateDB0), the supported book formats and their MIME names. For the start: the engine's
 * set-up from the resources the migration copied (initBasePlugins0), the application settings
 * (defaults from settings-app-dflt.ini, the user's values kept in settings-app.ini beside it, both
 * "key=value" lines) and a font file's family, weight, style and language read from its
 * TrueType/OpenType tables (getFontFileInfo0). For the sync's time check: the difference between
 * this machine's clock and an NTP server's, asked at the host and port the system property
 * ntp.server names (127.0.0.1:123 unless set; runs start com.cyvevo.stubs.ntp.TimeServer there).
 */
package com.cyvevo.shadows;

import com.cyvevo.books.fonts.FontFileInfo;
import com.cyvevo.books.fonts.FontLanguage;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

@Implements(className = "com.cyvevo.books.GlobalUtils")
public class ShadowGlobalUtils {

	/**
	 * Creates the book database, or brings its tables up to date.
	 */
	@Implementation
	protected static boolean migrateDB0(String dbfile) {
		BookDb db = BookDb.open(dbfile);
		if (db == null)
			return false;
		db.close();
		return true;
	}

	@Implementation
	protected static String[] getSupportedExtentions0() {
		return BookDb.FORMATS.keySet().toArray(new String[0]);
	}

	/**
	 * "application/epub+zip" gives "EPUB"; an unknown type is returned as it is.
	 */
	@Implementation
	protected static String getHumanFrendlyMimeType0(String mime) {
		for (Map.Entry<String, String> e : BookDb.FORMATS.entrySet())
			if (e.getValue().equals(mime))
				return e.getKey().toUpperCase(Locale.ENGLISH);
		return mime;
	}

	/**
	 * "EPUB" gives "application/epub+zip"; a name that is already a MIME type is returned as it
	 * is.
	 */
	@Implementation
	protected static String getMimeTypeFromHumanFrendly0(String humanMime) {
		if (humanMime == null)
			return null;
		String mime = BookDb.FORMATS.get(humanMime.toLowerCase(Locale.ENGLISH));
		return mime != null ? mime : humanMime;
	}

	public static final String NTP_SERVER_PROPERTY = "ntp.server";

	/**
	 * How far, in ms, this machine's clock is from the NTP server's; null when the server does
	 * not answer within 3 s.
	 */
	@Implementation
	protected static Integer getNetTimeDelta0() {
		String server = System.getProperty(NTP_SERVER_PROPERTY, "127.0.0.1:123");
		int colon = server.lastIndexOf(':');
		NTPUDPClient client = new NTPUDPClient();
		client.setDefaultTimeout(3000);
		try {
			TimeInfo info = client.getTime(InetAddress.getByName(server.substring(0, colon)),
					Integer.parseInt(server.substring(colon + 1)));
			long delta = Math.abs(info.getMessage().getTransmitTimeStamp().getTime() - info.getReturnTime());
			return (int) Math.min(delta, Integer.MAX_VALUE);
		} catch (IOException e) {
			return null;
		} finally {
			client.close();
		}
	}

	private static String resDir;
	private static final Properties appDefaults = new Properties();
	private static final Properties appSettings = new Properties();

	/**
	 * Loads the application settings from the resources dir; false when the migration has not
	 * copied them there.
	 */
	@Implementation
	protected static boolean initBasePlugins0(String resDir, String externalResDir, String nativeLibDir,
			String osVersion, String model, String deviceId) {
		ShadowGlobalUtils.resDir = resDir;
		appDefaults.clear();
		if (!load(new File(resDir, "settings-app-dflt.ini"), appDefaults))
			return false;
		loadAppSettings0();
		return true;
	}

	/**
	 * The user's value, else the default, else "".
	 */
	@Implementation
	protected static String getAppPropertyValue0(String qname) {
		String v = appSettings.getProperty(qname);
		if (v == null)
			v = appDefaults.getProperty(qname, "");
		return v;
	}

	@Implementation
	protected static void setAppPropertyValue0(String qname, String value) {
		appSettings.setProperty(qname, value == null ? "" : value);
	}

	@Implementation
	protected static void loadAppSettings0() {
		appSettings.clear();
		if (resDir != null)
			load(new File(resDir, "settings-app.ini"), appSettings);
	}

	@Implementation
	protected static void saveAppSettings0() {
		if (resDir == null)
			return;
		try {
			OutputStream out = new FileOutputStream(new File(resDir, "settings-app.ini"));
			try {
				appSettings.store(out, null);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static boolean load(File f, Properties into) {
		if (!f.canRead())
			return false;
		try {
			InputStream in = new FileInputStream(f);
			try {
				into.load(in);
			} finally {
				in.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Reads the family name (name table, typographic family else family), the weight and the
	 * italic bit (OS/2 table) of a TrueType/OpenType file; null when it is not one. A symbol
	 * cmap marks the font's language as Symbols.
	 */
	@Implementation
	protected static FontFileInfo getFontFileInfo0(String fileName) {
		try {
			RandomAccessFile f = new RandomAccessFile(fileName, "r");
			try {
				int tag = f.readInt();
				if (tag != 0x00010000 && tag != 0x4F54544F && tag != 0x74727565)
					return null;
				int numTables = f.readUnsignedShort();
				long nameOff = -1, os2Off = -1, cmapOff = -1;
				for (int i = 0; i < numTables; i++) {
					f.seek(12 + 16 * i);
					int t = f.readInt();
					f.readInt();
					long off = f.readInt() & 0xffffffffL;
					if (t == 0x6E616D65) nameOff = off;
					else if (t == 0x4F532F32) os2Off = off;
					else if (t == 0x636D6170) cmapOff = off;
				}
				if (nameOff < 0)
					return null;
				String family = readName(f, nameOff, 16);
				if (family == null)
					family = readName(f, nameOff, 1);
				if (family == null)
					return null;
				int weight = FontFileInfo.WEIGHT_NORMAL;
				String style = FontFileInfo.STYLE_NORMAL;
				if (os2Off >= 0) {
					f.seek(os2Off + 4);
					weight = f.readUnsignedShort();
					f.seek(os2Off + 62);
					if ((f.readUnsignedShort() & 1) != 0)
						style = "italic";
				}
				FontLanguage lang = FontLanguage.Unspecified;
				if (cmapOff >= 0) {
					f.seek(cmapOff + 2);
					int n = f.readUnsignedShort();
					for (int i = 0; i < n; i++) {
						f.seek(cmapOff + 4 + 8 * i);
						if (f.readUnsignedShort() == 3 && f.readUnsignedShort() == 0)
							lang = FontLanguage.Symbols;
					}
				}
				return new FontFileInfo(fileName, family, weight, style, lang, false);
			} finally {
				f.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * A Windows (UTF-16BE) record of nameId, else a Macintosh (Latin) one; null when there is none.
	 */
	private static String readName(RandomAccessFile f, long off, int nameId) throws IOException {
		f.seek(off + 2);
		int count = f.readUnsignedShort();
		long strings = off + f.readUnsignedShort();
		String mac = null;
		for (int i = 0; i < count; i++) {
			f.seek(off + 6 + 12 * i);
			int platform = f.readUnsignedShort();
			f.readUnsignedShort();
			f.readUnsignedShort();
			int id = f.readUnsignedShort();
			int len = f.readUnsignedShort();
			int soff = f.readUnsignedShort();
			if (id != nameId || (platform != 3 && platform != 1))
				continue;
			byte[] b = new byte[len];
			f.seek(strings + soff);
			f.readFully(b);
			if (platform == 3)
				return new String(b, "UTF-16BE");
			mac = new String(b, "ISO-8859-1");
		}
		return mac;
	}
}
