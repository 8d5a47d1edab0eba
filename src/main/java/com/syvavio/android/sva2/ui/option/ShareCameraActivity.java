/*
 * Lets a user share a device with other accounts by email, list the accounts it is shared with,
 * and remove them. onCreate starts two background fetches: the user's own registered email and the
 * device's shared list. The list fetch switches the screen between a loading animation, the list
 * and an error text through share_list_ui_control. The apply button checks the typed address
 * against an email pattern, the user's own email and the current list. It then calls shareDevice
 * on a new thread and reloads the list. Each row of MyAdapter has a delete icon that asks for
 * confirmation, calls undoShareDevice and reloads the list. Network calls run on new threads, and
 * views are only touched inside runOnUiThread. userEmail, currentList and adapter are written from
 * those threads and read on the UI thread.
 */
package com.syvavio.android.sva2.ui.option;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.ui.widget.SyvavioMacaronSnackbar;
import com.syvavio.android.sva2.ui.widget.SyvavioMacaronSnackbarInfo;
import com.syvavio.sat.SatWebClient;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShareCameraActivity extends FragmentActivity {
    private static final Logger logger = LoggerFactory.getLogger(ShareCameraActivity.class);
    public static final String SHARE_CAMERA_ID = "DeviceInfoActivity.Args.DeviceId";
    /** Email pattern matcher. */
    private static final Pattern PATTERN_EMAIL = Pattern
            .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@"
                    + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\."
                    + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");
    
    /**
     * Replaced with a new adapter on every successful list load.
     */
    MyAdapter adapter = null;
    /**
     * Stays null until getEmailInfo's thread finishes; until then shareAccount.equals(userEmail)
     * is false, so the self-share check never triggers.
     */
    String userEmail;
    String deviceId;
    EditText shareaccount;
    Button applyshare;
    TextView errorMsg;
    ListView currentAccountList;
    WebView gifPlayer;
    TextView shareListErrorMsg;
    /**
     * Used for the duplicate check on apply; it is replaced only after a successful list load.
     */
    List<ShareAccount>currentList = new ArrayList<ShareAccount>();
    
    private SyvavioMacaronSnackbar snackbar;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share_camera);
        final Bundle args = getIntent().getExtras();
        deviceId = args.getString(SHARE_CAMERA_ID);
        setTitle(R.string.share_camera);
        
        shareaccount = (EditText)findViewById(R.id.AccountEditText);
        applyshare = (Button)findViewById(R.id.applyButton);
        errorMsg = (TextView)findViewById(R.id.errorMsg);
        Button reloadshare = (Button)findViewById(R.id.listReloadButton);
        currentAccountList = (ListView)findViewById(R.id.share_list);
        gifPlayer = (WebView)findViewById(R.id.gif_layer);
        // The loading animation is an HTML page from the app assets shown in a WebView.
        gifPlayer.loadUrl("file:///android_asset/iconplayer/loading_update_icon_player.html");
        shareListErrorMsg = (TextView) findViewById(R.id.loading_time_out);
        shareListErrorMsg.setVisibility(View.GONE);
        // Sets the loading state at once; the list or error view appears when the background fetch
        // ends.
        get_share_account(deviceId);
        
        applyshare.setOnClickListener(this.onClickListener);
        reloadshare.setOnClickListener(this.onClickListener);
        snackbar = new SyvavioMacaronSnackbar(this);
        registerReceiver(snackbar.getDvevBroadcastReceiver(), SyvavioMacaronSnackbar.getDvevIntentFilter());
        
        getEmailInfo();
        
        if (SyvavioMacaronSnackbarInfo.isVisible()) {
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    String uid = SyvavioMacaronSnackbarInfo.getDvevSnackbarUid();
                    long time = SyvavioMacaronSnackbarInfo.getDvevSnackbarCountdownTime();
                    if (uid != null) {
                        if (time != 0) {
                            snackbar.showEventSnackbarForAPeriod(uid, time);
                        } else {
                            snackbar.showEventSnackbar(uid);
                        }
                    }
                }

            });
        }
    }
    /**
     * Fetches the account on a background thread; if reg_email is missing, the exception is
     * printed and userEmail stays null.
     */
    private void getEmailInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SatWebClient satWebClient = SatWebClient.getInstance();
                JSONObject jsonObject = satWebClient.getAccountInfo();
                try {
                    userEmail = jsonObject.getString("reg_email");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Shows the loading view, then fetches the list on a new thread. When status is success, each
     * entry of visitors becomes a ShareAccount built from visitor_id, name, uid and reg_email. Any
     * other status shows the error view. A JSONException, such as a missing status key, leaves the
     * loading view on screen.
     */
    private void get_share_account(final String deviceId) {
        share_list_ui_control("loading");
        new Thread(new Runnable() {
            @Override
            public void run() {
                SatWebClient satWebClient = SatWebClient.getInstance();
                JSONObject jsonObject = satWebClient.getSharedList(deviceId);
                try {
                    if (jsonObject.getString("status").equals("success")) {
                        List<ShareAccount>sharelist = new ArrayList<ShareAccount>();
                        JSONArray shareAccountList = jsonObject.getJSONArray("visitors");
                        for (int i=0;i<shareAccountList.length();i++) {
                            JSONObject object = shareAccountList.getJSONObject(i); 
                            ShareAccount shareaccountlist = new ShareAccount(object.getString("visitor_id"),object.getString("name"),object.getString("uid"),object.getString("reg_email"));
                            sharelist.add(shareaccountlist);
                        }
                        // The adapter is assigned before the listing runnable is posted, so that
                        // runnable's setAdapter picks up this new adapter.
                        adapter = new MyAdapter(ShareCameraActivity.this,sharelist,deviceId);
                        share_list_ui_control("listing");
                        currentList = sharelist;
                        // Re-enables the apply button that a share attempt disabled; this happens
                        // only after a successful load.
                        applyshare.setClickable(true);
                    } else {
                        share_list_ui_control("error");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Accepts loading or listing; any other value shows the error text, and exactly one of the
     * three views is visible afterwards.
     */
    private void share_list_ui_control(final String show_type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show_type.equals("loading")) {
                    gifPlayer.setVisibility(View.VISIBLE);
                    currentAccountList.setVisibility(View.GONE);
                    shareListErrorMsg.setVisibility(View.GONE);
                } else if (show_type.equals("listing")) {
                    gifPlayer.setVisibility(View.GONE);
                    currentAccountList.setVisibility(View.VISIBLE);
                    shareListErrorMsg.setVisibility(View.GONE);
                    currentAccountList.setAdapter(adapter);
                } else {
                    gifPlayer.setVisibility(View.GONE);
                    currentAccountList.setVisibility(View.GONE);
                    shareListErrorMsg.setVisibility(View.VISIBLE);
                }
            }
        });
    }
    
    /**
     * An error_type of error gives the share_camera_error colour, and any other value gives the
     * normal label colour; an empty message clears the text.
     */
    private void set_errormessage(final String message, final String error_type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (error_type.equals("error")) {
                    errorMsg.setText(message);
                    errorMsg.setTextColor(getResources().getColor(R.color.share_camera_error));
                } else {
                    errorMsg.setText(message);
                    errorMsg.setTextColor(getResources().getColor(R.color.macaron_text_label));
                }
            }
        });
    }
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.applyButton:
                    final String shareAccount = shareaccount.getText().toString();
                    final String useremail = userEmail;
                    boolean add_errorflag = false;
                    // All three checks run, and each failure posts its own message. The last one
                    // posted wins: an address equal to userEmail that is also in currentList ends
                    // up showing share_already_exist.
                    if (!PATTERN_EMAIL.matcher(shareAccount).matches()) {
                        set_errormessage(getResources().getString(R.string.share_account_not_exist), "error");
                         add_errorflag = true;
                    }
                    if (shareAccount.equals(useremail)) {
                        set_errormessage(getResources().getString(R.string.share_to_self_account), "error");
                        add_errorflag = true;
                    }
                    for (int i=0;i<currentList.size();i++) {
                        if (currentList.get(i).mail.equals(shareAccount)) {
                            set_errormessage(getResources().getString(R.string.share_already_exist), "error");
                            add_errorflag = true;
                            break;
                        }
                    }
                    if (!add_errorflag) {
                        // Blocks repeated taps while the request is in flight; the button becomes
                        // clickable again only when the following list reload succeeds.
                        applyshare.setClickable(false);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                SatWebClient satWebClient = SatWebClient.getInstance();
                                JSONObject jsonObject = satWebClient.shareDevice(deviceId,shareAccount);
                                try {
                                    if (jsonObject.getString("status").equals("success")) {
                                        set_errormessage(getResources().getString(R.string.message_successed), "normal");
                                    } else {
                                        // The error_msg Null response is shown as a timeout; every
                                        // other failure is shown as an unknown account.
                                        if (jsonObject.getString("error_msg").equals("Null response")) {
                                            set_errormessage(getResources().getString(R.string.share_account_time_out), "error");
                                        } else { //invite failed
                                            set_errormessage(getResources().getString(R.string.share_account_not_exist), "error");
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Reloads the list whatever the outcome, including after a
                                // JSONException.
                                get_share_account(deviceId);
                            }
                        }).start();
                    }
                    break;
                case R.id.listReloadButton:
                    set_errormessage("", "normal"); //clean error message
                    // Reloading clears any message left by an earlier apply.
                    get_share_account(deviceId);
                    break;
                default:
                    break;
            }
        }
    };
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (SyvavioMacaronSnackbarInfo.isVisible()) {
            snackbar.dismissEventSnackbar(false);
        }
        unregisterReceiver(snackbar.getDvevBroadcastReceiver());
    }
    /**
     * Binds ShareAccount rows to row_share_account_list views; uid holds the device id passed to
     * undoShareDevice.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater myInflater;
        private List<ShareAccount> shareAccountList;
        private String uid;
        public MyAdapter(Context c, List<ShareAccount> sharelist, String deviceId) {
            myInflater = LayoutInflater.from(c);
            shareAccountList = sharelist;
            uid = deviceId;
        }
        
        @Override
        public int getCount() {
            return shareAccountList.size();
        }

        @Override
        public Object getItem(int position) {
            return shareAccountList.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id, so ids are not stable across reloads.
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {

                viewHolder = new ViewHolder();
                LayoutInflater.from(ShareCameraActivity.this);
                // Inflated without a parent, and the views are cached in a ViewHolder stored as
                // the tag for reuse.
                convertView = myInflater.inflate(R.layout.row_share_account_list, null);
                
                viewHolder.rowLayout = (RelativeLayout)convertView.findViewById(R.id.row_share_account);
                viewHolder.share_account = (TextView)convertView.findViewById(R.id.share_account);
                viewHolder.share_email = (TextView)convertView.findViewById(R.id.share_email);
                viewHolder.delete_image = (ImageView)convertView.findViewById(R.id.delete_image);

                convertView.setTag(viewHolder);
            }else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Position and click listener are set again on every bind, because a recycled view
            // still carries the previous row's holder.
            viewHolder.setPosition(position);
            viewHolder.share_account.setText(shareAccountList.get(position).name);
            viewHolder.share_email.setText(shareAccountList.get(position).mail);
            // The tag is the visitor id as an Integer, so a non-numeric visitor_id throws
            // NumberFormatException while the row is bound.
            viewHolder.delete_image.setTag(Integer.valueOf(shareAccountList.get(position).visitorId));
            viewHolder.initOnClicks();
            return convertView;
        }
        
        private class ViewHolder {
            public RelativeLayout rowLayout;
            public TextView share_account;
            public TextView share_email;
            public ImageView delete_image;
            public int position;

            public void setPosition(int position) {
                this.position = position;
            }

            /**
             * The email and visitor id are read when the listener is created, so the dialog and
             * the delete request use the row bound at that time. removeRow reads the holder's
             * position field only when the response arrives.
             */
            public void initOnClicks() {
                delete_image.setOnClickListener(new View.OnClickListener() {
                    String targetAccountEmail = shareAccountList.get(position).mail;
                    String targetVisitorId = shareAccountList.get(position).visitorId;
                    @Override
                    public void onClick(View v) {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    //delete the account from the share list
                                    delete_image.setEnabled(false);
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            SatWebClient satWebClient = SatWebClient.getInstance();
                                            JSONObject jsonObject = satWebClient.undoShareDevice(uid,Integer.valueOf(targetVisitorId));
                                            try {
                                                if (jsonObject.getString("status").equals("success")) {
                                                    // Only status success removes the row; any other
                                                    // status shows the timeout dialog, whatever the
                                                    // server's reason.
                                                    removeRow(position);
                                                } else {
                                                    time_out_message_box();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).start();
                                    // Runs right after the thread starts, so the message is
                                    // cleared before the delete result is known.
                                    set_errormessage("", "normal");
                                    break;
        
                                case DialogInterface.BUTTON_NEGATIVE:
                                    dialog.dismiss();
                                    set_errormessage("", "normal");
                                    break;
                                }
                            }
                        };
                        String messageString = String.format(getResources().getString(R.string.delete_share_account_message), targetAccountEmail);
                        AlertDialog.Builder builder = new AlertDialog.Builder(ShareCameraActivity.this);
                        builder.setMessage(messageString)
                        .setPositiveButton(R.string.confirm_delete, dialogClickListener)
                        .setNegativeButton(R.string.confirm_cancel, dialogClickListener).show();
                    }
               });
            }
        }
        /**
         * Removes the row locally only when more than two rows exist; with exactly two, nothing is
         * removed. In both cases the list is reloaded from the server, and the reload builds a new
         * adapter.
         */
        private void removeRow(final int position) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getCount() > 2) {
                        shareAccountList.remove(position);
                    }
                    get_share_account(deviceId);
                }
            });
        }
        /**
         * Shows the connection timeout alert on the UI thread; its single OK button just dismisses
         * it.
         */
        private void time_out_message_box() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alertDialog = new AlertDialog.Builder(ShareCameraActivity.this).create();
                    alertDialog.setMessage(getResources().getString(R.string.connection_timeout));
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            });
        }
    }
    /**
     * One visitor of the shared device: name and mail are displayed, mail is used for the
     * duplicate check, and visitorId identifies the account for removal.
     */
    private class ShareAccount {
        public String visitorId;
        public String name;
        public String uid;
        public String mail;

        public ShareAccount(String visitorId, String name, String uid, String mail) {
            this.visitorId = visitorId;
            this.name = name;
            this.uid = uid;
            this.mail = mail;
        }
    }
}
