/*
 * Placeholder page shown by the live-view pager when there are no devices. It sizes its display
 * area to three quarters of the shorter screen side, colors its views from the user's custom
 * colors, and offers a button that opens the add-camera wizard unless configuration hides that
 * area. Its enter and leave callbacks do nothing, and it reports no device control.
 */
package com.syvavio.android.sva2.ui.liveview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.app.ConfigLoader;
import com.syvavio.android.sva2.ui.wizard.AddCameraActivity;
import com.syvavio.android.ui.UiUtils;
import com.syvavio.sat.user.User;

public class NoDeviceFragment extends Fragment implements LiveViewPagerFragment.ViewPagerInnerFragment {
    private ViewGroup displayLayout;
    /**
     * Computed in onAttach and applied in onCreateView, so it is ready before the layout is
     * inflated.
     */
    private int displayLayoutHeight;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        DisplayMetrics metrics = UiUtils.getDefaultDisplayMetrics(activity.getApplicationContext());
        // The shorter side is used so the height is the same in both orientations; e.g. a 1080 by
        // 1920 display gives 1080 and a height of 810 pixels.
        int windowWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
        displayLayoutHeight = (int) (windowWidth * 0.75);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_no_device, container,
                                         false);
        displayLayout = (ViewGroup) rootView.findViewById(R.id.displayLayout);
        setDisplayLayoutHeight(displayLayoutHeight);

        ConfigLoader configLoader = ConfigLoader.getInstance();
        // hide the "add camera" area if the config disables this feature
        boolean addCameraEnable = configLoader.getBoolean("liveview.no_device_add_camera");
        if (!addCameraEnable) {
            RelativeLayout bottomLayout = (RelativeLayout) rootView.findViewById(R.id.bottomLayout);
            // INVISIBLE keeps the area's space, so the rest of the layout does not shift when the
            // feature is off.
            bottomLayout.setVisibility(View.INVISIBLE);
        }

        ImageButton buttonAddCamera = (ImageButton) rootView
                .findViewById(R.id.addCameraButton);
        buttonAddCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent wizard = new Intent(getActivity(), AddCameraActivity.class);
                startActivity(wizard);
            }
        });
        int bgstylecolor = User.getCustomColor(getActivity(), "bgstylecolor");
        int bglivecolor = User.getCustomColor(getActivity(), "bglivecolor");
        View divider = rootView.findViewById(R.id.divider3);
        View blank = rootView.findViewById(R.id.blankBanner);

        rootView.setBackgroundColor(bgstylecolor);
        blank.setBackgroundColor(bgstylecolor);
        divider.setBackgroundColor(bgstylecolor);
        displayLayout.setBackgroundColor(bglivecolor);

        return rootView;
    }


    private void setDisplayLayoutHeight(int height) {
        // The inflated layout's params are reused and only their height replaced, keeping width
        // and margins from the XML.
        ViewGroup.LayoutParams params = displayLayout.getLayoutParams();
        params.height = height;
        displayLayout.setLayoutParams(params);
    }



    @Override
    public void enter() {
    }

    @Override
    public void leave() {
    }

    @Override
    public boolean controlEnabled() {
        // no control
        return false;
    }

}
