/*
 * Bridges the Java reader UI to a native reading library loaded when the class initialises. Calls
 * go down through private native methods that each take the library handle rlib_ptr. The library
 * calls back up through the private callback methods, which find the matching screen manager by
 * its native pointer. Callbacks that touch the UI become handler messages, often delayed so that
 * bursts merge into one update. The object holds the screen view list, the open document and the
 * speech object as shared state. The handle is set by the constructor before any other call and
 * zeroed by closeReaderLib; settings are also served as properties and saved by name prefix.
 */
package com.cyvevo.bookviewer.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;

import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.ReaderMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lanlelin.ui.theme.model.IPropertyInfo;
import net.lanlelin.ui.theme.model.IPropertyProvider;

@SuppressLint("HandlerLeak")
public final class JniWrapper implements IPropertyProvider {
    
    /**
     * Static, so one listener sees state changes and errors from every instance; it is called only
     * when non-null, after the logging and before the reader context is told.
     */
    public static TestsListener testsListener;

    /**
     * Message codes for the handler below; each one is turned back into work on the handler's
     * thread.
     */
    private static final int MSG_PROCESS = 1;
    private static final int MSG_TOC_UPDATE = 2;
    private static final int MSG_SEL_UPDATE = 3;
    private static final int MSG_ALL_VIS_DRAWN = 4;
    private static final int MSG_NOTIFY_ERROR = 5;
    private static final int MSG_SRCH_UPDATE = 6;

    private static final String TAG = "PBRD JNI";
    /**
     * Built with the no-argument Handler constructor, so its messages run on the looper of the
     * thread that constructs this object, not on the native thread that fires the callbacks.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case MSG_PROCESS:
                // Runs the library's queued work that processMsgCallback asked for, on the handler
                // thread.
                process0(rlib_ptr);
                break;
            case MSG_TOC_UPDATE:
                if (the_doc != null)
                    the_doc.updateTOC();
                // The reader context hears of TOC changes only here, after the delay set in
                // notifyStateChange, not from the native callback itself.
                ReaderContext.notifyStateChange(StateChange.SC_TOC_CHANGED);
                break;
            case MSG_SRCH_UPDATE:
                {
                    ScrSearch srch = (ScrSearch)msg.obj;
                    // After the search object is refreshed, the activity is told within 50 ms,
                    // with a completion message once the search reports it is finished and a
                    // progress message otherwise.
                    srch.update();
                    ReaderActivity ract = ReaderContext.getReaderActivity();
                    if (ract != null)
                        if (srch.isFinished())
                            ract.handler.resendMessageDelayed(ReaderActivity.MSG_SEARCH_COMPLETE, null, 50);
                        else
                            ract.handler.resendMessageDelayed(ReaderActivity.MSG_SEARCH_UPDATE, null, 50);
                }
                break;
            case MSG_SEL_UPDATE:
                {
                    ScrSelection ss = (ScrSelection)msg.obj;
                    // The object may be null, because notifyObjectChange posts whatever
                    // getSelectionById returned.
                    if (ss != null)
                    {
                        ss.update();
                        if (ss.type == SelectionType.GENERIC)
                        {
                            ReaderActivity ract = ReaderContext.getReaderActivity();
                            // A generic selection shows a translation only while the translation
                            // panel is pinned, the text is non-empty and no context dialog is
                            // open.
                            if (ract != null && ract.isTranslationPinned())
                            {
                                String text = ss.getText();
                                if (text != null && text.length() > 0 && !ReaderContext.ctx_dlg)
                                    ract.showTranslation(text);
                            }
                        }
                        // When the context dialog is working on this same selection, the reader
                        // that owns its screen manager is asked to refresh all its dialogs.
                        if (ReaderContext.ctx_dlg_ssel == ss)
                        {
                            ScrManager smgr = findScrManager(ss.smgr_id);
                            if (smgr != null)
                                smgr.reader.getMessageHandler().sendEmptyMessage(ReaderActivity.MSG_UPDATE_ALL_DIALOSG);
                        }
                        ReaderContext.notifyPageChange();
                    }
                }
                break;
            case MSG_ALL_VIS_DRAWN:
                {
                    ScrManager smgr = (ScrManager)msg.obj;
                    if (smgr != null)
                        smgr.onAllVisDrawn();
                }
                break;
            case MSG_NOTIFY_ERROR:
                // The message carries the raw level and source integers from notifyError, so they
                // are converted back to enums here.
                ReaderContext.notifyError(ErrLevel.valueOf(msg.arg1), ErrSource.valueOf(msg.arg2), (String)msg.obj);
                break;
            }
        }
    };

    static {
        
        System.loadLibrary("pbbookviewer_jni");
    }

    /**
     * Display settings cached by initScreens so the getters below can answer without a native
     * call.
     */
    private int color_depth;
    private boolean is_opengl;
    private int tile_size;
    /**
     * Set by openDocument and read once when the document has loaded; zero means no load is being
     * timed.
     */
    private long loading_start_time;
    private Document the_doc;
    private ScrTTS the_tts;
    /**
     * Screen views ordered with all primary displays before any others; every method that reads or
     * changes it is synchronized on this object.
     */
    private final ArrayList<ScrView> allScrViewList = new ArrayList<ScrView>();
    /**
     * Reused snapshot array handed out by getAllScrViews.
     */
    private ScrView[] allScrViewArr = {};
    /**
     * Native handle of the reading library; volatile because native callbacks and UI code read it
     * on different threads.
     */
    private volatile int rlib_ptr;

    private JniWrapper() {
        // Resource dirs are passed in search order: the user dir only when it exists, then the
        // external dir, then the built-in one.
        ArrayList<String> resList = new ArrayList<String>();
        String dir = GlobalUtils.getUserResourcesDir();
        if (dir != null)
            resList.add(dir);
        resList.add(GlobalUtils.getExternalResourcesDir());
        resList.add(GlobalUtils.getResourcesDir());
        String[] resDirs = resList.toArray(new String[resList.size()]);
        if (Log.D) Log.d(TAG, "JniWrapper init: rlib ptr: " + rlib_ptr + "; res dirs:" + resList);
        // rlib_ptr still holds its default of zero here, so the native side gets zero as the
        // handle it is asked to replace.
        rlib_ptr = initReaderLib0(rlib_ptr, GlobalUtils.getProfileDir(), resDirs);
        if (Log.D) Log.d(TAG, "JniWrapper init returned rlib ptr: " + rlib_ptr);
    }

    public static JniWrapper makeReaderLib() {
        // A new instance runs the native setup in its constructor, so the existing wrapper from
        // the reader context is returned once it reports the library as initialized.
        return !ReaderContext.isJniInitialized() ? new JniWrapper() : ReaderContext.getJniWrapper();
    }

    public Document getDocument() {
        
        return the_doc;
    }

    public ScrTTS getTTS() {
        
        return the_tts;
    }

    public void initScreens(int displayId, int dpi, int tile_size, int color_depth, boolean is_opengl) {
        if (Log.I) Log.i(TAG, "JniWrapper init screens, display id: " + displayId + "; dpi: " + dpi + "; color depth: " + color_depth + "; opengl: " + is_opengl);

        // Stored before the native call so the getters reflect the requested settings as soon as
        // this method returns.
        this.color_depth = color_depth;
        this.is_opengl = is_opengl;
        this.tile_size = tile_size;
        initScreens0(rlib_ptr, displayId, dpi, tile_size, color_depth, is_opengl);
    }

    public int getDisplayFormat() {
        return color_depth;
    }

    public boolean isDisplayOpenGL() {
        return is_opengl;
    }

    public synchronized ScrView[] getAllScrViews() {

        // The array is only reallocated when the count changed; otherwise the same array is
        // refilled in place, so callers share it and a later call overwrites what an earlier
        // caller holds.
        if (allScrViewArr.length != allScrViewList.size())
            allScrViewArr = new ScrView[allScrViewList.size()];
        allScrViewList.toArray(allScrViewArr);
        return allScrViewArr;
    }

    synchronized ScrManager provideScrMgr(ScrView sview, int displayId, DisplayParams dp) {
        // A zero pointer from the native side means the display could not be opened; null is
        // returned and the view is not added to the list.
        int smgr_ptr = openScrManager0(rlib_ptr, displayId, dp.displayMode.ordinal(), dp.displayScale.ordinal(),
                dp.scalePage, dp.font_size, dp.screen_width, dp.screen_height, dp.column_width,
                dp.init_location, dp.displayRole == DisplayRole.PRIMARY,  dp.displayRole == DisplayRole.CROP_EDITOR);
        ScrManager sm;
        if (smgr_ptr == 0)
            sm = null;
        else {
            sm = new ScrManager(smgr_ptr, this, dp.displayRole, sview);
            if (sm.drole == DisplayRole.PRIMARY) {
                // vse slave-display dolzhny prijti v spiske posle vseh glavnyh
                int ins = 0;
                while (ins < allScrViewList.size()) {
                    if (allScrViewList.get(ins).smgr.drole != DisplayRole.PRIMARY)
                        break;
                    ins++;
                }
                allScrViewList.add(ins, sview);
            } else {
                allScrViewList.add(sview);
            }
        }
        return sm;
    }

    public synchronized ScrView findScrView(int view_id) {
        for(int i=0; i<allScrViewList.size(); i++) {
            ScrView v = allScrViewList.get(i);
            if (v.view_id == view_id)
                return v;
        }
        return null;
    }

    /**
     * Matches on the native pointer the library passes to its callbacks; null means the manager
     * has already left the list.
     */
    public synchronized ScrManager findScrManager(int smgr_ptr) {
        for (int i = 0; i < allScrViewList.size(); i++) {
            ScrView sv = allScrViewList.get(i);
            if (sv.smgr.getObjPtr() == smgr_ptr)
                return sv.smgr;
        }
        return null;
    }

    public synchronized void resetScreen() {
        // The loop ends only when the list is empty, so each release or clearScrManagers call must
        // take at least the last entry out of the list.
        while (!allScrViewList.isEmpty()) {
            ScrView sv = allScrViewList.get(allScrViewList.size()-1);
            if (sv == null)
                clearScrManagers();
            else
                sv.smgr.release();
        }
        allScrViewList.clear();
        // The native side is reset only after every Java screen manager has been released.
        reset0(rlib_ptr);
    }

    synchronized void removeScrManager(ScrManager smgr) {
        // Only a manager that is already exiting may be removed, and a null one is rejected.
        if (smgr == null || !smgr.isExitingNow()) // diagnostika
            throw new IllegalArgumentException();
        for (int i = allScrViewList.size()-1; i >= 0; --i) {
            ScrView sv = allScrViewList.get(i);
            if (sv != null && sv.smgr == smgr) {
                allScrViewList.remove(i);
                // The speech object is detached when it was reading from the manager being
                // removed.
                if (the_tts != null && the_tts.getScrManagerId() == smgr.getObjPtr())
                    the_tts.setScrManager(null);
                if (smgr.reader != null && smgr.reader.getMessageHandler() != null)
                    smgr.reader.getMessageHandler().sendEmptyMessage(ReaderActivity.MSG_SMGR_REMOVED);
                break;
            }
        }
    }

    synchronized void clearScrManagers() {
        // Walks from the end so that removing an entry does not shift the indexes still to be
        // visited.
        for (int i = allScrViewList.size()-1; i >= 0; --i) {
            ScrView sv = allScrViewList.get(i);
            if (sv == null)
                allScrViewList.remove(i);
            else if (sv.smgr.isExitingNow())
                sv.smgr.release();
        }
        if (the_tts != null)
            the_tts.setScrManager(null);
    }

    // Vyzyvaetsya iz native koda
    private void setBusyStatusCallback(int task, int status) {
        if (Log.V) Log.v(TAG, "busy callback: task " + task + " status " + status);
        // task is an ordinal index into DisplayTask.VALUES; a value outside it throws.
        DisplayTask dt = DisplayTask.VALUES[task];
        if (dt.busy_level != status) {
            dt.busy_level = status;
            // Dropping to idle also clears the progress, so the next busy period starts from zero.
            if (status == 0) {
                dt.progress = 0;
            }
        }
        // The reader context is told even when the level did not change.
        ReaderContext.busyStatusChanged();
    }

    // Vyzyvaetsya iz native koda
    private void addScrImageCallback(int smgr_ptr, int simg_ptr) {
        ScrManager smgr = findScrManager(smgr_ptr);
        // Objects for a manager that is unknown or exiting are not wrapped, so they never reach
        // the Java side.
        if (smgr != null && !smgr.isExitingNow()) {
            ScrImage simg = new ScrImage(simg_ptr, smgr);
            smgr.addScrImage(simg);
            if (Log.V) Log.v(TAG, "addScrImageCallback allocated for section " + simg.secno + ", screen " + simg.scrno);
            ReaderContext.notifyPageChange();
        }
        else if (Log.W)
            Log.w(TAG, "addScrImageCallback with no screen manager");
    }

    // Vyzyvaetsya iz native koda
    private void addSelectionCallback(int smgr_ptr, int ssel_ptr) {
        ScrManager smgr = findScrManager(smgr_ptr);
        if (smgr != null && !smgr.isExitingNow()) {
            ScrSelection ssel = new ScrSelection(ssel_ptr, smgr);
            smgr.addSelection(ssel);
            // A bookmark selection in reader mode becomes the current selection when it belongs to
            // the context dialog's screen manager and its index matches a bookmark being edited;
            // the loop does not stop at the first match.
            if (ssel.type == SelectionType.BOOKMARK && ReaderContext.getMode() == ReaderMode.READER) {
                if (ReaderContext.ctx_dlg_smgr_id == smgr_ptr) {
                    BookmarkEditInfo bei = ReaderContext.bookmarkEditInfo;
                    if (bei != null) {
                        for (BookmarkItem bm: bei.bookmarks) {
                            if (bm.index == ssel.getIndex())
                                ReaderContext.setSelection(ssel);
                        }
                    }
                }
            }
            ReaderContext.notifyPageChange();
        }
        else if (Log.W)
            Log.w(TAG, "addSelectionCallback with no screen manager");
    }

    // Vyzyvaetsya iz native koda
    private void addScrLinksCallback(int smgr_ptr, int section, int screen) {
        ScrManager smgr = findScrManager(smgr_ptr);
        if (smgr != null && !smgr.isExitingNow())
            smgr.addScrLinks(section, screen);
        else if (Log.W)
            Log.w(TAG, "addScrLinkCallback with no screen manager");
    }

    // Vyzyvaetsya iz native koda
    private void requestScrPosCallback(int smgr_ptr, int req_id, float page, int sect, int scrn, int x, int y) {
        if (Log.D) Log.d(TAG, "requestScrPosCallback: smgr:" + smgr_ptr + "; ScrPos[id=" + req_id + "; sect=" + sect + "; scrn=" + scrn + "; offs=" + x + ":" + y + "]");
        ScrManager smgr = findScrManager(smgr_ptr);
        if (smgr != null && !smgr.isExitingNow()) {
            ScrPos spos = new ScrPos(smgr, req_id, page, sect, scrn, x, y);
            // Only the first position after a reset sets the progress page, as one more than the
            // position's page number; for example page number 4 stores 5.
            if (ReaderContext.request_progress_pageno <= 0)
                ReaderContext.request_progress_pageno = spos.getPageNo()+1;
            // Only requests with a negative id are handed to the reader.
            if (spos.r_id < 0)
                smgr.reader.onRequestScrPos(spos);
        } else if (Log.W)
            Log.w(TAG, "requestScrPosCallback with no screen manager");
    }

    // Vyzyvaetsya iz native koda
    private boolean processScrTTSCommand(int tts_ptr, int cmd_id, String text) {
        if (Log.D) Log.d(TAG, "processScrTTSCommand: tts:" + tts_ptr + "; cmd:" + cmd_id + "; text:'" + text + "'");
        // Commands are handled only when the pointer matches the current speech object; any other
        // pointer returns false to the native side.
        if (the_tts != null && the_tts.getObjPtr() == tts_ptr)
            return the_tts.processCommans(cmd_id, text);
        else if (Log.W)
            Log.w(TAG, "processScrTTSCommand with no or wrong ScrTTS");
        return false;
    }

    // Vyzyvaetsya iz native koda
    private boolean processScrTTSText(int tts_ptr, String text, int selection_id) {
        if (Log.D) Log.d(TAG, "processScrTTSText: tts:" + tts_ptr + "; id:" + selection_id + "; text:'" + text + "'");
        if (the_tts != null && the_tts.getObjPtr() == tts_ptr)
            return the_tts.processText(text, selection_id);
        else if (Log.W)
            Log.w(TAG, "processScrTTSText with no or wrong ScrTTS");
        return false;
    }

    // Vyzyvaetsya iz native koda
    private void processMsgCallback() {
        // Called on the library's thread; the actual processing happens later in the handler with
        // MSG_PROCESS.
        handler.sendEmptyMessage(MSG_PROCESS);
    }

    // Vyzyvaetsya iz native koda
    private void notifyStateChange(int sc_ordinal, int native_ptr) {
        if (Log.D) Log.d(TAG, "notifyStateChange: " + sc_ordinal);
        // sc_ordinal indexes StateChange.VALUES directly, so it must match the enum order.
        StateChange sc = StateChange.VALUES[sc_ordinal];
        synchronized (this) {
            switch(sc) {
            case SC_EXT_LIB_START:
            case SC_EXT_LIB_STOP:
            case SC_DOCUMENT_CLOSED:
            case SC_READER_LIB_STOP:
                // Any stop or close clears the load timer so a later load is not measured from a
                // stale start, and closes speech and marks the document closed.
                loading_start_time = 0;
                closeTTS();
                if (the_doc != null)
                    the_doc.setOpen(false);
                break;
            case SC_DOCUMENT_LOADED:
                if(the_doc != null) {
                    the_doc.setOpen(true);
                    // Example: a load started at 1000 ms and reported at 3500 ms records 2500 ms,
                    // labelled with the document's format property; the timer is then cleared so
                    // the load is reported once.
                    if (loading_start_time != 0) {
                        long loading_time = System.currentTimeMillis()-loading_start_time;
                        String label = getPropertyValue("doc.format");
                        GA_TrackerCommands.applicationTiming(GA_TrackerName.AdobeOpenBook, label, loading_time);
                        loading_start_time = 0;
                    }
                }
                break;
            case SC_TOC_CHANGED:
                // Pending TOC updates are dropped and one is queued 50 ms later, so a burst of
                // changes yields one update; the early return skips the listeners, which hear of
                // it from the handler instead.
                handler.removeMessages(MSG_TOC_UPDATE);
                handler.sendEmptyMessageDelayed(MSG_TOC_UPDATE, 50);
                return;
            case SC_SCTRL_ALL_VIS_DRAWN:
                {
                    ScrManager smgr = findScrManager(native_ptr);
                    if (smgr != null && !smgr.isExitingNow())
                        handler.sendMessage(handler.obtainMessage(MSG_ALL_VIS_DRAWN, smgr));
                    else if (Log.W)
                        Log.w(TAG, "notifyStateChange for SC_SCTRL_ALL_VIS_DRAWN with no screen manager");
                }
                // This case returns too, so listeners hear about it only through the screen
                // manager on the handler thread.
                return;
            }
        }
        // Runs outside the synchronized block, so listeners are not called while holding this
        // object's lock.
        if (testsListener != null)
            testsListener.notifyStateChange(sc);
        ReaderContext.notifyStateChange(sc);
    }

    // Vyzyvaetsya iz native koda
    private void notifyObjectChange(int native_type, int native_ptr, int native_parent) {
        if (Log.V) Log.v(TAG, "notifyObjectChange: " + native_type + "; ptr: 0x" + Integer.toHexString(native_ptr));
        // Object types other than selections and searches are ignored.
        switch(NativeObjectType.VALUES[native_type]) {
        case UI_OBJ_SELECTION:
            {
                ScrManager smgr = findScrManager(native_parent);
                if (smgr != null && !smgr.isExitingNow()) {
                    ScrSelection ss = smgr.getSelectionById(native_ptr);
                    handler.sendMessage(handler.obtainMessage(MSG_SEL_UPDATE, ss));
                }
                else if (Log.W)
                    Log.w(TAG, "notifyObjectChange for UI_OBJ_SELECTION with no screen manager");
            }
            break;
        case UI_OBJ_SEARCH:
            {
                ScrManager smgr = findScrManager(native_parent);
                if (smgr != null && !smgr.isExitingNow()) {
                    ScrSearch ss = smgr.getScrSearch();
                    if (ss != null && ss.getObjPtr() == native_ptr) {
                        // Only queued updates for this same search object are dropped before a new
                        // one is queued 35 ms later, so rapid native updates merge into one.
                        handler.removeMessages(MSG_SRCH_UPDATE, ss);
                        handler.sendMessageDelayed(handler.obtainMessage(MSG_SRCH_UPDATE, ss), 35);
                    }
                    else if (Log.W)
                        Log.w(TAG, "notifyObjectChange for UI_OBJ_SEARCH with wrong search object");
                }
                else if (Log.W)
                    Log.w(TAG, "notifyObjectChange for UI_OBJ_SEARCH with no screen manager");
            }
            break;
        }
    }

    // Vyzyvaetsya iz native koda
    private void notifyError(int level, int source, String message) {
        ErrLevel lvl = ErrLevel.valueOf(level);
        ErrSource src = ErrSource.valueOf(source);
        if (Log.W) Log.w(TAG, "notifyError: lvl " + lvl + " src " + src + " msg: " + message);
        if (testsListener != null)
            testsListener.notifyError(lvl, src, message);
        // The activation flag is set at once on the calling thread, before the error reaches the
        // UI through the handler.
        if (lvl == ErrLevel.ERROR && src == ErrSource.ADOBE_RMSDK && message != null
                && message.startsWith("E_ADEPT_CORE_USER_NOT_ACTIVATED")) {
            ReaderContext.drmActivationRequested = true;
        }
        if (lvl == ErrLevel.ERROR && src == ErrSource.PBDRM && message != null
                && (message.startsWith("E_LCP_KEY_NOT_FOUND") || message.startsWith("E_LCP_USER_LOGIN_NEEDED"))) {
            ReaderContext.drmActivationRequested = true;
        }
        Message hmsg = handler.obtainMessage(MSG_NOTIFY_ERROR, level, source, message);
        handler.sendMessage(hmsg);
    }

    public String[] lastBooks() {
        return lastBooks0(rlib_ptr);
    }

    public synchronized boolean openDocument(String path) {
        boolean res;
        if (the_doc != null) {
            // While the current document's native side is alive, the call returns true and keeps
            // that document, whatever path is passed.
            if (the_doc.isNativeAlive())
                return true;
            the_doc.release();
            the_doc = null;  
        }
        int doc_ptr = openDocument0(rlib_ptr, path, GlobalUtils.getDbSocketFilePath());
        if (doc_ptr == 0)
            res = false;
        else {
        	the_doc = new Document(doc_ptr);
        	// Starts the timer that the loaded-state callback turns into a timing report.
        	loading_start_time = System.currentTimeMillis();
        	res = true;
        }
        return res;
    }

    public synchronized boolean closeDocument() {
        // Speech is closed and bookmarks cleared before the native close, and the Java document is
        // dropped even when the native close returns false.
        closeTTS();
        if (the_doc != null)
            the_doc.clearBookmarks();
        boolean res = closeDocument0(rlib_ptr);
        if (the_doc != null) {
            the_doc.release();
            the_doc = null;
        }
        return res;
    }

    public boolean openTTS(Context context, ScrManager smgr) {
        if (the_tts != null) {
            the_tts.release();
            the_tts = null;
        }
        // smgr must not be null, since its pointer is read here; any previous speech object has
        // already been released.
        int tts_ptr = openTTS0(rlib_ptr, smgr.getObjPtr());
        boolean res;
        if (tts_ptr == 0)
            res = false;
        else {
            the_tts = new ScrTTS(tts_ptr, this, context, smgr);
            res = true;
        }
        return res;
    }

    public void closeTTS() {
        if (the_tts != null) {
            the_tts.release();
            the_tts = null;
        }
    }

    public void closeReaderLib() {
        // The document is closed first because the library handle it needs is zeroed right after.
        if (the_doc != null)
            closeDocument();
        closeReaderLib0(rlib_ptr);
        // Later calls pass zero as the handle to the native side.
        rlib_ptr = 0;
    }

    public boolean updateBookOpenTime() {
        return updateBookOpenTime0(rlib_ptr);
    }

    public void forceFontForLang(String font, String lang) {
    	forceFontForLang0(rlib_ptr, font, lang);
    }

    public void restyle(ScrManager smgr) {
        // A null manager is passed as zero.
        restyle0(rlib_ptr, smgr != null ? smgr.getObjPtr() : 0);
    }

    public void reformat(ScrManager smgr) {
        reformat0(rlib_ptr, smgr != null ? smgr.getObjPtr() : 0);
    }

    public void refresh(ScrManager smgr) {
        refresh0(rlib_ptr, smgr != null ? smgr.getObjPtr() : 0);
    }

    public int pollBusyProgress() {
        return pollBusyProgress0(rlib_ptr);
    }

    public boolean setOpaque(Canvas canvas, boolean opaque) {
        return true;
    }

    public boolean setOpaque(Bitmap bitmap, boolean opaque) {
        return true;
    }

    @Override
    public IPropertyInfo getAppsPropertyInfo(String qname) {
        
        return getProperty(qname);
    }

    @Override
    public String getAppsPropertyValue(String qname) {
        
        return getPropertyValue(qname);
    }

    @Override
    public String describeAppsProperty(String qname) {
        
        return describeProperty(qname);
    }

    @Override
    public boolean setAppsPropertyValue(String qname, Object value) {
        // A null value resets the property; any other value is stored as its string without
        // saving, and the method reports true either way.
        if (value == null)
            resetPropertyValue(qname);
        else
            setPropertyValue(qname, value.toString(), false);
        return true;
    }

    public List<String> listSubProperties(String qname, boolean all) {
        // A null array from the native side yields an empty list.
        String[] props = listSubProperties0(rlib_ptr, qname, all);
        ArrayList<String> lst = new ArrayList<String>();
        if (props != null)
            lst.addAll(Arrays.asList(props));
        return lst;
    }

    public void setPropertyValue(String qname, String value, boolean save) {
        
        setPropertyValue0(rlib_ptr, qname, value);
        if (save) {
            // The first three characters pick the settings group to save; a name with any other
            // start is set but not saved, for example doc.format is saved with SET_DOC.
            if (qname.startsWith("app"))
                saveSettings0(rlib_ptr, SettingsRole.SET_APP.ordinal());
            else if (qname.startsWith("prf"))
                saveSettings0(rlib_ptr, SettingsRole.SET_PRF.ordinal());
            else if (qname.startsWith("lib"))
                saveSettings0(rlib_ptr, SettingsRole.SET_LIB.ordinal());
            else if (qname.startsWith("doc"))
                saveSettings0(rlib_ptr, SettingsRole.SET_DOC.ordinal());
        }
    }

    public void resetPropertyValue(String qname) {
        
        resetPropertyValue0(rlib_ptr, qname);
    }

    public ReaderProperty getProperty(java.lang.String qname) {
        
        int flags = getPropertyType0(rlib_ptr, qname);
        // Zero type flags mean the property does not exist, so null is returned.
        return flags == 0 ? null : new ReaderProperty(qname, flags);
    }

    public java.lang.String getPropertyValue(java.lang.String qname) {
        
        return getPropertyValue0(rlib_ptr, qname);
    }

    public float getPropertyFloat(java.lang.String qname, float dflt) {

        String str = getPropertyValue0(rlib_ptr, qname);
        // A null or empty value, or one that fails to parse, returns dflt.
        if (str != null && str.length() != 0)
            try {
                dflt = Float.parseFloat(str);
            } catch(Exception ex) {
            }
        return dflt;
    }

    public int getPropertyInt(java.lang.String qname, int dflt) {

        String str = getPropertyValue0(rlib_ptr, qname);
        if (str != null && str.length() != 0)
            try {
                dflt = Integer.parseInt(str);
            } catch(Exception ex) {
            }
        return dflt;
    }

    public boolean getPropertyBool(java.lang.String qname, boolean dflt) {

        String str = getPropertyValue0(rlib_ptr, qname);
        // Boolean.parseBoolean does not throw, so any non-empty value other than true in any case
        // gives false rather than dflt; for example yes gives false.
        if (str != null && str.length() != 0)
            try {
                dflt = Boolean.parseBoolean(str);
            } catch(Exception ex) {
            }
        return dflt;
    }

    public List<ReaderProperty> getSubProperties(java.lang.String qname, boolean all) {

        ArrayList<ReaderProperty> plst = new ArrayList<ReaderProperty>();
        String[] props = listSubProperties0(rlib_ptr, qname, all);
        if (props != null) {
            plst.ensureCapacity(props.length);
            for(String nm: props) {
                // Names whose type flags come back as zero are left out of the list.
                ReaderProperty p = getProperty(nm);
                if (p != null)
                    plst.add(p);
            }
        }
        return plst;
    }

    public String describeProperty(String qname) {
        
        return describeProperty0(rlib_ptr, qname);
    }

    public void saveSettings(String prefix) {
        
        // all saves the four groups in turn; null or an unknown prefix saves nothing.
        if ("all".equals(prefix)) {
            saveSettings0(rlib_ptr, SettingsRole.SET_APP.ordinal());
            saveSettings0(rlib_ptr, SettingsRole.SET_PRF.ordinal());
            saveSettings0(rlib_ptr, SettingsRole.SET_LIB.ordinal());
            saveSettings0(rlib_ptr, SettingsRole.SET_DOC.ordinal());
        }
        else if ("app".equals(prefix))
            saveSettings0(rlib_ptr, SettingsRole.SET_APP.ordinal());
        else if ("prf".equals(prefix))
            saveSettings0(rlib_ptr, SettingsRole.SET_PRF.ordinal());
        else if ("lib".equals(prefix))
            saveSettings0(rlib_ptr, SettingsRole.SET_LIB.ordinal());
        else if ("doc".equals(prefix))
            saveSettings0(rlib_ptr, SettingsRole.SET_DOC.ordinal());
    }

    /**
     * Every native call takes the library handle first; after closeReaderLib that handle is zero.
     */
    private native int initReaderLib0(int rlib_ptr, String profile_dir, String[] res_dirs);

    private native void initScreens0(int rlib_ptr, int displayId, int dpi, int tile_size, int color_depth, boolean is_opengl);

    private native void process0(int rlib_ptr);

    /**
     * Arguments follow the order used by provideScrMgr, with the display role reduced to the two
     * flags.
     */
    private native int openScrManager0(int rlib_ptr, int displayId, int displayMode, int displayScale,
        float scalePage, float font_size, int screen_width, int screen_height, int column_width,
        String init_location, boolean is_primary, boolean is_crop_editor);

    private native void reset0(int rlib_ptr);

    private native String[] lastBooks0(int rlib_ptr);

    private native int openDocument0(int rlib_ptr, String path, String db_socket_path);

    private native boolean closeDocument0(int rlib_ptr);

    private native void closeReaderLib0(int rlib_ptr);

    private native int openTTS0(int rlib_ptr, int smgr_ptr);

    private native boolean updateBookOpenTime0(int rlib_ptr);

    private native void forceFontForLang0(int rlib0, String font, String lang);

    private native void restyle0(int rlib_ptr, int smgr_ptr);

    private native void reformat0(int rlib_ptr, int smgr_ptr);

    private native void refresh0(int rlib_ptr, int smgr_ptr);

    private native int pollBusyProgress0(int rlib_ptr);

    private native void saveSettings0(int rlib_ptr, int role);

    private native int getPropertyType0(int rlib_ptr, String qname);

    private native String[] listSubProperties0(int rlib_ptr, String qname, boolean all);

    private native void setPropertyValue0(int rlib_ptr, String qname, String value);

    private native void resetPropertyValue0(int rlib_ptr, String qname);

    private native String getPropertyValue0(int rlib_ptr, String qname);

    private native String describeProperty0(int rlib_ptr, String qname);
}
