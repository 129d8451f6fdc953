package com.cyvevo.bookstall;

import android.content.Intent;
import android.graphics.Bitmap;

import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookstall.info.CreateShortcut;

/**
 * What the book screens ask of the one that holds the book data: covers, opening books and
 * shortcuts.
 */
public interface IBookDataRequester {
    Bitmap getCover(BookT book);

    void scanForce();

    void saveWaitedInfoBookId(long bookId);

    void requestBookInfo(long bookId, boolean openWith, boolean afterRequestNewInfo);

    void openBook(Intent intent);

    void createShortcutThumb(CreateShortcut createShortcut);

    void setResultForActivityBeforeFinish();
}
