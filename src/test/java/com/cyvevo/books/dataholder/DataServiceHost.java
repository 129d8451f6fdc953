package com.cyvevo.books.dataholder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.host.AppProcess;
import com.cyvevo.host.AppServices;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Does the host's part for the book data services, as Android does it: the app ran before (its
 * first start migrated, as StartActivity does, and the next start's ReaderApp ran the first scan),
 * the declared services bound and started (AppServices), and the broadcasts of the app recorded.
 */
public class DataServiceHost {

    public final Application app;
    public final List<Intent> broadcasts = new ArrayList<Intent>();
    private final AppServices services = new AppServices();

    public DataServiceHost() throws Exception {
        AppProcess.firstRun();
        app = AppProcess.start("fr.tea.ebookreader.decitre");
        if (GlobalUtils.getInitializationError() != null)
            throw new AssertionError("app start failed", GlobalUtils.getInitializationError());
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{GlobalUtils.ACTION_BOOK_SCANNER_SCAN_START, GlobalUtils.ACTION_BOOK_SCANNER_ADD_NEW_BOOK,
                GlobalUtils.ACTION_BOOK_SCANNER_SCAN_COMPLETE, GlobalUtils.ACTION_SCANNER_SCAN_FILE_COMPLETED, ReaderDataService.ACTION_IMPORT_DB})
            filter.addAction(action);
        app.registerReceiver(recorder, filter, Context.RECEIVER_NOT_EXPORTED);
        services.serve();
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return actions().contains(GlobalUtils.ACTION_BOOK_SCANNER_SCAN_COMPLETE);
            }
        }, 20000);
        broadcasts.clear();
    }

    /**
     * Delivers the services started so far, then runs the main looper, until the condition holds
     * or the time is out; background threads (the scanner's) keep running meanwhile.
     */
    public void runUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            services.deliverStarted();
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /**
     * Runs a client call on a worker thread, as the app's clients do, while the main looper
     * delivers the connection.
     */
    public <T> T onWorker(Callable<T> call) throws Exception {
        final FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task).start();
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return task.isDone();
            }
        }, 10000);
        return task.get();
    }

    public List<String> actions() {
        List<String> list = new ArrayList<String>();
        for (Intent i : broadcasts)
            list.add(i.getAction());
        return list;
    }
}
