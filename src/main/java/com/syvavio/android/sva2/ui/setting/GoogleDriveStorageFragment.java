/*
 * Shows the Google Drive link state of the first non-shared device. onStart picks that device and
 * chooses among three states. With a non-empty clientRefreshID, it shows the linked layout and
 * fetches email and usage. With no non-shared device, it shows a blocking dialog that backs out.
 * Otherwise it shows the unlinked layout. The auth button defers to the Callback. The unauth
 * button runs an UNBIND task, whose result reaches mainHandler, which either toasts a failure or
 * switches to the unlinked layout.
 */
package com.syvavio.android.sva2.ui.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.ui.widget.LoadingView;
import com.syvavio.android.sva2.util.UnitConversion;
import com.syvavio.sat.SatDevice;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatManagerJni;
import com.syvavio.sat.SatWebClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleDriveStorageFragment extends Fragment {
	private final static Logger logger = LoggerFactory.getLogger(GoogleDriveStorageFragment.class);

	/**
	 * Message codes that unbind() posts to mainHandler.
	 */
	private static final int MSG_UNAUTH_FAIL = -1;
	private static final int MSG_UNAUTH_SUCCESS = 1;

	public static interface Callback {
		void onGoogleDriveAuthButtonClick();
	}

	private enum WorkerType {
		GET_INFO, UNBIND
	};

	private ViewGroup authLayout;
	private ViewGroup unauthLayout;
	private Button googleDriveAuthButton;
	private Button googleDriveUnauthButton;
	private TextView emailTextView;
	private TextView storageTextView;
	private SatManager satManager;
	/**
	 * Chosen in onStart. getInfo() reads its client credentials on a background thread.
	 */
	private SatDevice anySatDevice;
	private WeakReference<Callback> callbackRef;

	public static GoogleDriveStorageFragment newFragment(Callback cb) {
		GoogleDriveStorageFragment fragment = new GoogleDriveStorageFragment();
		fragment.setCallback(cb);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = null;

		if (container == null) {
			return null;
		}
		rootView = inflater.inflate(R.layout.fragment_google_drive_storage, container, false);

		authLayout = (ViewGroup) rootView.findViewById(R.id.authLayout);
		unauthLayout = (ViewGroup) rootView.findViewById(R.id.unauthLayout);

		googleDriveAuthButton = (Button) rootView.findViewById(R.id.googleDriveAuthButton);
		googleDriveAuthButton.setOnClickListener(googleDriveAuthButtonClickListener);

		googleDriveUnauthButton = (Button) rootView.findViewById(R.id.googleDriveUnauthButton);
		googleDriveUnauthButton.setOnClickListener(googleDriveUnauthButtonClickListener);

		emailTextView = (TextView) rootView.findViewById(R.id.emailTextView);
		storageTextView = (TextView) rootView.findViewById(R.id.storageTextView);

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		satManager = SatManager.getInstance();
		anySatDevice = null;
		// The uids are copied into a list before iteration.
		List<String> uids = new ArrayList<String>(satManager.getAllUids());
		if (uids.size() > 0) {
			// Ends at the first non-shared device, since each shared one resets the field to null.
			// For example, [shared A, own B, own C] picks B. All shared, or no uids, leaves it
			// null.
			for (String uid : uids) {
				anySatDevice = satManager.getSatDevice(uid);
				if (anySatDevice.isShared()==false) {
					break;
				}else {
					anySatDevice = null;
				}
			}
		}
		if (anySatDevice!=null && anySatDevice.clientRefreshID != null && anySatDevice.clientRefreshID.length() > 0) {
			renderGoogleAuthUi();
			new LoadGoogleInfoAsyncTask(WorkerType.GET_INFO).execute();
		} else if(anySatDevice==null) {
			AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
			alert.setMessage(getActivity().getResources().getString(R.string.google_auth_nodevice));
			alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getActivity().onBackPressed();
				}
			});
			alert.show();
			// Not cancelable, so back or an outside touch cannot dismiss the dialog. Only OK
			// leaves the screen.
			alert.setCancelable(false);
		}else {
			renderGoogleUnauthUi();
		}
	}

	private void renderGoogleUnauthUi() {
		authLayout.setVisibility(View.GONE);
		unauthLayout.setVisibility(View.VISIBLE);
	}

	private void renderGoogleAuthUi() {
		authLayout.setVisibility(View.VISIBLE);
		unauthLayout.setVisibility(View.GONE);
	}

	private View.OnClickListener googleDriveAuthButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Callback cb = getCallback();
			if (cb != null) {
				cb.onGoogleDriveAuthButtonClick();
			}
		}
	};

	/*
	 * Button listener
	 */
	private View.OnClickListener googleDriveUnauthButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new LoadGoogleInfoAsyncTask(WorkerType.UNBIND).execute();
		}
	};

	public void setCallback(Callback cb) {
		callbackRef = new WeakReference<GoogleDriveStorageFragment.Callback>(cb);
	}

	public Callback getCallback() {
		return callbackRef != null ? callbackRef.get() : null;
	}

	/**
	 * One task class serves two jobs, chosen by workerType. email, useText and totalText are
	 * written in doInBackground and read in onPostExecute. Their "" defaults show when fetching
	 * fails.
	 */
	private class LoadGoogleInfoAsyncTask extends AsyncTask<Void, Integer, Void> {
		WorkerType workerType;
		LoadingView loadingView = null;
		String email ="";
		String useText = "";
		String totalText = "";

		public LoadGoogleInfoAsyncTask(WorkerType workerType) {
			this.workerType = workerType;
			loadingView = new LoadingView(GoogleDriveStorageFragment.this.getActivity());
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingView.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (workerType == WorkerType.GET_INFO) {
				getInfo();
			} else if (workerType == WorkerType.UNBIND) {
				unbind();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (workerType==WorkerType.GET_INFO) {
				emailTextView.setText(email);
				// With defaults left in place, the storage text reads "/ ".
				storageTextView.setText(useText+"/ "+totalText);
			}
			loadingView.dismiss();
		}

		private void getInfo() {
			SatManagerJni satManagerJni = SatManagerJni.getInstance();
			String rawResponse = satManagerJni.getGoogleInfo(anySatDevice.clientID, anySatDevice.clientSecret, anySatDevice.clientRefreshID);
			try {
				// A JSONException keeps whatever fields were already set. For example, if "email"
				// parses but "use" is missing, the email shows while both sizes stay empty.
				JSONObject result = new JSONObject(rawResponse);
				email = result.getString("email");
				// use and total arrive as JSON strings. They are parsed as long and widened to
				// double for computeFormattedSize.
				double use =Long.parseLong(result.getString("use"));
				double total=Long.parseLong(result.getString("total"));
				useText=UnitConversion.computeFormattedSize(use);
				totalText=UnitConversion.computeFormattedSize(total);
			} catch (JSONException e) {}
		}

		private void unbind() {
			SatWebClient satWebClient = SatWebClient.getInstance();
			// The outcome is reported through mainHandler rather than onPostExecute. Devices are
			// reloaded only after a successful unbind.
			boolean isSuccess = satWebClient.unbindCloud();
			logger.info("{} to unbind cloud", isSuccess ? "Success" : "Fail");
			if (isSuccess) {
				satManager.loadDevices("camera", true);
			}
			int msg = !isSuccess ? MSG_UNAUTH_FAIL : MSG_UNAUTH_SUCCESS;
			mainHandler.sendEmptyMessage(msg);
		}
	};

	/**
	 * Created with the no-argument constructor, so it delivers messages on the looper of the
	 * thread that created the fragment.
	 */
	private Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_UNAUTH_FAIL: {
				// The failure toast is shown only while the fragment is still attached.
				Activity activity = getActivity();
				if (activity != null) {
					String reason = activity.getResources().getString(R.string.unbind_fail);
					Toast.makeText(activity, reason, Toast.LENGTH_SHORT).show();
				}
			}
				break;
			case MSG_UNAUTH_SUCCESS:
				// Only the layouts are swapped. The email and storage texts keep their old values
				// but are hidden.
				renderGoogleUnauthUi();
				break;
			default:
				break;
			}
		};
	};

}
