package com.cyvevo.bookstall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookstall.dialog.OpenBookCorruptedAlertDialogFragment;
import com.cyvevo.bookstall.dialog.OpenBookWithDialogFragment;
import com.cyvevo.bookstall.info.CreateShortcut;
import com.cyvevo.util.Utils;

import java.io.File;

/**
 * Opening books and making launcher shortcuts, shared by the library and the book info screen.
 */
public class LibraryUtils {
    private static final String READER_ACTIVITY = "com.cyvevo.bookviewer.ReaderActivity";
    private static final String START_ACTIVITY = "com.cyvevo.reader.StartActivity";
    private static final String INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

    /**
     * Fits the bitmap, keeping its proportions, in the middle of a size x size square.
     */
    public static Bitmap getScaledIconBitmap(Bitmap src, int size) {
        Bitmap icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        float scale = Math.min((float) size / src.getWidth(), (float) size / src.getHeight());
        int w = Math.round(src.getWidth() * scale);
        int h = Math.round(src.getHeight() * scale);
        int left = (size - w) / 2;
        int top = (size - h) / 2;
        new Canvas(icon).drawBitmap(src, null, new Rect(left, top, left + w, top + h), null);
        return icon;
    }

    public static String getShortcutName(BookT book) {
        String name = book.getTitle();
        if (TextUtils.isEmpty(name)) {
            String[] paths = book.getPaths();
            name = paths != null && paths.length > 0 ? new File(paths[0]).getName() : "";
        }
        return name;
    }

    /**
     * Returns true when the shortcut was made at once with the cover given. Otherwise the cover is
     * asked for, the shortcut follows when it comes, and handler gets msg then.
     */
    public static boolean createShortcut(Activity activity, BookT book, Bitmap cover, Handler handler, int msg,
            LibraryState libraryState, IBookDataRequester requester) {
        CreateShortcut createShortcut = new CreateShortcut(book, handler, msg, libraryState);
        if (cover != null) {
            Bitmap icon = getScaledIconBitmap(cover, GlobalUtils.getLauncherIconSize(activity));
            createShortcut(new CreateShortcut(createShortcut, icon), activity, requester);
            return true;
        }
        requester.createShortcutThumb(createShortcut);
        return false;
    }

    /**
     * The shortcut opens the book's file through the app's start screen. Picked for a launcher
     * (CREATE_SHORTCUT) it is the activity's result; otherwise it is installed by broadcast.
     */
    public static void createShortcut(CreateShortcut createShortcut, Activity activity, IBookDataRequester requester) {
        BookT book = createShortcut.book;
        String path = book.getPaths()[0];
        Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
        shortcutIntent.setClassName(activity.getPackageName(), START_ACTIVITY);
        shortcutIntent.setDataAndType(Uri.fromFile(new File(path)),
                GlobalUtils.getMimeType(Utils.getFileExtension(path)));

        Intent result = new Intent();
        result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        result.putExtra(Intent.EXTRA_SHORTCUT_NAME, getShortcutName(book));
        if (createShortcut.icon != null) {
            result.putExtra(Intent.EXTRA_SHORTCUT_ICON, createShortcut.icon);
        } else {
            result.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(activity, R.drawable.sa_dummy_thumbnail));
        }
        if (createShortcut.libraryState == LibraryState.CREATE_SHORTCUT) {
            activity.setResult(Activity.RESULT_OK, result);
            requester.setResultForActivityBeforeFinish();
            activity.finish();
        } else {
            result.setAction(INSTALL_SHORTCUT);
            activity.sendBroadcast(result);
            Toast.makeText(activity, activity.getString(R.string.shortcut_created, getShortcutName(book)), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unless afterRequestNewInfo, the book is read again from the database first and this is
     * called back with the fresh copy. A book that failed to open before (error count above 0)
     * asks first how to open it.
     */
    public static void openBook(Context context, BookT book, FragmentManager fm, boolean openWith,
            boolean afterRequestNewInfo, IBookDataRequester requester) {
        if (book == null) {
            return;
        }
        if (!afterRequestNewInfo) {
            requester.requestBookInfo(book.getId(), openWith, true);
            return;
        }
        String[] paths = book.getPaths();
        if (paths == null || paths.length == 0) {
            return;
        }
        if (book.getErrorCount() > 0) {
            OpenBookCorruptedAlertDialogFragment.newInstance(book.getTitle(), paths[0], openWith, book)
                    .show(fm, "dlg.open_book_corrupted");
        } else {
            openFile(context, paths[0], openWith, book, fm, requester);
        }
    }

    /**
     * The choice made in the corrupted-book dialog.
     */
    public static void handleOnOpenBook(Activity activity, String bookFile, boolean isOpenWith, BookT book,
            FragmentManager fm, IBookDataRequester requester) {
        openFile(activity, bookFile, isOpenWith, book, fm, requester);
    }

    private static void openFile(Context context, String path, boolean openWith, BookT book,
            FragmentManager fm, IBookDataRequester requester) {
        if (openWith) {
            OpenBookWithDialogFragment.newInstance(path, book).show(fm, "dlg.open_book_with");
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName(context.getPackageName(), READER_ACTIVITY);
            intent.setDataAndType(Uri.fromFile(new File(path)), GlobalUtils.getMimeType(Utils.getFileExtension(path)));
            intent.putExtra("book", book);
            requester.openBook(intent);
        }
    }
}
