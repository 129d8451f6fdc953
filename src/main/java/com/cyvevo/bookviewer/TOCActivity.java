/*
 * Lists the open book's table of contents and moves the primary reader view to the entry the user
 * taps. Each start re-reads the contents from ReaderContext's document into items and builds one
 * label per entry. Because labels and items are built in the same order, a list position indexes
 * items directly. The activity registers itself with ReaderContext while started and unregisters
 * when stopped.
 */
package com.cyvevo.bookviewer;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cyvevo.bookviewer.lib.Document;

import java.util.ArrayList;
import java.util.List;

/**
 * The table of contents of the open book, indented by level; picking an entry shows it in the
 * reader (the place left is kept for jumping back).
 */
public class TOCActivity extends SherlockFragmentActivity {

	private ListView list;
	private final ArrayList<Document.TOCItem> items = new ArrayList<Document.TOCItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		list = new ListView(this);
		list.setId(R.id.toc_list);
		setContentView(list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With no reader activity or no primary reader, nothing is moved, but the activity
				// still finishes.
				ReaderActivity ract = ReaderContext.getReaderActivity();
				ReaderView rw = ract == null ? null : ract.frame.getPrimaryReader();
				if (rw != null)
					rw.smgr.scrollToUri(items.get(position).uri, true);
				finish();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with stopCurrActivity in onStop, so ReaderContext knows this activity is current
		// only while it is started.
		ReaderContext.startCurrActivity(this);
		// onStart runs again after every return to the activity, so the old entries are dropped
		// first to avoid duplicates.
		items.clear();
		Document doc = ReaderContext.getDocument();
		if (doc != null)
			items.addAll(doc.getTOC());
		List<String> rows = new ArrayList<String>();
		for (Document.TOCItem it : items) {
			StringBuilder sb = new StringBuilder();
			// Each level adds four spaces, and the page is shown one-based; for example, level 2
			// at page 0 gives eight spaces, the title, then "  (1)".
			for (int i = 0; i < it.level; i++)
				sb.append("    ");
			rows.add(sb.append(it.title).append("  (").append(it.page + 1).append(')').toString());
		}
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	@Override
	protected void onStop() {
		ReaderContext.stopCurrActivity(this);
		super.onStop();
	}
}
