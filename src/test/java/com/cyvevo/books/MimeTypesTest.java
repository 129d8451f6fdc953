/*
 * Checks that MimeTypes answers for a type added at runtime, matches the extension regardless of
 * case, and gives an empty string for an unknown extension.
 */
package com.cyvevo.books;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MimeTypesTest {

	@Test
	public void ownTypesAnswerWhereTheSystemHasNone() {
		MimeTypes types = new MimeTypes();
		types.put("application/x-fictionbook+xml", ".FB2");
		assertEquals("application/x-fictionbook+xml", types.getMimeType(".fb2"));
		assertEquals(".fb2", types.getExtension("application/x-fictionbook+xml"));
		assertEquals("", types.getMimeType(".unknownext"));
	}
}
