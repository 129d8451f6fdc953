package com.cyvevo.bookstall.simpleandroid.settings;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.database.Cursor;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cyvevo.opds.db.data.DataTables.Feed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OpdsSettingsActivityTest {

	@Test
	public void catalogueAddedIsListedAndKept() {
		OpdsSettingsActivity activity = Robolectric.buildActivity(OpdsSettingsActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		int pos = titles(list).indexOf("Add a catalogue");
		list.performItemClick(null, pos, pos);
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(android.R.id.edit)).setText("http://127.0.0.1:8080/opds/root.xml");
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// The new catalogue is listed under the catalogues, titled with its host.
		assertEquals("Catalogues", titles(list).get(0));
		assertEquals("127.0.0.1", titles(list).get(1));
		Cursor c = activity.getContentResolver().query(Feed.CONTENT_URI, new String[] { Feed.URL }, null, null, null);
		c.moveToFirst();
		assertEquals(1, c.getCount());
		assertEquals("http://127.0.0.1:8080/opds/root.xml", c.getString(0));
		c.close();

		OpdsSettingsActivity again = Robolectric.buildActivity(OpdsSettingsActivity.class).setup().get();
		assertEquals("127.0.0.1", titles((ListView) again.findViewById(android.R.id.list)).get(1));
	}

	private static List<String> titles(ListView list) {
		ListAdapter adapter = list.getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			titles.add(String.valueOf(((Preference) adapter.getItem(i)).getTitle()));
		return titles;
	}
}
