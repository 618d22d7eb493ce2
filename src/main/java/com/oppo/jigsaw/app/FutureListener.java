package com.oppo.jigsaw.app;

public interface FutureListener<T> {
	public void onFutureDone(Future<T> future);
}
