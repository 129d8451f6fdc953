/*
 * Builds the drawer's views in onCreateView and opens on a page picked from the static
 * initial_page, or else the last page shown. showPage fills either the info text or the list from
 * the document currently in ReaderContext; tab buttons call it, and reopening the drawer calls it
 * again for list pages. A tap scrolls the primary reader to the entry's uri and closes the drawer.
 * A long tap on a note or bookmark puts a BookmarkEditInfo into ReaderContext and asks the
 * activity's dialog manager for the bookmark dialog. initial_page and last_page are static, so
 * every instance shares them.
 */
package com.cyvevo.bookviewer.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvevo.books.TextMedia;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.ReaderView;
import com.cyvevo.bookviewer.StateActivity;
import com.cyvevo.bookviewer.lib.BookmarkEditInfo;
import com.cyvevo.bookviewer.lib.BookmarkElement;
import com.cyvevo.bookviewer.lib.BookmarkItem;
import com.cyvevo.bookviewer.lib.Document;
import com.cyvevo.widget.ViewDragHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer with the book's pages of contents: book info (page 0), table of contents (1), notes
 * (2) and bookmarks (3). A tap on an entry goes to its place; a long tap on a note or bookmark
 * opens the bookmark dialog on it.
 */
public class TOCDrawerState extends BaseDrawerState implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * The index in this array is the page number, so the order has to match the page numbers that
	 * showPage and onClick use.
	 */
	private static final int[] TAB_IDS = { R.id.toc_tab_info, R.id.toc_tab_contents, R.id.toc_tab_notes, R.id.toc_tab_bookmarks };

	/** The page shown when the drawer opens; -1 keeps the last one. */
	private static int initial_page = 1;
	/**
	 * Updated by every showPage and kept between drawers; it is used when initial_page is out of
	 * range.
	 */
	private static int last_page = 1;

	/** One line of a list: its text, the place it leads to and, for notes and bookmarks, the bookmark. */
	static final class Entry {
		final String text;
		final String uri;
		final BookmarkItem bookmark;

		Entry(String text, String uri, BookmarkItem bookmark) {
			this.text = text;
			this.uri = uri;
			this.bookmark = bookmark;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	private int page;
	private ListView list;
	private TextView info;

	public static TOCDrawerState makeInstance(StateActivity act, int x0, int y0, boolean rtl, boolean interactive) {
		TOCDrawerState fr = new TOCDrawerState();
		Bundle args = new Bundle();
		args.putInt("x0", x0);
		args.putInt("y0", y0);
		args.putBoolean("rtl", rtl);
		// Kept as fragment arguments, so they survive the fragment being recreated.
		args.putBoolean("interactive", interactive);
		fr.setArguments(args);
		return fr;
	}

	public static void setInitialPage(int page) {
		initial_page = page;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
		// With initial_page 2 the drawer opens on notes; with -1 or 4 it opens on last_page.
		page = initial_page >= 0 && initial_page < TAB_IDS.length ? initial_page : last_page;
		drawer_view = new DrawerLayout(getActivity());
		content_view = inflater.inflate(R.layout.toc_drawer, drawer_view, false);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
		// Starts outside the screen on the side it slides in from.
		lp.setMargins(is_rtl ? width : -width, 0, 0, 0);
		drawer_view.addView(content_view, lp);
		// Created after content_view has been added, with the drawer layout as the parent it works
		// on.
		dragHelper = ViewDragHelper.create(drawer_view, new DragHelperCallback());
		drag_detector = new ViewDragDetector(getActivity());
		list = (ListView) content_view.findViewById(R.id.toc_list);
		info = (TextView) content_view.findViewById(R.id.toc_info);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		for (int id : TAB_IDS)
			content_view.findViewById(id).setOnClickListener(this);
		content_view.findViewById(R.id.btn_close).setOnClickListener(this);
		content_view.findViewById(R.id.cmd_cancel).setOnClickListener(this);
		// Must come after list, info and content_view are assigned, because showPage uses all
		// three.
		showPage(page);
		return drawer_view;
	}

	public int getPage() {
		return page;
	}

	public void showPage(int page) {
		this.page = page;
		last_page = page;
		// Marks the tab of the page as selected; an out-of-range page leaves no tab selected.
		for (int i = 0; i < TAB_IDS.length; i++)
			content_view.findViewById(TAB_IDS[i]).setSelected(i == page);
		// Without an open document, the info text is empty and the list has no entries.
		Document doc = ReaderContext.getDocument();
		if (page == 0) {
			list.setVisibility(View.GONE);
			info.setVisibility(View.VISIBLE);
			info.setText(doc == null ? "" : bookInfo(doc));
		} else {
			info.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
			ArrayList<Entry> entries = new ArrayList<Entry>();
			if (doc != null) {
				// Page 3 lists page marks; page 2, and any other page above 1, lists notes.
				if (page == 1)
					addContents(doc, entries);
				else
					addBookmarks(doc, entries, page == 3);
			}
			// ArrayAdapter shows each Entry by its toString, which is its text.
			list.setAdapter(new ArrayAdapter<Entry>(getActivity(), R.layout.toc_drawer_item, R.id.toc_item_text, entries));
		}
	}

	private String bookInfo(Document doc) {
		StringBuilder sb = new StringBuilder();
		// The title line and the authors line are each left out when empty, but the page count
		// line is always there.
		String title = ReaderContext.getJniWrapper().getPropertyValue("doc.book-title");
		if (!TextUtils.isEmpty(title))
			sb.append(title).append('\n');
		String authors = doc.getAllAuthorsString(", ");
		if (!TextUtils.isEmpty(authors))
			sb.append(authors).append('\n');
		sb.append(getString(R.string.txt_toc_pages, doc.getPageCount())).append('\n');
		if (ReaderContext.getDocPath() != null)
			sb.append(ReaderContext.getDocPath());
		return sb.toString();
	}

	/** Each level below the first indents by two spaces. */
	private void addContents(Document doc, ArrayList<Entry> entries) {
		// getTOC returns a copy, so the loop is not affected by updateTOC running at the same
		// time.
		List<Document.TOCItem> toc = doc.getTOC();
		if (toc == null)
			return;
		for (Document.TOCItem item : toc) {
			StringBuilder sb = new StringBuilder();
			// Example: an item at level 2 gets four leading spaces.
			for (int l = 0; l < item.level; l++)
				sb.append("  ");
			entries.add(new Entry(sb.append(item.title).toString(), item.uri, null));
		}
	}

	/** Bookmarks are the marks set on pages; notes are the rest (highlights and comments). */
	private void addBookmarks(Document doc, ArrayList<Entry> entries, boolean marks) {
		for (BookmarkItem bm : doc.getBookmarks()) {
			// getBookmarks already leaves out deleted ones; this also drops temporary ones and
			// those of the other kind.
			if (bm.isDeleted() || bm.isTemporary() || bm.isMark() != marks)
				continue;
			String text = bm.getText();
			for (BookmarkElement el : bm.getElements()) {
				if (el.type == BookmarkElement.TYPE_NOTE && bm.getElementData(el) instanceof TextMedia) {
					String note = ((TextMedia) bm.getElementData(el)).getString();
					// Each note goes on its own line after the bookmark's text: text "abc" with
					// note "n" gives "abc\nn", and with no text the note stands alone.
					text = TextUtils.isEmpty(text) ? note : text + "\n" + note;
				}
			}
			if (TextUtils.isEmpty(text))
				text = bm.getUri();
			entries.add(new Entry(text, bm.getUri(), bm));
		}
	}

	@Override
	public void onClick(View v) {
		int view_id = v.getId();
		for (int i = 0; i < TAB_IDS.length; i++)
			if (view_id == TAB_IDS[i]) {
				showPage(i);
				return;
			}
		// Other clicks, such as the close and cancel buttons, go to the base drawer.
		super.onClick(v);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Entry entry = (Entry) parent.getItemAtPosition(position);
		ReaderActivity ract = getReaderActivity();
		if (entry == null || ract == null)
			return;
		ReaderView rw = ract.frame.getPrimaryReader();
		// Scrolls only when there is a reader and a uri, but the drawer closes either way.
		if (rw != null && !TextUtils.isEmpty(entry.uri))
			rw.smgr.scrollToUri(entry.uri, true);
		close();
		ract.frame.requestRepaint(true);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Entry entry = (Entry) parent.getItemAtPosition(position);
		ReaderActivity ract = getReaderActivity();
		// Table of contents entries carry no bookmark, so a long tap on them is not consumed.
		if (entry == null || entry.bookmark == null || ract == null)
			return false;
		BookmarkEditInfo bei = new BookmarkEditInfo();
		bei.bookmarks.add(entry.bookmark);
		bei.toc_mode = true;
		// The edit info is handed over through ReaderContext and is set before the dialog is
		// requested.
		ReaderContext.bookmarkEditInfo = bei;
		ract.dmgr.showEditBookmarkDialog();
		return true;
	}

	@Override
	protected void onDrawerOpen() {
		// Rebuilds the list when the drawer opens again, so changes to bookmarks and notes show
		// up; the info page is not refreshed.
		if (list != null && page > 0)
			showPage(page);
	}
}
