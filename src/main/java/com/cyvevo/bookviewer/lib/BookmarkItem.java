package com.cyvevo.bookviewer.lib;

import com.cyvevo.books.BaseMedia;
import com.cyvevo.books.ImageMedia;
import com.cyvevo.books.TextMedia;

import java.util.ArrayList;

/**
 * A bookmark, note or highlight of the open document as the engine stores it: an anchor uri, the
 * selected range (start and stop uris), its text, colour, whether it is a page mark, and attached
 * notes and images (elements). Changes are kept here until save().
 */
public final class BookmarkItem implements Comparable<BookmarkItem> {
	private static final int F_ANCHOR = 0, F_START = 1, F_STOP = 2, F_TEXT = 3, F_COLOR = 4, F_MARK = 5, F_TIME = 6, F_DELETED = 7;

	public final Document doc;
	public final int index;
	private String anchor;
	private String sel_start;
	private String sel_stop;
	private String text;
	private BookmarkColor color = BookmarkColor.NONE;
	private boolean mark;
	private long time;
	private boolean deleted;
	private boolean temporary;

	BookmarkItem(Document doc, int index, String[] rec) {
		this.doc = doc;
		this.index = index;
		if (rec != null) {
			anchor = emptyToNull(rec[F_ANCHOR]);
			sel_start = emptyToNull(rec[F_START]);
			sel_stop = emptyToNull(rec[F_STOP]);
			text = emptyToNull(rec[F_TEXT]);
			try {
				color = BookmarkColor.VALUES[Integer.parseInt(rec[F_COLOR])];
			} catch (RuntimeException e) {
				color = BookmarkColor.NONE;
			}
			mark = Boolean.parseBoolean(rec[F_MARK]);
			try {
				time = Long.parseLong(rec[F_TIME]);
			} catch (NumberFormatException e) {
				time = 0;
			}
			deleted = Boolean.parseBoolean(rec[F_DELETED]);
		}
	}

	private static String emptyToNull(String s) {
		return s == null || s.length() == 0 ? null : s;
	}

	String[] toRecord() {
		return new String[] { anchor == null ? "" : anchor, sel_start == null ? "" : sel_start, sel_stop == null ? "" : sel_stop,
				text == null ? "" : text, Integer.toString(color.ordinal()), Boolean.toString(mark), Long.toString(time),
				Boolean.toString(deleted) };
	}

	/** Key of the bookmark's highlight on a screen manager (see ScrSelection.getKey). */
	public int getSelectionKey() {
		return SelectionType.BOOKMARK.ordinal() << 24 | index;
	}

	public String getUri() {
		return anchor;
	}

	public void setAnchorUri(String uri) {
		anchor = uri;
	}

	public String getStartUri() {
		return sel_start;
	}

	public String getStopUri() {
		return sel_stop;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean hasText() {
		return text != null && text.length() > 0;
	}

	public BookmarkColor getColor() {
		return color;
	}

	public void setColor(BookmarkColor color) {
		this.color = color == null ? BookmarkColor.NONE : color;
	}

	public boolean isMark() {
		return mark;
	}

	public void setMark(boolean mark) {
		this.mark = mark;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	/** A temporary bookmark exists only while a dialog edits it, and is deleted if not kept. */
	public boolean isTemporary() {
		return temporary;
	}

	public void setTemporary(boolean temporary) {
		this.temporary = temporary;
	}

	/** Stores the bookmark's fields in the engine. */
	public void save() {
		doc.saveBookmark(this);
	}

	/** Has the engine redraw the bookmark's highlights on every screen manager. */
	public void updateSelections() {
		doc.updateSelections(this);
	}

	/** Notes and images attached to the bookmark, in the order they were added. */
	public BookmarkElement[] getElements() {
		long[] els = doc.getElements(index);
		ArrayList<BookmarkElement> res = new ArrayList<BookmarkElement>();
		for (int i = 0; els != null && i + 1 < els.length; i += 2)
			res.add(new BookmarkElement((int)els[i], index, els[i+1]));
		return res.toArray(new BookmarkElement[res.size()]);
	}

	/** The media of a stored element; null for an element not stored. */
	public BaseMedia getElementData(BookmarkElement el) {
		if (el == null || el.element_id == 0)
			return null;
		String mime = doc.getElementMime(index, el.element_id);
		byte[] data = doc.getElementData(index, el.element_id);
		if (mime == null || data == null)
			return null;
		if (el.type == BookmarkElement.TYPE_IMAGE)
			return new ImageMedia(null, mime, data);
		return new TextMedia(null, mime, data);
	}

	/**
	 * Stores an image for el (a new element when el is null or not stored), or removes el with a
	 * null image. Returns the element's id, 0 when removed.
	 */
	public long setBookmarkImage(BookmarkElement el, ImageMedia image) {
		return setElement(BookmarkElement.TYPE_IMAGE, el, image);
	}

	/** Same as setBookmarkImage for a text note. */
	public long setBookmarkNote(BookmarkElement el, TextMedia note) {
		return setElement(BookmarkElement.TYPE_NOTE, el, note);
	}

	private long setElement(int type, BookmarkElement el, BaseMedia media) {
		long id = el == null ? 0 : el.element_id;
		return doc.setElement(index, type, id, media == null ? null : media.getMimeType(), media == null ? null : media.getData());
	}

	@Override
	public int compareTo(BookmarkItem o) {
		return index < o.index ? -1 : index == o.index ? 0 : 1;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BookmarkItem && ((BookmarkItem)o).index == index && ((BookmarkItem)o).doc == doc;
	}

	@Override
	public int hashCode() {
		return index;
	}
}
