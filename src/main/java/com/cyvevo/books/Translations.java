package com.cyvevo.books;

import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Texts of the interface by key, read from translations.xml: one {@code <t key="...">text</t>}
 * element per text.
 */
public class Translations {

	private final Map<String, String> mTexts = new HashMap<String, String>();

	public static Translations fromXmlResource(XmlResourceParser in) throws XmlPullParserException, IOException {
		Translations translations = new Translations();
		try {
			String key = null;
			for (int event = in.getEventType(); event != XmlPullParser.END_DOCUMENT; event = in.next()) {
				if (event == XmlPullParser.START_TAG && "t".equals(in.getName())) {
					key = in.getAttributeValue(null, "key");
				} else if (event == XmlPullParser.TEXT && key != null) {
					translations.mTexts.put(key, in.getText());
				} else if (event == XmlPullParser.END_TAG) {
					key = null;
				}
			}
		} finally {
			in.close();
		}
		return translations;
	}

	/**
	 * The text for the key, or the key itself when there is none.
	 */
	public String translate(String key) {
		String text = mTexts.get(key);
		return text != null ? text : key;
	}

	/**
	 * The text for the key, or null when there is none.
	 */
	public String translate_raw(String key) {
		return mTexts.get(key);
	}
}
