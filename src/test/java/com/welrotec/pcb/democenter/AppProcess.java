package com.welrotec.pcb.democenter;

import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.cylevan.core.syncml.MediaSyncEngine;
import com.cylevan.core.syncml.SyncMLClient;
import com.welrotec.cnslibrary.authenticate.SessionManager;
import com.welrotec.pcb.democenter.handler.AndroidProfileStorageHandler;
import com.welrotec.pcb.democenter.handler.BlacklistHandler;
import com.welrotec.pcb.democenter.handler.ServerLoggingHandler;
import com.welrotec.pcb.democenter.handler.SyncSettingsHandler;
import com.welrotec.pcb.democenter.handler.Syncher;
import com.welrotec.pcb.democenter.media.MediaBackupStateHandler;
import com.welrotec.pcb.democenter.media.MediaRestoreStateHandler;
import com.welrotec.pcb.democenter.services.BatteryWatchdog;
import com.welrotec.pcb.democenter.services.DataChangeListener;
import com.welrotec.pcb.democenter.util.BackgroundSyncThread;
import com.welrotec.pcb.democenter.util.PCBStatistics;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import stubserver.StubProcess;

/**
 * Each test is one run of the app (robolectric.properties makes this SyncApp the application): it starts as a new
 * process, without the singletons an earlier run left, and ends when the work it started in the background has
 * ended, taking its timers with it, as nothing of a process outlives it.
 */
public class AppProcess extends SyncApp {

    @Override
    public void onCreate() {
        try {
            StubProcess.ensure(); // the servers are up before the app starts
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        forget(SyncSettingsHandler.class, AndroidProfileStorageHandler.class, Syncher.class, SyncMLClient.class,
                BlacklistHandler.class, ServerLoggingHandler.class, PCBStatistics.class, MediaSyncEngine.class,
                MediaBackupStateHandler.class, MediaRestoreStateHandler.class, SessionManager.class);
        SyncApp.isLaunched = false;
        DataChangeListener.stopContentObserver();
        BatteryWatchdog.percentage = 101;
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        await(AppProcess::idle);
        BackgroundSyncThread.cancelTimer();
        // the process's java.util.Timers end with it, as Timer.cancel() ends them (the sync screen's never end)
        try {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getClass().getName().equals("java.util.TimerThread")) {
                    Field queue = t.getClass().getDeclaredField("queue");
                    Field more = t.getClass().getDeclaredField("newTasksMayBeScheduled");
                    queue.setAccessible(true);
                    more.setAccessible(true);
                    Object q = queue.get(t);
                    synchronized (q) {
                        more.setBoolean(t, false);
                        Method clear = q.getClass().getDeclaredMethod("clear");
                        clear.setAccessible(true);
                        clear.invoke(q);
                        q.notify();
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        super.onTerminate();
    }

    /** Drops these singletons, as a new run of the app starts without them. */
    public static void forget(Class<?>... singletons) {
        try {
            for (Class<?> c : singletons) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && c.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** No sync runs, no AsyncTask is due and no other thread is in the app's code. */
    private static boolean idle() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        if (Syncher.getInstance().isSynchronizing() || tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) {
            return false;
        }
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() != Thread.currentThread() && Arrays.stream(t.getValue()).anyMatch(e -> e.getClassName().matches(
                    "com\\.(welrotec|cylevan|ralvinix)\\..*"))) {
                return false;
            }
        }
        return true;
    }

    /** Lets the app work (its main looper and its threads) until done, for up to 90 s. */
    public static void await(BooleanSupplier done) {
        boolean ok = false;
        try {
            for (int i = 0; i < 1800 && !(ok = done.getAsBoolean()); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        assertTrue(ok);
    }
}
