/*
 * Result callback: onSuccess is required, while onFailure and onChanged default to doing nothing.
 */
package com.nearme.cs;

public abstract class Callback<T> {

	protected abstract void onSuccess(T result);
	protected void onFailure(String reason) {}
	protected void onChanged() {}
}
