package com.oppo.gallery3d.util;

// The result of a job submitted to a ThreadPool.
public interface Future<T> {
    // Asks the job to stop; its listener is still called when it ends.
    public void cancel();

    // Waits for the job to end and returns its result (null if it failed or was cancelled first).
    public T get();
}
