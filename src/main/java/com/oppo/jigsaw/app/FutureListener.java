/*
 * Callback interface whose one method receives a Future when it is done.
 */
package com.oppo.jigsaw.app;

import com.oppo.gallery3d.util.Future;

public interface FutureListener<T> {
	public void onFutureDone(Future<T> future);
}
