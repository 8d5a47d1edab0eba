/*
 * Base for fetchable sources, holding at most one listener through a weak reference so that a
 * source does not keep its listener alive.
 */
package com.syvavio.source;

import java.lang.ref.WeakReference;

public abstract class Source {
	public static final int PROGRESS_UNKNOWN = -1;
	private WeakReference<Callback> callbackReference;
	
	public void setCallback(Callback callback) {
		callbackReference = new WeakReference<Callback>(callback);
	}
	
	/**
	 * Returns null when no callback was ever set or when it has been garbage collected.
	 */
	public Callback getCallback() {
		Callback callback = null;
		if (callbackReference != null) {
			callback = callbackReference.get();
		}
		return callback;
	}
	
	public abstract boolean fetch();
	public abstract boolean delete();
	
	public interface Callback {
		void onFetchStart(Source source);
		void onFetchProgressUpdate(Source source, int percentage);
		void onFetchComplete(Source source);
	}
}
