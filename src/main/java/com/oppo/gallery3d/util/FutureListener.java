/*
 * Callback that is handed a Future once its work is done.
 */
package com.oppo.gallery3d.util;

public interface FutureListener<T> {
    public void onFutureDone(Future<T> future);
}
