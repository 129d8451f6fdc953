/*
 * Keeps the ids of a sliding window of at most 200 book positions in a 202-slot ring buffer, so a
 * list can read ids by position while the rest of the catalogue stays unloaded. makeBookRequest
 * recentres the window around the visible range, clears slots that change meaning, and returns an
 * ObtainBook for only the missing part. setBooks later copies the returned ids into the ring. Each
 * reinitialisation bumps data_version, and setBooks drops responses that carry an older version.
 * Request builders return null off the main looper, and after shutdown the cache refuses new
 * totals and visible ranges.
 */
package com.cyvevo.bookstall.cache;

import android.os.Looper;

import com.cyvevo.books.Log;
import com.cyvevo.bookshelf.lib.SortFilterState;
import com.cyvevo.bookstall.info.ObtainBook;
import com.cyvevo.bookstall.interfaces.ContentContext;

import java.util.Arrays;

public final class BookCacheIds {
    
    public static final int ALL_IDS = 0;
    public static final int VISIBLE_IDS = 1;
    public static final int DATA_IDS = 2;
    
    /**
     * Marks a slot that holds no id yet; get also returns it for positions outside the window.
     */
    public static final long INVALIDE_ID = -1;
    
    public final ContentContext contentContext;
    /**
     * Margin in positions: the window starts twice this far before the visible start, and the
     * request band extends this far around the visible range.
     */
    private final int rqst_delta;
    
    /**
     * -1 means the total is not known yet, which makes makeBookRequest hand out an initial
     * request.
     */
    private int book_total;
    /**
     * Half-open range of book positions covered by the window; the shown code keeps it at most
     * data_ids.length-2 wide.
     */
    private int book_bgn, book_end;
    private final long[] data_ids;
    /**
     * data_bgn is the slot holding position book_bgn; later positions follow it and wrap past the
     * array end to slot 0.
     */
    private int data_bgn, data_end;
    private int data_version;
    /**
     * Band of positions: while the visible range stays strictly inside it and the window start is
     * unchanged, makeBookRequest returns null.
     */
    private int rqst_bgn, rqst_end;
    private int vsbl_bgn, vsbl_end;
    private boolean is_down;
    /**
     * Set once an initial request has been handed out, so makeBookRequest does not issue another
     * until initialize clears it.
     */
    private boolean made_initial_request;
    
    public BookCacheIds(final ContentContext context) {
        contentContext = context;
        // 200 ids per window plus two extra slots; every request sizes itself as length-2.
        data_ids = new long[200+2];
        rqst_delta = 40;
        book_total = -1;
    }
    public int getBookTotal() {
        return book_total;
    }
    public int getVersion() {
        return data_version;
    }
    
    /**
     * Drops every cached id and all window state, and bumps data_version so setBooks ignores
     * responses to earlier requests.
     */
    private synchronized void initialize(final int total) {
        ++data_version;
        made_initial_request = false;
        book_total = total;
        book_bgn = book_end = 0;
        data_bgn = data_end = 0;
        vsbl_bgn = vsbl_end = 0;
        rqst_bgn = rqst_end = 0;
        Arrays.fill(data_ids, INVALIDE_ID);
        verifyIntegrity();
    }

    public void shutdown() {
        if (Log.D) Log.d("BookStall", "shutdown");
        if (!is_down) {
            // Reinitialising before setting is_down clears all state; after this, setBooksTotal
            // and setVisibleRange throw and setBooks ignores input.
            initialize(-1);
            is_down = true;
        }
    }
    /**
     * Clears only when the total is known; a cache already at -1, or one that is shut down, is
     * left alone.
     */
    public void reset() {
        if (Log.D) Log.d("BookStall", "reset");
        if (!is_down && book_total >= 0)
            initialize(-1);
    }
    public void setBooksTotal(final int total) {
        if (is_down)
            throw new IllegalStateException("book cache is down");
        // An unchanged total keeps the cached ids; any other non-negative total wipes them and
        // starts a new version.
        if (total != book_total) {
            if (total < 0)
                throw new IllegalArgumentException("negative amount of books");
            initialize(total);
        }
    }

    public int getStartVisible() {
        return vsbl_bgn;
    }
    public int getEndVisible() {
        return vsbl_end;
    }

    public synchronized long get(final int book_position) {
        long res = INVALIDE_ID;
        if (book_position < book_bgn)
            {if (Log.V) Log.v("BookStall", "book_position < book_bgn");}
        else if (book_position >= book_end)
            {if (Log.V) Log.v("BookStall", "book_position >= book_end");}
        else {
            // One wrap subtraction suffices because data_bgn stays below 202 and the offset below
            // 200: data_bgn=190, book_bgn=220 and position 240 give 210, which wraps to slot 8.
            int idx = data_bgn + book_position - book_bgn;
            if (idx >= data_ids.length)
                idx -= data_ids.length;
            res = data_ids[idx];
        }
        return res;
    }

    private int fixupDataIdx(final int val) {
        // Brings any index, negatives included, into 0..201: -5 gives -5+202=197, -300 gives
        // -300+2*202=104, and 250 gives 48.
        final int res = (val < 0 ? val + ((1 - val / data_ids.length) * data_ids.length) : val);
        return res % data_ids.length;
    }

    /**
     * Ignores responses that arrive after shutdown or come from an older version. An initialize
     * response resets the cache to the total it reports, which bumps the version again, and makes
     * its own range the window before its ids are copied in.
     */
    public void setBooks(final ObtainBook rqst) {
        if (is_down)
            {if (Log.D) Log.d("BookStall", "is_down");}
        else if (data_version != rqst.version)
            {if (Log.D) Log.d("BookStall", "data_version != rqst.version");}
        else {
            if (rqst.initialize) {
                made_initial_request = false;
                
                // An initial response may hold no more ids than the 200 window positions and no
                // more than the books it reports.
                if (rqst.size > data_ids.length-2 || rqst.size > rqst.result_total_books)
                    throw new IllegalArgumentException();
        
                initialize(rqst.result_total_books);
                synchronized(this) {
                    data_end = rqst.size;
                    book_bgn = rqst.offset;
                    book_end = book_bgn + rqst.size;
                }
            }
            int at = rqst.offset;
            int size = rqst.size;
            final long[] books_ids = rqst.result_books_ids;
        
            if (size == 0 || books_ids == null)
                {if (Log.D) Log.d("BookStall", "size == 0 || books_ids == null");}
            else if (at < 0 || at > book_total || size < 0 || size > books_ids.length || at + size > book_total)
                throw new IllegalArgumentException (
                    "at=" + at +
                    " book_total=" + book_total +
                    " size=" + size +
                    " books_ids.length=" + books_ids.length +
                    " at+size=" + (at + size) +
                    " book_total=" + book_total
                );
            else {
                /* NOTE: size may become zero if already received */
        
                int offs = 0;
                // Trims ids that fall before or after the current window, because the window may
                // have moved while the request was pending: with window 220..420, a response at
                // 200 with 60 ids gives offs=20, at=220 and size=40.
                if (at < book_bgn) {
                    offs = book_bgn - at;
                    at = book_bgn;
                    size -= offs;
                }
                if (at + size > book_end) {
                    size = book_end - at;
                }
                if (size <= 0)
                    {if (Log.D) Log.d("BookStall", "size <= 0");}
                else if (offs >= books_ids.length)
                    {if (Log.D) Log.d("BookStall", "offs >= books_ids.length");}
                else {
                    verifyIntegrity();
        
                    // Ring slot for position at; sz is the number of slots left before the array
                    // end.
                    int data_offs = fixupDataIdx(at - book_bgn + data_bgn);
                    final int sz = data_ids.length - data_offs;
        
        if (Log.D) Log.d("BookStall", "data_offs=" + data_offs + " sz=" + sz + " size=" + size);
    
                    // Copies in one piece, or splits at the array end: data_offs=190, sz=12 and
                    // size=40 put 12 ids in slots 190..201 and 28 ids in slots 0..27.
                    if (size <= sz) {
                        System.arraycopy(books_ids, offs, data_ids, data_offs, size);
                    } else {
                        System.arraycopy(books_ids, offs, data_ids, data_offs, sz);
                        System.arraycopy(books_ids, offs+sz, data_ids, 0, size-sz);
                    }
                    verifyIntegrity();
                }
            }
        }
    }

    /**
     * Returns true when the new visible range reaches outside the request band, a sign that
     * makeBookRequest may produce a request. Negative or reversed ranges are logged and leave the
     * state unchanged.
     */
    public boolean setVisibleRange(final int bgn, final int end) {
        if (is_down)
            throw new IllegalStateException("book cache is down");
        boolean res = false;
        if (bgn != vsbl_bgn || end != vsbl_end) {
            if (bgn < 0 || end < bgn)
                Log.e("BookStall", "setVisibleRange(%d, %d)", bgn, end);
            else {
                vsbl_bgn = bgn;
                // The end is clamped to the total; with a total of -1 this gives -1, which the
                // next line raises to 0.
                vsbl_end = (end > book_total ? book_total : end);
                if (vsbl_end < 0) vsbl_end = 0;
                res = (vsbl_bgn < rqst_bgn || vsbl_bgn >= rqst_end
                    || vsbl_end < rqst_bgn || vsbl_end >= rqst_end);
            }
        }
        return res;
    }
    public ObtainBook makeInitialBookRequest(final SortFilterState sortFilterOpts) {
        if (Looper.myLooper() != Looper.getMainLooper())
            return null;
        // Wipes the cache and asks for the first 200 positions, flagged as initializing.
        initialize(-1);
        made_initial_request = true;
        return new ObtainBook(data_version, true, contentContext, sortFilterOpts, 0, data_ids.length-2);
    }

    /** Force make a book request.
     * @param sortFilterOpts sort & filter options
     * @return ObtainBook - object for data request */
    public ObtainBook makeForcedBookRequest(final SortFilterState sortFilterOpts) {
        if (Looper.myLooper() != Looper.getMainLooper())
            return null;
        // With no known books it falls back to an initial request; otherwise it re-requests the
        // whole current window without clearing it.
        if (book_total <= 0) {
            made_initial_request = true;
            return new ObtainBook(data_version, true, contentContext, sortFilterOpts, 0, data_ids.length-2);
        }
        return new ObtainBook(data_version, false, contentContext, sortFilterOpts, book_bgn, book_end - book_bgn);
    }
    /**
     * Invalidates the slots of positions between bgn and end, given in either order, using the
     * window mapping before book_bgn and data_bgn move; the range may wrap past the array end.
     */
    private void clearBetween(int bgn, int end) {
        if (Log.D) Log.d("BookStall", "clearBetween bgn=" + bgn + " end=" + end);
        if (bgn != end) {
            if (bgn > end) {
                final int tmp = bgn; bgn = end; end = tmp;
            }
            int data_beg = fixupDataIdx(bgn - book_bgn + data_bgn);
            int data_end = data_beg + end - bgn;
            if (data_end <= data_ids.length) {
                for (int i=data_beg; i<data_end; ++i)
                    data_ids[i] = INVALIDE_ID;
            }
            else {
                for (int i=data_beg; i<data_ids.length; ++i)
                    data_ids[i] = INVALIDE_ID;
                data_end -= data_ids.length;
                for (int i=0; i<data_end; ++i)
                    data_ids[i] = INVALIDE_ID;
            }
        }
    }
    public synchronized ObtainBook makeBookRequest(final SortFilterState sortFilterOpts) {
        if (Looper.myLooper() != Looper.getMainLooper())
            return null;
        
        // A total of 0 means the catalogue is known to be empty; a total of -1 with an initial
        // request already out waits for that response.
        if (book_total <= 0) {
            if (book_total >= 0 || made_initial_request)
                return null;
            made_initial_request = true;
            return new ObtainBook(data_version, true, contentContext, sortFilterOpts, 0, data_ids.length-2);
        }

        // The window starts 80 positions before the visible start and spans 200: a visible start
        // of 300 with 1000 books gives 220..420.
        int bgn = vsbl_bgn - 2 * rqst_delta;
        if (bgn < 0) bgn = 0;

        int end = bgn + data_ids.length - 2;
        if (end > book_total) end = book_total;
        if (end < 0) end = 0;

        final int delta = bgn - book_bgn;

        if (delta == 0 && vsbl_bgn > rqst_bgn && vsbl_bgn < rqst_end && vsbl_end > rqst_bgn && vsbl_end < rqst_end)
            return null;

        verifyIntegrity();

        boolean full_refresh = false;
        // With no overlap every slot is stale. Otherwise only the positions dropped at one end and
        // the slots reused for new positions at the other end are cleared: moving from 100..300 to
        // 220..420 clears 100..220 and 300..420.
        if (end <= book_bgn || bgn >= book_end) {
            Arrays.fill(data_ids, INVALIDE_ID);
            full_refresh = true;
        }
        else {
            clearBetween(bgn, book_bgn);
            clearBetween(end, book_end);
        }

        book_bgn = bgn;
        book_end = end;

        rqst_bgn = Math.min(vsbl_bgn - rqst_delta, book_bgn + rqst_delta);
        rqst_end = Math.max(vsbl_end + rqst_delta, book_end - rqst_delta);

        // Shifts the ring start by the same delta, so positions kept in the window stay in their
        // slots.
        data_bgn = fixupDataIdx(data_bgn + delta);
        data_end = fixupDataIdx(data_bgn + end - bgn);

        verifyIntegrity();

        int offs, size;
        // Moving forward asks for the new tail and moving back asks for the new head: going from
        // 100..300 to 220..420 gives delta 120, offs 300 and size 120.
        if (full_refresh || Math.abs(delta) >= data_ids.length-2) {
            offs = book_bgn;
            size = book_end - book_bgn;
        }
        else if (delta < 0) {
            offs = book_bgn;
            size = book_end - book_bgn; if (size > -delta) size = -delta;
        }
        else {
            offs = book_end - delta;
            size = book_total - offs; if (size > delta) size = delta;
        }

        if (size <= 0)
            return null;
        else
            return new ObtainBook(data_version, false, contentContext, sortFilterOpts, offs, size);
    }
    /**
     * VISIBLE_IDS returns at most the first 50 visible ids, or null when nothing is visible.
     * DATA_IDS returns the window's ids in position order. Any other mode copies the raw ring in
     * slot order.
     */
    public long[] getSnapshotBooksIds(final int wmode) {
        long[] result = null;
        if (wmode == VISIBLE_IDS) {
            int length = vsbl_end - vsbl_bgn;
            if (length <= 0)
                ;
            else {
                if (length > 50) length = 50;
                result = new long[length];
                for (int i=0; i<result.length; ++i)
                    result[i] = get(vsbl_bgn + i);
            }
        }
        else if (wmode == DATA_IDS) {
            int length = book_end - book_bgn;
            if (length <= 0)
                result = new long[0];
            else {
                result = new long[length];
                for (int i=0; i<result.length; ++i)
                    result[i] = get(book_bgn + i);
            }
        }
        else {
            result = data_ids.clone();
        }
        return result;
    }
    private void verifyIntegrity() {
    }
}
