/*
 * Writes three book files into a shelf folder on external storage, then drives the data service
 * through DataServiceHost, which starts the app, waits out its first scan and records the app's
 * broadcasts. Scans are started by a mount broadcast or by GlobalUtils helpers, and their end is
 * detected by polling the recorded actions. Queries go through BooksRequestClient on a worker
 * thread, with prepare before any call and release in a finally block. The lower-level tests bind
 * the service's binders directly by action and call them without a client.
 */
package com.cyvevo.books.dataholder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.net.Uri;
import android.os.IBinder;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.BookTags;
import com.cyvevo.bookshelf.lib.FilterOp;
import com.cyvevo.bookshelf.lib.FilterSetting;
import com.cyvevo.bookshelf.lib.FilterType;
import com.cyvevo.bookshelf.lib.SortDirection;
import com.cyvevo.bookshelf.lib.SortFilterState;
import com.cyvevo.bookshelf.lib.SortType;
import com.cyvevo.bookshelf.lib.SortingSetting;
import com.cyvevo.host.AppProcess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The scan, the book database service and the covers, through ReaderDataService as the app binds
 * it, on book files written here.
 */
@RunWith(RobolectricTestRunner.class)
public class BookDataServiceTest {

    /**
     * The raw bytes stored as the epub's cover entry; the generator is expected to return them
     * unchanged for the epub.
     */
    private static final byte[] COVER_PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};

    private DataServiceHost host;
    private File booksDir;
    private File epub, fb2, txt;

    @Before
    public void setUp() throws Exception {
        // The host has already waited for its own first scan and cleared its broadcasts, so the
        // books written below are found only by each test's own scan.
        host = new DataServiceHost();
        booksDir = new File(new File(Environment.getExternalStorageDirectory(), "Decitre"), "shelf");
        booksDir.mkdirs();
        epub = new File(booksDir, "zebra.epub");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epub));
        // Points the epub reader at OPS/book.opf.
        entry(zip, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OPS/book.opf\"/></rootfiles></container>");
        // Title and author metadata, plus a manifest item marked cover-image whose href is
        // resolved next to the opf, giving OPS/cover.png.
        entry(zip, "OPS/book.opf", "<package><metadata><dc:title>Zebra Tales</dc:title><dc:creator>Ann Author</dc:creator></metadata>"
                + "<manifest><item id=\"c\" href=\"cover.png\" properties=\"cover-image\"/></manifest></package>");
        zip.putNextEntry(new ZipEntry("OPS/cover.png"));
        zip.write(COVER_PNG);
        // Closing writes the zip's central directory; without it the file cannot be read as a zip.
        zip.close();
        fb2 = write("orchard.fb2", "<FictionBook><description><title-info><author><first-name>Boris</first-name>"
                + "<last-name>Writer</last-name></author><book-title>Apple Orchard</book-title></title-info></description>"
                + "<body><p>Apples.</p></body></FictionBook>");
        // The text file has no title inside, so later checks expect the file name without its
        // extension as the title.
        txt = write("middle_notes.txt", "Some notes.");
    }

    /**
     * Leaves the entry open; the next putNextEntry or close ends it.
     */
    private static void entry(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private File write(String name, String text) throws IOException {
        File f = new File(booksDir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
        return f;
    }

    /**
     * A full scan as the library's pull-to-refresh starts it.
     */
    private void scan() throws Exception {
        GlobalUtils.launchBookscannerServiceForce(host.app);
        waitForScan();
    }

    /**
     * Matches any recorded completion, so a completion left from an earlier scan ends the wait at
     * once; callers clear the broadcasts first unless the list is already fresh.
     */
    private void waitForScan() throws Exception {
        host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return host.actions().contains(GlobalUtils.ACTION_BOOK_SCANNER_SCAN_COMPLETE);
            }
        }, 20000);
    }

    /**
     * The binder the data service gives to bindService with this action.
     */
    private IBinder bound(String action) throws Exception {
        final IBinder[] binder = new IBinder[1];
        // The action on this explicit intent picks which binder the service returns, a
        // book-request one or a thumbnail-storage one.
        host.app.bindService(new Intent(action).setClass(host.app, ReaderDataService.class),
                new ServiceConnection() {
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        binder[0] = service;
                    }

                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        // The connection arrives through the main looper, which runUntil keeps running for up to 5
        // seconds.
        host.runUntil(() -> binder[0] != null, 5000);
        return binder[0];
    }

    private static SortFilterState byTitle() {
        return new SortFilterState().add(new SortingSetting(SortType.TITLE, SortDirection.ASC));
    }

    /**
     * Asks for at most 10 ids from offset 0, then loads the books; the order assertions rely on
     * getRealBooks keeping the id order.
     */
    private String[] titles(BooksRequest br, SortFilterState sfs) throws Exception {
        RpcErrorState err = new RpcErrorState();
        long[] ids = br.getBooks(0, 10, sfs, true, err);
        assertEquals(0, err.err);
        BookT[] books = br.getRealBooks(ids, true, err);
        String[] titles = new String[books.length];
        for (int i = 0; i < books.length; i++)
            titles[i] = books[i].getTitle();
        return titles;
    }

    @Test
    public void scanFindsTheBookFilesAndBroadcasts() throws Exception {
        // the card mounted
        AppProcess.light(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
        waitForScan();

        // Because the host cleared its broadcasts, the first recorded action is the start of this
        // scan.
        assertEquals(GlobalUtils.ACTION_BOOK_SCANNER_SCAN_START, host.actions().get(0));
        assertEquals(GlobalUtils.ACTION_BOOK_SCANNER_SCAN_COMPLETE, host.actions().get(host.actions().size() - 1));
        int found = 0;
        // New books can arrive in several broadcasts, so their portion counts are summed: epub,
        // fb2 and txt give 3.
        for (Intent i : host.broadcasts)
            if (GlobalUtils.ACTION_BOOK_SCANNER_ADD_NEW_BOOK.equals(i.getAction()))
                found += i.getIntExtra(GlobalUtils.EXTRA_NUM_BOOK_PORTION, 0);
        assertEquals(3, found);

        // a rescan finds nothing new and forgets the file deleted meanwhile
        assertTrue(txt.delete());
        // Cleared so that the wait inside scan needs a new completion and the check below sees
        // only this scan's broadcasts.
        host.broadcasts.clear();
        scan();
        assertFalse(host.actions().contains(GlobalUtils.ACTION_BOOK_SCANNER_ADD_NEW_BOOK));
        BooksRequestClient client = new BooksRequestClient(host.app);
        // Client calls run on a worker while runUntil keeps the main looper delivering the
        // connection; release sits in finally, so the binding is let go even when an assertion
        // throws.
        String[] titles = host.onWorker(() -> {
            client.prepare();
            try {
                return titles(client.getBooksRequest(), byTitle());
            } finally {
                client.release(host.app);
            }
        });
        // The deleted text file is no longer listed.
        assertArrayEquals(new String[]{"Apple Orchard", "Zebra Tales"}, titles);
    }

    @Test
    public void singleFileScanStoresItsTags() throws Exception {
        // Passes one tag keyed by a plain string and one keyed by a BookTags value; both are read
        // back below.
        GlobalUtils.scanFile(host.app, txt.getAbsolutePath(), Collections.singletonMap("doc.tea.book_is_sample", "true"),
                Collections.singletonMap(BookTags.TAG_IS_FAVORITE, "true"));
        // A single-file scan reports its end with its own action, not with the full-scan
        // completion.
        host.runUntil(() -> host.actions().contains(GlobalUtils.ACTION_SCANNER_SCAN_FILE_COMPLETED), 20000);

        // actions() lists the broadcasts in order, so an index into it is also an index into
        // broadcasts.
        Intent done = host.broadcasts.get(host.actions().indexOf(GlobalUtils.ACTION_SCANNER_SCAN_FILE_COMPLETED));
        assertEquals(txt.getAbsolutePath(), done.getStringExtra(GlobalUtils.EXTRA_SCANNER_SCAN_FILE_PATH));
        // The stored book's id; 0 if the extra is missing.
        long id = done.getLongExtra(GlobalUtils.EXTRA_SCANNER_SCAN_FILE_SCANNED, 0);
        BooksRequestClient client = new BooksRequestClient(host.app);
        BookT book = host.onWorker(() -> {
            client.prepare();
            try {
                // Asks for the listed string tag to be loaded along with the book.
                return client.getBooksRequest().getRealBooksWithRealTags(new long[]{id}, true,
                        new String[]{"doc.tea.book_is_sample"}, new RpcErrorState())[0];
            } finally {
                client.release(host.app);
            }
        });
        assertEquals("middle_notes", book.getTitle());
        assertTrue(book.isFavorite());
        assertEquals("true", book.getRealTag("doc.tea.book_is_sample"));

        // files asked for together are scanned in turn, past one deleted before its turn
        host.broadcasts.clear();
        // deleted.txt is never written; it sits between two real files to show that the queue
        // carries on past it.
        for (File f : new File[]{fb2, new File(booksDir, "deleted.txt"), epub})
            GlobalUtils.scanFile(host.app, f.getAbsolutePath(), null, null);
        host.runUntil(() -> host.actions().contains(GlobalUtils.ACTION_BOOK_SCANNER_SCAN_COMPLETE), 20000);
        // lastIndexOf takes the final file completion, which must be the epub's.
        Intent last = host.broadcasts.get(host.actions().lastIndexOf(GlobalUtils.ACTION_SCANNER_SCAN_FILE_COMPLETED));
        assertEquals(epub.getAbsolutePath(), last.getStringExtra(GlobalUtils.EXTRA_SCANNER_SCAN_FILE_PATH));
    }

    @Test
    public void queriesFilterSortAndReadTagsBack() throws Exception {
        scan();
        BooksRequestClient client = new BooksRequestClient(host.app);
        host.onWorker(() -> {
            client.prepare();
            try {
                BooksRequest br = client.getBooksRequest();
                RpcErrorState err = new RpcErrorState();
                assertEquals(3, br.getCountBooks(new SortFilterState(), true, err));
                // Uppercase Z sorts before lowercase m by character code, so this order, with
                // middle_notes between Apple and Zebra, shows that the title sort ignores case.
                assertArrayEquals(new String[]{"Apple Orchard", "middle_notes", "Zebra Tales"}, titles(br, byTitle()));
                assertArrayEquals(new String[]{"Zebra Tales", "middle_notes", "Apple Orchard"},
                        titles(br, new SortFilterState().add(new SortingSetting(SortType.TITLE, SortDirection.DES))));
                // Lowercase "zeb" finds "Zebra Tales".
                assertArrayEquals(new String[]{"Zebra Tales"}, titles(br, byTitle().setSearchCriteria("zeb")));

                // In title order, ids[1] is middle_notes and ids[2] is Zebra Tales, the targets of
                // the tags set next.
                long[] ids = br.getBooks(0, 10, byTitle(), true, err);
                br.setTag(ids[1], BookTags.TAG_IS_FAVORITE.getNativeOrdinal(), "true", true, err);
                br.setTag(ids[2], BookTags.TAG_TIME_OPENED.getNativeOrdinal(), "1000", true, err);
                br.setTagPair(ids[2], "tea.preinstalled", "1", true, err);
                assertEquals(0, err.err);

                // An empty value with MATCHES selects every favorite.
                SortFilterState favorites = byTitle().add(new FilterSetting(FilterType.FAVORITE, FilterOp.MATCHES, ""));
                assertArrayEquals(new String[]{"middle_notes"}, titles(br, favorites));
                SortFilterState recent = byTitle().add(new FilterSetting(FilterType.WAS_OPEND, FilterOp.MATCHES, ""));
                assertArrayEquals(new String[]{"Zebra Tales"}, titles(br, recent));
                BookT zebra = br.getRealBooksWithRealTags(new long[]{ids[2]}, true, new String[]{"tea.preinstalled"}, err)[0];
                assertEquals(1000, zebra.getTimeOpened());
                assertEquals("1", zebra.getRealTag("tea.preinstalled"));
                assertEquals(Arrays.asList(epub.getAbsolutePath()), Arrays.asList(zebra.getPaths()));
                return null;
            } finally {
                client.release(host.app);
            }
        });
    }

    @Test
    public void exportedReadingDataImportsBack() throws Exception {
        scan();
        // The export file sits beside the shelf folder, not inside it.
        File exportFile = new File(booksDir.getParentFile(), "export/reading.json");
        exportFile.getParentFile().mkdirs();
        BooksRequestClient client = new BooksRequestClient(host.app);
        long[] updated = host.onWorker(() -> {
            client.prepare();
            try {
                BooksRequest br = client.getBooksRequest();
                RpcErrorState err = new RpcErrorState();
                // The first book by title, Apple Orchard.
                long id = br.getBooks(0, 1, byTitle(), true, err)[0];
                br.setTag(id, BookTags.TAG_IS_FAVORITE.getNativeOrdinal(), "true", true, err);
                assertEquals(0, br.exportBooksAllModified(exportFile.getAbsolutePath(), true, err));
                // Cleared after the export so that the import has something to restore.
                br.setTag(id, BookTags.TAG_IS_FAVORITE.getNativeOrdinal(), "false", true, err);

                assertTrue(br.importBooks(exportFile.getAbsolutePath(), true, err));
                assertTrue(br.getRealBooks(new long[]{id}, true, err)[0].isFavorite());
                return new long[]{id};
            } finally {
                client.release(host.app);
            }
        });
        // The import's broadcast may come after the worker returns, so it is waited for here.
        host.runUntil(() -> host.actions().contains(ReaderDataService.ACTION_IMPORT_DB), 5000);
        Intent imported = host.broadcasts.get(host.actions().indexOf(ReaderDataService.ACTION_IMPORT_DB));
        // The broadcast names exactly the book whose tag was restored.
        assertArrayEquals(updated, imported.getLongArrayExtra(ReaderDataService.EXTRA_BOOK_IDS));
    }

    @Test
    public void releaseBeforeTheServiceConnectsUnbinds() {
        int bound = shadowOf(host.app).getBoundServiceConnections().size();
        // Released at once, before any prepare; the count of bound connections must come back to
        // where it was.
        new BooksRequestClient(host.app).release(host.app);
        assertEquals(bound, shadowOf(host.app).getBoundServiceConnections().size());
    }

    @Test
    public void callsWithoutAnOpenDatabaseReportIt() throws Exception {
        // Bound directly, so no database has been opened through this binder before the first
        // call.
        BooksRequest br = BooksRequest.Stub.asInterface(bound(ReaderDataService.ACTION_BIND_BOOK_REQUEST));
        RpcErrorState err = new RpcErrorState();
        // Without an open database the count is -1 and the error is 2; opening gives 0, a second
        // open gives 3, and a second close gives 2 again.
        assertEquals(-1, br.getCountBooks(new SortFilterState(), true, err));
        assertEquals(2, err.err);
        br.openDb(err);
        assertEquals(0, err.err);
        br.openDb(err);
        assertEquals(3, err.err);
        br.closeDb(err);
        br.closeDb(err);
        assertEquals(2, err.err);
    }

    @Test
    public void coversAreStoredAndGenerated() throws Exception {
        ThumbnailStorage storage = ThumbnailStorage.Stub.asInterface(bound(ReaderDataService.ACTION_BIND_THUMBNAIL_STORAGE));
        byte[] cover = {1, 2, 3, 4};
        // Covers are stored under a hash string, and coverExist answers per key in the order
        // asked.
        assertTrue(storage.setCover("hash-a", cover, 0));
        assertArrayEquals(new boolean[]{true, false}, storage.coverExist(new String[]{"hash-a", "hash-b"}));
        assertArrayEquals(cover, storage.getCover("hash-a"));

        ThumbGeneratorClient generator = new ThumbGeneratorClient(host.app);
        byte[][] covers = host.onWorker(() -> {
            generator.prepare();
            GeneratorThumbnail g = generator.getGeneratorThumbnail();
            // Both files are asked for at 60 by 80.
            return new byte[][]{g.generate(epub.getAbsolutePath(), 60, 80), g.generate(fb2.getAbsolutePath(), 60, 80)};
        });
        generator.release(host.app);
        // The epub's own cover comes back unchanged.
        assertArrayEquals(COVER_PNG, covers[0]);
        // The fb2 has no cover, so this image is generated.
        byte[] plain = covers[1];
        assertNotNull(plain);
        assertEquals('P', plain[1]);
        // width and height of the PNG header
        assertEquals(60, ((plain[16] & 0xff) << 24) | ((plain[17] & 0xff) << 16) | ((plain[18] & 0xff) << 8) | (plain[19] & 0xff));
        assertEquals(80, ((plain[20] & 0xff) << 24) | ((plain[21] & 0xff) << 16) | ((plain[22] & 0xff) << 8) | (plain[23] & 0xff));
    }
}
