package com.syvavio.android.sva2.ui.vha.web;

import android.os.AsyncTask;

import com.syvavio.sat.SatManager;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the camera and gateway device list off the main thread and reports the outcome to a weakly held
 * callback, so a finished caller is not kept alive by a running task.
 */
public class GetDeviceListAsyncTask extends AsyncTask<Void, Void, Void> {

	private static final Logger logger = LoggerFactory.getLogger(GetDeviceListAsyncTask.class);
	
	public static interface Callback {
		public void onGetListSuccess();
		public void onGetListFail();
	}

	private WeakReference<Callback> callbackRef;
	private int resultCode;

	public GetDeviceListAsyncTask(Callback cb) {
		setCallback(cb);
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		resultCode = SatManager.getInstance().loadDevices("camera,gateway", false);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		Callback callback = getCallback();
		// A result code of 0 means success; any other value is logged and reported as a failure.
		if (resultCode == 0) {
			// The callback may already have been collected, in which case the result is dropped
			// silently.
			if (callback != null) {
				callback.onGetListSuccess();
			}
		} else {
			logger.debug("Get device list failed. Error code = {}", resultCode);
			if (callback != null) {
				callback.onGetListFail();
			}
		}
	}
	
	public void setCallback(Callback cb) {
		callbackRef = new WeakReference<Callback>(cb);
	}

	public Callback getCallback() {
		// Returns null if no callback was set or the referent has been collected.
		return (callbackRef!=null? callbackRef.get() : null);
	}
}
