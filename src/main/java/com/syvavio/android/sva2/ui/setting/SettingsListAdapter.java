/*
 * Backs the settings list: it turns each SettingConfig into a row from row_settings_list, reusing
 * inflated rows through a ViewHolder kept in the view's tag. A row shows either one title or a
 * title plus a subtitle, an optional switch, a firmware badge and a dot. Each of these is set on
 * every bind, because a recycled view still carries the previous row's state. The list is empty
 * until setSettingConfigs supplies one.
 */
package com.syvavio.android.sva2.ui.setting;

import android.annotation.SuppressLint;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.app.FirmwareManager;
import com.syvavio.sat.user.User;

import java.util.Collections;
import java.util.List;

public class SettingsListAdapter extends BaseAdapter
{
	private ListFragment listFragment;
	
	public SettingsListAdapter(ListFragment listFragment)
	{
		this.listFragment = listFragment;
	}

	/**
	 * Starts empty so getCount() is 0 before any list is set. The given list is kept by reference,
	 * not copied.
	 */
	private List<SettingConfig> settingConfigs = Collections.emptyList();
	public void setSettingConfigs(List<SettingConfig> settingConfigs) {
		this.settingConfigs = settingConfigs;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{
		return settingConfigs.size();
	}

	@Override
	public Object getItem(int position)
	{
		return settingConfigs.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is just the position.
		return position;
	}

	private static class ViewHolder
	{
		ImageView iconImageView;
		TextView titleTextView;
		Switch itemSwitch;
		ImageView newFirmwareImageView;
		TextView maintitleTextView;
		TextView subtitleTextView;
		ImageView dotImageView;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{		
		ViewHolder viewHolder;
		View view = convertView;
		
		if (view == null)
		{
			// Inflated without a parent, which the annotation above allows.
			view = LayoutInflater.from(listFragment.getActivity()).inflate(R.layout.row_settings_list, null);

			viewHolder = new ViewHolder();

			viewHolder.iconImageView = (ImageView) view.findViewById(R.id.iconImageView);
			viewHolder.titleTextView = (TextView) view.findViewById(R.id.titleTextView);
			viewHolder.maintitleTextView = (TextView) view.findViewById(R.id.maintitleTextView);
			viewHolder.subtitleTextView = (TextView) view.findViewById(R.id.subtitleTextView);
			viewHolder.itemSwitch = (Switch) view.findViewById(R.id.itemSwitch);
			viewHolder.newFirmwareImageView = (ImageView)view.findViewById(R.id.iconFirmwareUpdateAvailable);
			viewHolder.dotImageView = (ImageView)view.findViewById(R.id.dot_imageview);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)view.getTag();
		}

		SettingConfig settingConfig = (SettingConfig)getItem(position);

		viewHolder.iconImageView.setImageResource(settingConfig.iconId);

		// A subtitle switches the row to the two-line layout, as with the favorite row carrying a
		// device name; otherwise the single title shows and both lines are hidden.
		if(settingConfig.subTitle != null) {
			viewHolder.maintitleTextView.setText(settingConfig.titleId);
			viewHolder.maintitleTextView.setVisibility(View.VISIBLE);
			viewHolder.subtitleTextView.setText(settingConfig.subTitle);
			viewHolder.subtitleTextView.setVisibility(View.VISIBLE);
			viewHolder.titleTextView.setVisibility(View.GONE);
		} else {
			viewHolder.titleTextView.setText(settingConfig.titleId);
			viewHolder.titleTextView.setVisibility(View.VISIBLE);
			viewHolder.maintitleTextView.setVisibility(View.GONE);
			viewHolder.subtitleTextView.setVisibility(View.GONE);
		}

		// The switch appears only for rows that supply a listener.
		if (settingConfig.onCheckedChangeListener != null) {
			// The listener a recycled row's switch still holds is dropped first, so setting this
			// row's state does not change the earlier row's setting.
			viewHolder.itemSwitch.setOnCheckedChangeListener(null);
			viewHolder.itemSwitch.setChecked(settingConfig.isChecked);
			viewHolder.itemSwitch.setVisibility(View.VISIBLE);
			viewHolder.itemSwitch.setOnCheckedChangeListener(settingConfig.onCheckedChangeListener);
		} else {
			viewHolder.itemSwitch.setVisibility(View.GONE);
			viewHolder.itemSwitch.setOnClickListener(null);
		}
		
		// Reset to hidden first so a recycled view does not keep another row's badge.
		viewHolder.newFirmwareImageView.setVisibility(View.GONE);
		// The badge is tied to the row titled fireware_update and shows only when FirmwareManager
		// reports new firmware.
		if(settingConfig.titleId == R.string.fireware_update) {
			// check whether there is a new firmware.
			FirmwareManager manager = FirmwareManager.getInstance();
			if(manager.hasNewFirmware()) {
				viewHolder.newFirmwareImageView.setVisibility(View.VISIBLE);
			} 
		}

		viewHolder.dotImageView.setVisibility(View.GONE);
		if (settingConfig.showDot)
		{
			viewHolder.dotImageView.setVisibility(View.VISIBLE);
		}

		// The background is read from the user's bgtablecolor setting on every bind.
		int bgtablecolor = User.getCustomColor(listFragment.getActivity(), "bgtablecolor");
		view.setBackgroundColor(bgtablecolor);
		
		return view;
	}
}
