/*
 * Walks the pull parser's events to the end of the document and adds one entry to a MimeTypes
 * table for each type element. The parser is closed in the finally block, even when parsing
 * throws.
 */
package com.cyvevo.books;

import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Reads the MIME type table (res/xml/mimetypes.xml): one {@code <type mimetype="..."
 * extension=".ext"/>} element per type.
 */
public class MimeTypeParser {

	public MimeTypes fromXmlResource(XmlResourceParser in) throws XmlPullParserException, IOException {
		MimeTypes mimeTypes = new MimeTypes();
		try {
			for (int event = in.getEventType(); event != XmlPullParser.END_DOCUMENT; event = in.next()) {
				if (event == XmlPullParser.START_TAG && "type".equals(in.getName())) {
					String mime = in.getAttributeValue(null, "mimetype");
					String extension = in.getAttributeValue(null, "extension");
					// An element lacking either attribute is skipped rather than failing the whole
					// table.
					if (mime != null && extension != null) {
						mimeTypes.put(mime, extension);
					}
				}
			}
		} finally {
			in.close();
		}
		return mimeTypes;
	}
}
