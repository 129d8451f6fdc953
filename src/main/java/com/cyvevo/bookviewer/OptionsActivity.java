/*
 * Lists the engine properties of a chosen subset with their current values and lets each one be
 * edited in a dialog. The props list is rebuilt from JniWrapper on every start and after every
 * edit. Its rows are built in the same order, so a tapped row's position indexes props directly.
 * The activity registers with ReaderContext between onStart and onStop.
 */
package com.cyvevo.bookviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.bookviewer.lib.ReaderProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader's advanced settings: every engine property under "prf" (or under the subset named
 * by EXTRA_SUBSET) with its value; picking one edits the value, which is saved at once.
 */
public class OptionsActivity extends SherlockActivity {

	public static final String EXTRA_SUBSET = "EXTRA_SUBSET";

	private ListView list;
	private final ArrayList<ReaderProperty> props = new ArrayList<ReaderProperty>();

	/** Property prefixes of a named subset. */
	private static String[] subsetPrefixes(String subset) {
		// The "context menu" subset covers two prefixes; a null or any other subset falls back to
		// all "prf" properties.
		if ("context menu".equals(subset))
			return new String[] {"prf.gui.ctxmenu", "prf.gui.translate"};
		return new String[] {"prf"};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		list = new ListView(this);
		list.setId(R.id.options_list);
		setContentView(list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is valid for props because fill builds the rows in the same order.
				editProperty(props.get(position));
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registers before fill, so the activity is known to ReaderContext while the list loads.
		ReaderContext.startCurrActivity(this);
		fill();
	}

	@Override
	protected void onStop() {
		ReaderContext.stopCurrActivity(this);
		super.onStop();
	}

	private void fill() {
		JniWrapper jdev = ReaderContext.getJniWrapper();
		// Cleared first, so a refill after an edit or a restart does not duplicate rows.
		props.clear();
		for (String prefix : subsetPrefixes(getIntent().getStringExtra(EXTRA_SUBSET)))
			props.addAll(jdev.getSubProperties(prefix, true));
		List<String> rows = new ArrayList<String>();
		for (ReaderProperty p : props)
			rows.add(p.qname + " = " + jdev.getPropertyValue(p.qname));
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	private void editProperty(final ReaderProperty p) {
		final JniWrapper jdev = ReaderContext.getJniWrapper();
		final EditText edit = new EditText(this);
		edit.setText(jdev.getPropertyValue(p.qname));
		new AlertDialog.Builder(this)
				.setTitle(p.qname)
				.setView(edit)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stores the typed text as the raw value, then refills so the list shows
						// what the engine now holds.
						jdev.setPropertyValue(p.qname, edit.getText().toString(), true);
						fill();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create()
				.show();
	}
}
