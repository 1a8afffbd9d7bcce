/*
 * Exposes one method whose signature matches AsyncTask.cancel exactly, so MetadataFetchTask and
 * MetadataLoader implement it by inheritance.
 */
package com.mivorio.dev468896.app507411;

/**
 * A running metadata task as the activity holds it: all it can do is cancel it. The tasks are
 * AsyncTasks, whose cancel fulfils this.
 */
public interface CacheTaskHandle {
	boolean cancel(boolean mayInterruptIfRunning);
}
