/*
 * Lists the user's own (non-shared) devices from SatManager as radio-button rows, lets the user
 * pick one as favorite, and on apply saves that uid under MY_FAVORITE_DEVICE and restarts
 * MainActivity in a new task. onCreateView builds a FavoritesDevice per device and marks the one
 * matching the stored favorite. Both the fragment and FavoriteDeviceAdapter work on one shared
 * list. A row tap updates the selection flags in that list and remembers the tapped uid, and the
 * apply button writes that uid.
 */
package com.syvavio.android.sva2.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.app.UserPreferences;
import com.syvavio.android.sva2.ui.MainActivity;
import com.syvavio.sat.SatDevice;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatService;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FavoriteFragment extends Fragment {

	private static final Logger logger = LoggerFactory.getLogger(FavoriteFragment.class);

	/**
	 * The same ArrayList instance is handed to FavoriteDeviceAdapter, so select() changes these
	 * entries directly and getView reads them back.
	 */
	private ArrayList<FavoritesDevice> favoritesDevicelist = new ArrayList<FavoritesDevice>();
	ListView favoriteList;
	Button favoriteApply;
	/**
	 * Stays null until a row is tapped; apply without a tap passes null, which UserPreferences.put
	 * ignores, so the current favorite stays.
	 */
	String newFavoriteDevice;
	ListAdapter listAdapter;
	private SatManager satManager;

	public static FavoriteFragment newFragment() {
		FavoriteFragment fragment = new FavoriteFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_settings_favorite, container, false);
		favoriteList = (ListView) rootView.findViewById(R.id.cameralist);
		favoriteApply = (Button) rootView.findViewById(R.id.applyButton);

		UserPreferences userPreferences = UserPreferences.getDefault();
		String currentFavoriteDevice = (String) userPreferences.get(UserPreferences.Key.MY_FAVORITE_DEVICE);
		satManager = SatManager.getInstance();
		// Shared devices are skipped entirely, so they never get a row and can never become the
		// favorite.
		for (String uid : satManager.getAllUids()) {
			SatDevice device = satManager.getSatDevice(uid);
			// The row label is the name of the first non-null service. "None" stays when the
			// device has no non-null service.
			String name = "None";
			if (device.isShared()==false) {
				for (SatService service : device.getSatServices()) {
					if (service != null) {
						name = service.name;
						break;
					}
				}
				FavoritesDevice favoritesDevice = new FavoritesDevice(uid, name);
				// Only the row whose uid equals the stored favorite starts checked. With no stored
				// favorite, every row starts unchecked.
				if (currentFavoriteDevice != null && uid.equals(currentFavoriteDevice)) {
					favoritesDevice.setSelected(true);
				}
				favoritesDevicelist.add(favoritesDevice);
			}
		}

		// Declared final so the anonymous click listener can use it. The listener casts it back to
		// FavoriteDeviceAdapter to reach select().
		final ListAdapter favoriteAdapter = new FavoriteDeviceAdapter(favoritesDevicelist);
		favoriteList.setAdapter(favoriteAdapter);

		favoriteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				((FavoriteDeviceAdapter) favoriteAdapter).select(position);

				// select() has already updated the flags. getItem(position) returns the same list
				// entry, so the uid recorded here matches the row now shown as checked.
				FavoritesDevice device = (FavoritesDevice) favoriteAdapter.getItem(position);
				newFavoriteDevice = device.cameraUid;

			}
		});

		favoriteApply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserPreferences userPreferences = UserPreferences.getDefault();

				userPreferences.put(UserPreferences.Key.MY_FAVORITE_DEVICE, newFavoriteDevice);

				Intent intent = new Intent(getActivity(), MainActivity.class);
				// NEW_TASK together with CLEAR_TASK removes the activities already in the task,
				// leaving a new MainActivity as its only activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				FavoriteFragment.this.startActivity(intent);
			}
		});

		return rootView;
	}

	/**
	 * One row's data: device uid, display label and a selection flag. The flag is a boxed Boolean
	 * starting at false and is unboxed by isSelected().
	 */
	public class FavoritesDevice {
		private String cameraName;
		private String cameraUid;
		private Boolean isSelected = false;

		public FavoritesDevice(String cameraUid, String cameraName) {
			this.cameraUid = cameraUid;
			this.cameraName = cameraName;
		}

		public String getCameraUid() {
			return cameraUid;
		}

		public void setCameraUid(String cameraUid) {
			this.cameraUid = cameraUid;
		}

		public String getCameraName() {
			return cameraName;
		}

		public void setCameraName(String cameraName) {
			this.cameraName = cameraName;
		}

		public boolean isSelected() {
			return isSelected;
		}

		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}
	}

	/**
	 * Adapter over the shared favorites list. Each row's item id is simply its position.
	 */
	private class FavoriteDeviceAdapter extends BaseAdapter {

		private ArrayList<FavoritesDevice> favoriteList;

		public FavoriteDeviceAdapter(ArrayList<FavoritesDevice> favoriteList) {
			this.favoriteList = favoriteList;
		}

		@Override
		public int getCount() {
			return favoriteList.size();
		}

		@Override
		public Object getItem(int position) {
			return favoriteList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Keeps at most one checked row once a tap happens. If the tapped row is unchecked, it is
		 * set and every other row is cleared. For example, with rows [A checked, B, C], select(2)
		 * leaves only C checked. Tapping an already checked row changes no flags.
		 */
		public void select(int position) {
			if (favoriteList.get(position).isSelected() == false) {
				favoriteList.get(position).setSelected(true);
				for (int i = 0; i < favoriteList.size(); i++) {
					if (i != position) {
						favoriteList.get(i).setSelected(false);
					}
				}
			}
			// Called in both branches so the list redraws and getView re-reads each row's flag.
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder = null;
			View rowView = convertView;
			// Rows are recycled by the ListView. A new row is inflated and its views looked up
			// only when no recycled view is given. Otherwise the holder stored in the tag is
			// reused.
			if (rowView == null) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				rowView = inflater.inflate(R.layout.row_favorite_device_list, parent, false);

				viewHolder = new ViewHolder();
				viewHolder.favoriteRadioButton = (RadioButton) rowView.findViewById(R.id.radioButton);
				// With clicking off, the radio button does not toggle itself on touch. Its checked
				// state comes only from the model set in getView.
				viewHolder.favoriteRadioButton.setClickable(false);
				viewHolder.cameraNameTextView = (TextView) rowView.findViewById(R.id.deviceNameTextView);
				rowView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) rowView.getTag();
			}

			viewHolder.setPosition(position);
			// The checked state is reset on every bind, because a recycled row may still show the
			// state of another position.
			viewHolder.favoriteRadioButton.setChecked(favoriteList.get(position).isSelected());
			viewHolder.cameraNameTextView.setText(favoriteList.get(position).cameraName);

			return rowView;
		}

		/**
		 * Caches one row's child views in the row's tag so that getView avoids repeated
		 * findViewById calls.
		 */
		public class ViewHolder {
			public int position;
			RadioButton favoriteRadioButton;
			TextView cameraNameTextView;

			public void setPosition(int position) {
				this.position = position;
			}
		}
	}
}
