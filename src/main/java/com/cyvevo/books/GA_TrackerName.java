/*
 * Fixed catalogue of UI controls and app events for analytics, each carrying a slash-separated
 * label path that GA_TrackerCommands uses as the label or label prefix, for example
 * "Reader/MenuFont/Slide". Path segments form a hierarchy: a menu entry and its sub-actions share
 * a prefix. The label text is independent of the constant's identifier, so callers must use
 * getName rather than name() or toString() to get the reported path.
 */
package com.cyvevo.books;

public enum GA_TrackerName {

    /**
     * LibraryScan and LibraryScanning are separate constants with separate labels, so they are
     * reported as two distinct names.
     */
    LibraryScan("LibraryScan"),
    /**
     * Every constant beginning with Reader_ has a label starting with "Reader/"; the underscores
     * in the identifier usually become slashes, but not always.
     */
    Reader_AdvancedSettings("Reader/AdvancedSettings"),
    Reader_MenuPageModes("Reader/MenuPageModes"),
    Reader_MenuPageModes_Page("Reader/MenuPageModes/Page"),
    Reader_MenuPageModes_Scroll("Reader/MenuPageModes/Scroll"),
    Reader_MenuPageModes_2Page("Reader/MenuPageModes/2Page"),
    Reader_MenuPageModes_Back("Reader/MenuPageModes/Back"),
    Reader_MenuBrightness("Reader/MenuBrightness"),
    Reader_MenuBrightness_Slide("Reader/MenuBrightness/Slide"),
    Reader_MenuBrightness_Auto("Reader/MenuBrightness/Auto"),
    Reader_MenuBrightness_Back("Reader/MenuBrightness/Back"),
    Reader_MenuMargins_Slide("Reader/MenuMargins/Slide"),
    Reader_MenuMargins_Auto("Reader/MenuMargins/Auto"),
    Reader_MenuMargins_Back("Reader/MenuMargins/Back"),
    Reader_MenuFont("Reader/MenuFont"),
    Reader_MenuFont_Slide("Reader/MenuFont/Slide"),
    Reader_MenuFont_Select("Reader/MenuFont/Select"),
    Reader_MenuFont_Back("Reader/MenuFont/Back"),
    Reader_MenuColorMode("Reader/MenuColorMode"),
    /**
     * The label text is sent as written, so renaming this string changes which analytics bucket
     * the events fall into.
     */
    Reader_MenuColorMode_Serpia("Reader/MenuColorMode/Serpia"),
    Reader_MenuColorMode_Night("Reader/MenuColorMode/Night"),
    Reader_MenuColorMode_Grey("Reader/MenuColorMode/Grey"),
    Reader_MenuColorMode_Day("Reader/MenuColorMode/Day"),
    Reader_MenuColorMode_Invert("Reader/MenuColorMode/Invert"),
    Reader_MenuColorMode_Back("Reader/MenuColorMode/Back"),
    Reader_MenuNotes("Reader/MenuNotes"),
    Reader_NotesMode_Highlight("Reader/NotesMode/Highlight"),
    Reader_NotesMode_Erase("Reader/NotesMode/Erase"),
    Reader_NotesMode_Comment("Reader/NotesMode/Comment"),
    Reader_NotesMode_Screenshot("Reader/NotesMode/Screenshot"),
    Reader_PageNumber("Reader/PageNumber"),
    Reader_PageNumber_Spinner("Reader/PageNumber/Spinner"),
    Reader_PageNumber_Keyboard("Reader/PageNumber/Keyboard"),
    Reader_PageBackTo("Reader/PageBackTo"),
    Reader_PageForwardTo("Reader/PageForwardTo"),
    Reader_PageSlide("Reader/PageSlide"),
    Reader_ContextMenu_Bookmark("Reader/ContextMenu/Bookmark"),
    Reader_ContextMenu_Search("Reader/ContextMenu/Search"),
    Reader_ContextMenu_Google("Reader/ContextMenu/Google"),
    Reader_ContextMenu_Wiki("Reader/ContextMenu/Wiki"),
    Reader_ContextMenu_Share("Reader/ContextMenu/Share"),
    Reader_ContextMenu_Readrate("Reader/ContextMenu/Readrate"),
    Reader_ContextMenu_Translate("Reader/ContextMenu/Translate"),
    Reader_ContextMenu_Dictionary("Reader/ContextMenu/Dictionary"),
    Reader_ContextMenu_TTS("Reader/ContextMenu/TTS"),
    Reader_ContextMenu_Copy("Reader/ContextMenu/Copy"),
    Reader_ContextMenu_Menu("Reader/ContextMenu/Menu"),
    Reader_ContextMenu_Setup("Reader/ContextMenu/Setup"),
    Reader_ContextMenu_Highlight("Reader/ContextMenu/Highlight"),
    Reader_MenuOrientationLock("Reader/MenuOrientationLock"),
    Reader_MenuOrientationUnLock("Reader/MenuOrientationUnLock"),
    Reader_LibraryBack("Reader/LibraryBack"),
    Reader_ReadRate("Reader/ReadRate"),
    Reader_TOC("Reader/TOC"),
    Reader_NotesList("Reader/NotesList"),
    Reader_Notes_SetColor("Reader/Notes/SetColor"),
    Reader_Notes_ColorDelete("Reader/Notes/ColorDelete"),
    Reader_Notes_NoteDelete("Reader/Notes/NoteDelete"),
    Reader_Notes_CommentAdd("Reader/Notes/CommentAdd"),
    Reader_Notes_CommentEdit("Reader/Notes/CommentEdit"),
    Reader_Notes_CommentDelete("Reader/Notes/CommentDelete"),
    Reader_NotesExport("Reader/NotesExport"),
    Reader_BookCard("Reader/BookCard"),
    Reader_Search("Reader/Search"),
    /**
     * The Library group covers search, book-card actions, favorites and the library tabs.
     */
    Library_Search("Library/Search"),
    Library_BookCard("Library/BookCard"),
    Library_BookCard_Favorite("Library/BookCard/Favorite"),
    Library_BookCard_Shortcut("Library/BookCard/Shortcut"),
    Library_BookCard_Delete("Library/BookCard/Delete"),
    Library_AddToFavorites("Library/AddToFavorites"),
    Library_DeleteFromFavorites("Library/DeleteFromFavorites"),
    Library_DeleteBooks("Library/DeleteBooks"),
    Library_OpenBook("Library/OpenBook"),
    /**
     * Here the underscore inside the identifier is dropped rather than turned into a slash:
     * Library_All_Books reports "Library/AllBooks", and Library_Recent_Read reports
     * "Library/RecentRead".
     */
    Library_All_Books("Library/AllBooks"),
    Library_Recent_Read("Library/RecentRead"),
    Library_Favorites("Library/Favorites"),
    Folders("Folders"),
    Settings_Settings("Settings/Settings"),
    /**
     * This reports "Settings/SettingsSync", a sibling of Settings/Settings rather than a child of
     * it.
     */
    Settings_Settings_Sync("Settings/SettingsSync"),
    About("About"),
    Adobe_Drm("AdobeDrm"),
    /**
     * Store constants use the "Store/" prefix; StoreDownloadAll has no underscore in its
     * identifier yet still reports "Store/DownloadAll".
     */
    Store_Selections("Store/Selections"),
    Store_Bestsellers("Store/Bestsellers"),
    Store_New_Releases("Store/NewReleases"),
    Store_Search_Results("Store/SearchResults"),
    Store_AddToCard("Store/AddToCard"),
    StoreDownloadAll("Store/DownloadAll"),
    Store_Purchase_History("Store/PurchaseHistory"),
    Library_SelectedTab("Library/SelectedTab"),
    Library_SelectedSorting("Library/SelectedSorting"),
    Library_OpdsUrl("Library/OpdsUrl"),
    Reader_LingvoInstallation("Reader/LingvoInstallation"),
    Library_AdobeDRMActivation("Library/AdobeDRMActivation"),
    Library_OPDSAdd("Library/OPDSAdd"),
    /**
     * This label begins with "Bookstore/", not "Store/", so it is grouped apart from the other
     * store entries.
     */
    BookStore_BuyBook("Bookstore/BuyBook"),
    LibraryScanning("LibraryScanning"),
    AdobeOpenBook("AdobeOpenBook"),
    ReaderReadingTime("ReaderReadingTime");

    /**
     * This private field is separate from Enum.name(): for Reader_MenuFont, name() returns
     * "Reader_MenuFont" while this field holds "Reader/MenuFont".
     */
    private String name;

    /**
     * Each constant passes its label here exactly once, and the value never changes afterwards.
     */
    private GA_TrackerName(String tracker_name) {
        name = tracker_name;
    }

    /**
     * Returns the slash path label, which is the value GA_TrackerCommands puts into labels.
     */
    public String getName() { return name; }
}
