/*
 * Implements CancelableOperation with a single flag that only ever goes from false to true.
 */
package com.mivorio.dev468896.app507411;

/**
 * A flag set from one thread and polled by the worker doing the operation.
 */
public class CancelSignal implements CancelableOperation {
    /**
     * Volatile, so a cancel from another thread is seen by the worker's next poll.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
