/*
 * Checks ScanDirectoryPreference on real folders under external storage: the type each folder gets
 * from the white and black lists, how adding and removing folders reshapes those lists, and that
 * the lists come back equal from the shared preferences and from a Parcel. Each test begins from
 * empty(), which stores empty lists so the defaults do not apply.
 */
package com.cyvevo.books.scanpreference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Parcel;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.scanpreference.ScanDirectoryPreference.ScanDirectoryType;
import com.cyvevo.host.AppProcess;
import com.cyvevo.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

/**
 * The rules the scan folders rest on: a folder takes the type of its nearest listed
 * folder up to a mount point, adding a folder to one list clears what lay beneath it, and the
 * lists survive the settings and a parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanDirectoryPreferenceTest {

	private SharedPreferences prefs;
	private File root;

	@Before
	public void setUp() throws Exception {
		// Sets up the app's globals so that GlobalUtils.getSharedPreference has a context to read
		// from.
		GlobalUtils.initLightGlobals(AppProcess.start("fr.tea.ebookreader.decitre"));
		prefs = GlobalUtils.getSharedPreference();
		// Canonical, so the Files built by f compare equal to the paths the preference keeps.
		root = new File(Environment.getExternalStorageDirectory(), "scan").getCanonicalFile();
		new File(root, "a/b/c").mkdirs();
		new File(root, "a/m/x").mkdirs();
	}

	private File f(String path) {
		return new File(root, path);
	}

	private ScanDirectoryPreference empty() {
		// Storing empty strings gives empty lists; the defaults apply only when nothing is stored.
		prefs.edit().putString("pref.scan.white.list", "").putString("pref.scan.black.list", "").commit();
		return ScanDirectoryPreference.readFrom(prefs);
	}

	@Test
	public void defaultsOnlyWhenNothingIsStored() {
		ScanDirectoryPreference defaults = ScanDirectoryPreference.readFrom(prefs);
		// Relies on each test starting with no stored lists.
		assertTrue(defaults.getWhiteList().contains(new File(AppSettings.BookStore.getDownloadDirecory())));
		assertEquals(Collections.emptySet(), empty().getWhiteList());
	}

	@Test
	public void typesFollowTheNearestListedFolder() {
		ScanDirectoryPreference p = empty();
		p.addWhiteDirectory(f("a"));
		assertEquals(ScanDirectoryType.WHITE, p.getType(f("a/b")));
		// The root lies above the white folder, and that gives DARK.
		assertEquals(ScanDirectoryType.DARK, p.getType(root));

		p.addBlackDirectory(f("a/b"));
		// After white a and black a/b, a turns LIGHT and everything under a/b is BLACK.
		assertEquals(ScanDirectoryType.LIGHT, p.getType(f("a")));
		assertEquals(ScanDirectoryType.BLACK, p.getType(f("a/b/c")));
		p.addWhiteDirectory(f("a/b/c"));
		// A white folder beneath a/b turns a/b DARK.
		assertEquals(ScanDirectoryType.DARK, p.getType(f("a/b")));

		// whitening a black folder drops what lay beneath it; its white parent then covers it
		p.addWhiteDirectory(f("a/b"));
		assertEquals(new TreeSet<File>(Arrays.asList(f("a"))), p.getWhiteList());
		assertEquals(Collections.emptySet(), p.getBlackList());
		// adding a folder of the type it has already changes nothing
		p.addWhiteDirectory(f("a/b/c"));
		assertEquals(1, p.getWhiteList().size());
	}

	@Test
	public void typesStopAtAMountPoint() {
		assertNull(AppSettings.Scanner.tryCustomMountPoint(f("a/m")));
		ScanDirectoryPreference p = empty();
		p.addWhiteDirectory(f("a"));
		// a/m/x lies under the white a, yet it is BLACK, while a/b stays WHITE.
		assertEquals(ScanDirectoryType.BLACK, p.getType(f("a/m/x")));
		assertEquals(ScanDirectoryType.WHITE, p.getType(f("a/b")));
	}

	@Test
	public void removingAFolderKeepsASiblingWithALongerName() {
		ScanDirectoryPreference p = empty();
		p.addWhiteDirectory(f("a"));
		p.addWhiteDirectory(f("ab"));
		// a and ab share a prefix of characters; only a goes.
		p.removeWhiteDirectory(f("a"));
		assertEquals(new TreeSet<File>(Arrays.asList(f("ab"))), p.getWhiteList());
		// "ab" does not lie beneath "a"
		assertEquals(ScanDirectoryType.BLACK, p.getType(f("a")));
	}

	@Test
	public void listsSurviveTheSettingsAndAParcel() {
		ScanDirectoryPreference p = empty();
		p.addWhiteDirectory(f("a"));
		p.addBlackDirectory(f("a/b"));
		ScanDirectoryPreference.writeTo(prefs, p);
		// Reading the stored lists back gives an equal preference.
		assertEquals(p, ScanDirectoryPreference.readFrom(prefs));

		Parcel parcel = Parcel.obtain();
		p.writeToParcel(parcel, 0);
		// The parcel must be rewound before it is read.
		parcel.setDataPosition(0);
		ScanDirectoryPreference back = ScanDirectoryPreference.CREATOR.createFromParcel(parcel);
		assertEquals(p.getWhiteList(), back.getWhiteList());
		assertEquals(p.getBlackList(), back.getBlackList());
	}
}
