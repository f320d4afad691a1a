package com.norvanix.fpwcsapi.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs tasks one at a time, in order, on its own thread with a Looper. A task handed in on that
 * thread runs at once.
 */
public class LooperExecutor implements Executor {
    private static final String TAG = "LooperExecutor";
    private volatile Handler handler;

    /** Starts the thread; later calls do nothing. */
    public synchronized void requestStart() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    @Override
    public void execute(Runnable runnable) {
        if (Looper.myLooper() == handler.getLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
