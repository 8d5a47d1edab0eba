/*
 * Adapts a list of SatDeviceProfile entries to rows of the list in the given ListFragment,
 * inflating row_device_list and showing each profile's name. Rows handed back for reuse keep their
 * looked-up child views in a ViewHolder stored in the view's tag, so the lookups happen once per
 * row view. The profile list is held by reference, not copied.
 */
package com.syvavio.android.sva2.ui.device;

import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvavio.android.sat.SatDeviceProfile;
import com.syvavio.android.sva2.R;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter {
    private ListFragment listFragment;
    private ArrayList<SatDeviceProfile> satDeviceProfiles;

    public DeviceListAdapter(ListFragment fragment, ArrayList<SatDeviceProfile> profiles) {
        listFragment = fragment;
        satDeviceProfiles = profiles;
    }

    @Override
    public int getCount() {
        return satDeviceProfiles.size();
    }

    @Override
    public Object getItem(int position) {
        return satDeviceProfiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so it names a slot, not a profile.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        View rowView = convertView;

        // Inflates only when no reused row is offered. This needs the fragment attached to an
        // activity for getActivity.
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(listFragment.getActivity());
            rowView = inflater.inflate(R.layout.row_device_list, null);

            viewHolder = new ViewHolder();
            viewHolder.position = position;
            viewHolder.deviceImageView = (ImageView)rowView.findViewById(R.id.deviceImageView);
            viewHolder.deviceNameTextView = (TextView)rowView.findViewById(R.id.deviceNameTextView);

            // Tagging the row lets the else branch reach the same holder when the row is reused.
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)rowView.getTag();
        }

        SatDeviceProfile profile = (SatDeviceProfile)getItem(position);
        // Only the name is bound for each position; the image view is looked up but not set here.
        viewHolder.deviceNameTextView.setText(profile.name);

        return rowView;
    }

    private static class ViewHolder {
        public int position;
        public ImageView deviceImageView;
        public TextView deviceNameTextView;
    }
}
