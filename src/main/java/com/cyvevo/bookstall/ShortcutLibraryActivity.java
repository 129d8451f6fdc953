package com.cyvevo.bookstall;

/**
 * The library shown to pick a book for a launcher shortcut (ACTION_CREATE_SHORTCUT): a tap on a
 * book returns the shortcut as this activity's result.
 */
public class ShortcutLibraryActivity extends LibraryActivity {

    @Override
    protected LibraryState getLibraryState() {
        return LibraryState.CREATE_SHORTCUT;
    }

    /**
     * Leaving without a book cancels.
     */
    @Override
    public void finish() {
        if (getUiHandler() == null || !getUiHandler().isSetResultForActivityBeforeFinish()) {
            setResult(RESULT_CANCELED);
        }
        super.finish();
    }
}
