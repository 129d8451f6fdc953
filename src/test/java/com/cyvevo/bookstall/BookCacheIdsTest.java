package com.cyvevo.bookstall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.cyvevo.bookshelf.lib.SortFilterState;
import com.cyvevo.bookstall.cache.BookCacheIds;
import com.cyvevo.bookstall.info.ObtainBook;
import com.cyvevo.bookstall.interfaces.ContentContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.stream.LongStream;

/**
 * The window of book ids the library keeps for a page, fed as UiHandler feeds it: requests made on
 * the main thread, their replies filled in as the request handler fills them.
 */
@RunWith(RobolectricTestRunner.class)
public class BookCacheIdsTest {

	@Test
	public void snapshotOfTheDataIdsFollowsTheWindowAfterAScroll() {
		BookCacheIds cache = new BookCacheIds(ContentContext.SIMPLE_PAGE_ALL);
		// each book's id is its position + 1
		ObtainBook first = cache.makeInitialBookRequest(new SortFilterState());
		first.result_total_books = 400;
		first.result_books_ids = LongStream.rangeClosed(first.offset + 1, first.offset + first.size).toArray();
		cache.setBooks(first);

		assertTrue(cache.setVisibleRange(380, 400));
		ObtainBook next = cache.makeBookRequest(new SortFilterState());
		next.result_books_ids = LongStream.rangeClosed(next.offset + 1, next.offset + next.size).toArray();
		cache.setBooks(next);
		// scrolled to the end: the window moved wholly and holds just the ids of the last reply
		assertArrayEquals(next.result_books_ids, cache.getSnapshotBooksIds(BookCacheIds.DATA_IDS));
	}
}
