/*
 * Lets the thread that starts work and the thread doing it share one stop request, as
 * FileDownloader does with CancelSignal.
 */
package com.mivorio.dev468896.app507411;

/**
 * A long load or save that another thread can ask to stop.
 */
public interface CancelableOperation {
    void cancel();

    boolean isCancelled();
}
