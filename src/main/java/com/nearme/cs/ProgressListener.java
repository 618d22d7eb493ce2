/*
 * Progress hook whose defaults are an interval of 200 and a toContinue that always returns true.
 */
package com.nearme.cs;

public abstract class ProgressListener {
	
	protected abstract void onProgressChanged(long current, long total);
	
	protected long progressInterval() {
		return 200;
	}
	
	protected boolean toContinue() {
		return true;
	}
}
