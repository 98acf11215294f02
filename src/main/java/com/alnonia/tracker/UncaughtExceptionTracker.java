/*
 * Installs itself as the process-wide default uncaught-exception handler, reports the root cause
 * of each crash, and then passes the crash on to whatever handler was installed before.
 */
package com.alnonia.tracker;

/**
 * Used to track uncaught exceptions.
 */
public final class UncaughtExceptionTracker implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultHandler;

    public UncaughtExceptionTracker() {
        // The previous handler is saved before replacing it, so the normal crash handling still
        // runs afterwards.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable e) {
        Throwable innermost = e;
        // Follows the cause chain to its end, so a wrapped exception is reported by its root
        // cause.
        while (innermost.getCause() != null)
            innermost = innermost.getCause();
        // Errors such as OutOfMemoryError at the root are not reported, but they still reach the
        // previous handler.
        if (innermost instanceof Exception)
            AlnoniaWebDissector.getInstance().trackException(null, (Exception) innermost, 0);
        if (defaultHandler != null)
            defaultHandler.uncaughtException(thread, e);
    }
}
