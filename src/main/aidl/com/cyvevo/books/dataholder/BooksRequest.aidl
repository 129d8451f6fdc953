package com.cyvevo.books.dataholder;

import com.cyvevo.books.dataholder.RpcErrorState;
import com.cyvevo.books.sync.Sync;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.SortFilterState;

/**
 * The book database of ReaderDataService. Each call works on the database the caller's process
 * opened with openDb; now = wait while the database is busy.
 */
interface BooksRequest {
    long[] getBooks(int index, int size, in SortFilterState stridx, boolean now, inout RpcErrorState errorState);
    BookT[] getRealBooksWithRealTags(in long[] ids, boolean now, in String[] keys, inout RpcErrorState errorState);
    BookT[] getRealBooks(in long[] ids, boolean now, inout RpcErrorState errorState);
    int getCountBooks(in SortFilterState stridx, boolean now, inout RpcErrorState errorState);
    boolean fileWasDeleted(String path, boolean now, inout RpcErrorState errorState);
    void setTag(long id, int key, String val, boolean now, inout RpcErrorState errorState);
    void setTagPair(long id, String key, String val, boolean now, inout RpcErrorState errorState);
    String[] getAttrsList(int type, boolean now, inout RpcErrorState errorState);
    void openDb(inout RpcErrorState errorState);
    void closeDb(inout RpcErrorState errorState);
    int exportBooksAllModified(String path, boolean now, inout RpcErrorState errorState);
    boolean importBooks(String path, boolean now, inout RpcErrorState errorState);
    boolean booksSync(String path, inout List<Sync> syncBooks, boolean now, inout RpcErrorState errorState);
    long[] getUpdateBooksIds(inout RpcErrorState errorState);
}
