package com.cyvevo.books.dataholder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.host.AppProcess;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Does the host's part for the book data services, as Android does it: the app's main process
 * started (with the first-run migration StartActivity runs), the
 * declared services created and bound when the code binds them, started services delivered, and
 * the broadcasts of the app recorded.
 */
public class DataServiceHost {

    public final Application app;
    public final List<Intent> broadcasts = new ArrayList<Intent>();
    private final Map<Class<?>, ServiceController<? extends Service>> mServices = new HashMap<Class<?>, ServiceController<? extends Service>>();
    private int mStartId;

    public DataServiceHost() {
        app = AppProcess.start("fr.tea.ebookreader.decitre");
        // what ReaderApp.onCreate and, on the first run, StartActivity do
        GlobalUtils.initGlobals(app);
        GlobalUtils.doMigration(new GlobalUtils.InitProgressCallback() {
            @Override
            public void onProgressMessage(int msg_id, Object... format_args) {
            }
        });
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
        for (String action : new String[]{ReaderDataService.ACTION_BIND_BOOK_REQUEST, ReaderDataService.ACTION_BIND_THUMBNAIL_STORAGE,
                ReaderDataService.ACTION_BIND_UNIX_SOCKET_SERVER, ReaderDataService.ACTION_BIND_DATA_HOLDER,
                ReaderDataService.ACTION_BIND_SCANNER_CLIENT_CALLBACK})
            bindable(new Intent(action).setClass(app, ReaderDataService.class));
        bindable(new Intent(app, BookScannerService.class));
        bindable(new Intent("fr.tea.ebookreader.decitre.books.dataholder.action.BIND_THUMBNAIL_GENERATOR")
                .setClass(app, GeneratorThumbnailService.class));
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = mServices.get(cls);
        if (c == null) {
            c = Robolectric.buildService(cls).create();
            mServices.put(cls, c);
        }
        return (T) c.get();
    }

    /**
     * What bindService with this intent connects to: the binder the declared service returns.
     */
    private void bindable(Intent intent) {
        Service s = service(intentClass(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), s.onBind(intent));
    }

    private Class<? extends Service> intentClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Delivers the services started so far, then runs the main looper, until the condition holds
     * or the time is out; background threads (the scanner's) keep running meanwhile.
     */
    public void runUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                Class<? extends Service> cls = intentClass(i);
                service(cls);
                @SuppressWarnings("unchecked")
                ServiceController<Service> c = (ServiceController<Service>) mServices.get(cls);
                c.withIntent(i).startCommand(0, ++mStartId);
            }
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

    ComponentName component(Class<?> cls) {
        return new ComponentName(app, cls);
    }
}
