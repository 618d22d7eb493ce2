/*
 * Callback pair that reports when a loading operation begins and when it ends.
 */
package com.oppo.gallery3d.app;

public interface LoadingListener {
    public void onLoadingStarted();
    public void onLoadingFinished();
}
