/*
 * Lists every gateway uid known to SatManager with a checkbox, and deletes the ticked ones after
 * the user confirms in a dialog. Confirming starts a thread, which starts a second thread that
 * asks SatWebClient to delete each uid. If every delete succeeds, it stops SatManager's P2P and
 * SAT services, shows a loading view and logs in again with the stored login method. A successful
 * login reloads the uid list into a new adapter on the UI thread. A failed login restarts the app
 * at AppSelectActivity in a fresh task.
 */
package com.syvavio.android.sva2.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.app.UserPreferences;
import com.syvavio.android.sva2.ui.dialog.NoticeDialogFragment;
import com.syvavio.android.sva2.ui.vha.AppSelectActivity;
import com.syvavio.android.sva2.ui.widget.LoadingView;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatWebClient;
import com.syvavio.sat.user.GoogleLogin;
import com.syvavio.sat.user.LoginMethod;
import com.syvavio.sat.user.SatLogin;
import com.syvavio.sat.user.User;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteGatewayFragment extends Fragment{

    private static final Logger logger = LoggerFactory.getLogger(DeleteGatewayFragment.class);
    private GatewayListAdapter gatewayListAdapter;

    /**
     * Copied from SatManager in getGatewayUids. Each adapter keeps the list it was given, so after
     * getGatewayUids replaces this field a new adapter is needed to show the change.
     */
    private List<String> gatewayUids;
    private ListView listView;
    /**
     * Rebuilt on each delete tap and read later by the confirm thread. A second tap before
     * confirming replaces the set that will be deleted.
     */
    private List<String> deleteGatewayUids;

    private LoadingView loadingView;
    private View.OnClickListener deleteListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Reads the uid tag of each ticked checkbox in the child rows and builds a quoted,
            // comma-separated list. For example, ticks on A and B give "A", "B", which is
            // formatted into delete_device_message. With nothing ticked, no dialog appears.
            deleteGatewayUids = new ArrayList<>();
            int count = listView.getCount();
            String deviceMessage = "";
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    ViewGroup row = (ViewGroup) listView.getChildAt(i);
                    // Only visible rows exist as child views
                    if (row == null) {
                        continue;
                    }
                    CheckBox deleteCheckBox = (CheckBox) row.findViewById(R.id.delete_checkbox);
                    if (deleteCheckBox.isChecked()) {
                        String uid = (String) deleteCheckBox.getTag();
                        deleteGatewayUids.add(uid);
                        // The list size already includes the uid just added, so the separator goes
                        // before every uid but the first.
                        if (deleteGatewayUids.size() != 1) {
                            deviceMessage += ", ";
                        }

                        deviceMessage += "\"" + uid + "\"";
                    }
                }

                if (deleteGatewayUids.size() > 0) {
                    String message = getResources().getString(R.string.delete_device_message);
                    message = String.format(message, deviceMessage);
                    // Shown through the child fragment manager. Only the positive listener acts;
                    // the negative one does nothing.
                    NoticeDialogFragment deleteDeviceDialog = NoticeDialogFragment.newFragment(message, positiveListener, negativeListener);
                    deleteDeviceDialog.show(getChildFragmentManager(), getTag());
                }
            }
        }
    };

    private NoticeDialogFragment.OnDialogListener positiveListener = new NoticeDialogFragment.OnDialogListener() {

        @Override
        public void onClick() {
            // Moves deleteGateways off the UI thread. The checks skip the call when no uid list
            // has been built.
            Thread deleteGateways = new Thread(new Runnable(){
                public void run(){
                    if (deleteGatewayUids != null && deleteGatewayUids.size() > 0) {
                        deleteGateways(deleteGatewayUids);
                    }
                }
            });

            deleteGateways.start();
        }
    };

    private NoticeDialogFragment.OnDialogListener negativeListener = new NoticeDialogFragment.OnDialogListener() {
        @Override
        public void onClick() {

        }
    };

    private void deleteGateways(final List<String> uids) {

        Thread deleteGatewaysThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // success starts true and && short-circuits, so once one delete fails the
                // remaining uids are not sent. For example, if A fails, B and C are skipped.
                boolean success = true;
                SatWebClient satWebClient = SatWebClient.getInstance();
                for (String uid : uids) {
                    success = success && satWebClient.deleteCamera(uid);
                }

                if (!success) {
                    logger.debug("some devicedelete fail");
                }

                // The services are torn down only when every delete succeeded. A failure is only
                // logged, and the list stays as it was.
                if (success) {
                    SatManager satManager = SatManager.getInstance();
                    satManager.stopP2pService();
                    satManager.destroySatService();

                    loadingView.show();
                    login();
                }
            }
        });

        deleteGatewaysThread.start();

    }

    /**
     * Receives the result of the re-login started in login. On success it dismisses the loading
     * view and rebuilds the list on the UI thread, skipping this if the fragment has no activity.
     * On failure it starts AppSelectActivity with the existing task cleared.
     */
    private User.OnLoginListener onLoginListener = new User.OnLoginListener() {
        @Override
        public void onLogin(boolean success, int errorCode,
                            final String errorMessage) {
            if (success) {
                loadingView.dismiss();

                Activity activity = DeleteGatewayFragment.this.getActivity();
                if (activity != null) {
                    DeleteGatewayFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getGatewayUids();
                            gatewayListAdapter = new GatewayListAdapter(gatewayUids);
                            listView.setAdapter(gatewayListAdapter);
                        }
                    });
                }
            } else {
                logger.debug("Login after delete gateways fail.");
                Intent intent = new Intent(DeleteGatewayFragment.this.getActivity(), AppSelectActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                DeleteGatewayFragment.this.startActivity(intent);
            }

        }
    };

    public static DeleteGatewayFragment newFragment() {
        DeleteGatewayFragment fragment = new DeleteGatewayFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded here so gatewayUids is ready before onCreateView builds the first adapter.
        getGatewayUids();

        loadingView = new LoadingView(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView;

        // Without a container no view is built, and listView stays unset.
        if (container == null) {
            rootView = null;
        } else {
            rootView = inflater.inflate(R.layout.fragment_delete_gateway, container, false);
            listView = (ListView)rootView.findViewById(R.id.listview);
            Button deleteButton = (Button)rootView.findViewById(R.id.delete_button);
            gatewayListAdapter = new GatewayListAdapter(gatewayUids);
            listView.setAdapter(gatewayListAdapter);
            deleteButton.setOnClickListener(deleteListener);
        }

        return rootView;
    }

    private void getGatewayUids() {
        SatManager satManager = SatManager.getInstance();
        // The ArrayList constructor copies the uids, so the adapter's list does not share storage
        // with the collection SatManager returns.
        gatewayUids = new ArrayList<String>(satManager.getAllGatewayUids());
    }

    /**
     * Rebuilds the login method from UserPreferences: Google accounts use GoogleLogin with the
     * activity, and others use SatLogin with the stored username and password. The listener is set
     * before login() so the result reaches onLoginListener.
     */
    private void login() {
        User user = User.getDefaultUser();
        user.load(getActivity());
        LoginMethod loginMethod;
        UserPreferences userPreferences = UserPreferences.getDefault();
        String username = (String) userPreferences.get(UserPreferences.Key.USERNAME);
        String password = (String) userPreferences.get(UserPreferences.Key.PASSWORD);

        if (isGoogleLogin()) {
            loginMethod = new GoogleLogin(getActivity());
        } else {
            loginMethod = new SatLogin(username, password);
        }

        user.setLoginMethod(loginMethod);
        user.setOnLoginListener(onLoginListener);
        user.login();

    }

    private boolean isGoogleLogin() {
        UserPreferences userPreferences = UserPreferences.getDefault();
        String userType =(String)userPreferences.get(UserPreferences.Key.LOGIN_TYPE);

        // A null LOGIN_TYPE counts as a non-Google login.
        boolean isGoogleLogin = 
                (userType != null && userType.equals("google")) ? true : false;

        return isGoogleLogin;
    }

    /**
     * ListView Adapter for DeleteGatewayFragment
     *
     */
    private class GatewayListAdapter extends BaseAdapter {

        private List<String> gatewayUids;
        // the ticked uids, so a recycled row shows its own gateway's tick
        private Set<String> checkedUids = new HashSet<String>();

        public GatewayListAdapter(List<String> gatewayUids) {
            this.gatewayUids = gatewayUids;
        }

        @Override
        public int getCount() {
            return gatewayUids.size();
        }

        @Override
        public Object getItem(int position) {
            return gatewayUids.get(position);
        }

        @Override
        public long getItemId(int position){
            // Ids are positions, so the same uid can get a different id after the list is rebuilt.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final ViewHolder viewHolder;

            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                view = inflater.inflate(R.layout.row_delete_device_list, null);
                viewHolder = new ViewHolder();

                viewHolder.uid = (TextView) view.findViewById(R.id.uid_textview);
                viewHolder.deleteCheckBox = (CheckBox) view.findViewById(R.id.delete_checkbox);
                // Attached once per inflated row. It reads the checkbox's tag when the tick
                // changes, so a recycled row records the uid it currently shows.
                viewHolder.deleteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            checkedUids.add((String) buttonView.getTag());
                        } else {
                            checkedUids.remove(buttonView.getTag());
                        }
                    }
                });
                view.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder)view.getTag();
            }

            // The checkbox carries its row's uid, which the delete listener reads back, and that
            // uid's tick; both are reset on every bind because views are recycled.
            viewHolder.deleteCheckBox.setTag(gatewayUids.get(position));
            // setTag runs first, so any change callback fired by restoring the tick updates
            // checkedUids for the row's new uid, not the one it showed before.
            viewHolder.deleteCheckBox.setChecked(checkedUids.contains(gatewayUids.get(position)));
            viewHolder.uid.setText(gatewayUids.get(position));

            return view;
        }

        public class ViewHolder {
            public TextView uid;
            public CheckBox deleteCheckBox;
        }

    }
}
