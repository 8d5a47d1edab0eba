package com.syvavio.android.sva2.ui.option;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.app.ConfigLoader;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.dm.DeviceClient;
import com.syvavio.sat.dm.DeviceLiveStreamCommand;
import com.syvavio.sat.dm.DeviceLiveStreamCommand.LiveStreamAction;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * YouTube live streaming of a camera. LIVE_STREAM_CREATE makes a broadcast and its stream with the
 * user's token and has the camera start or book it; BOOKED and STARTING show the camera's
 * broadcast and can stop it.
 */
public class LiveStreamActivity extends Activity {

    /** Config key, else system property, for the YouTube Data API base URL. */
    private static final String KEY_YOUTUBE_API_URL = "youtube.api_url";
    private static final String DEFAULT_YOUTUBE_API_URL = "https://www.googleapis.com/youtube/v3";
    private static final String INPUT_TIME_FORMAT = "yyyy-MM-dd HH:mm";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private String deviceId;
    private String token;
    private String email;
    private TextView infoTextView;
    private LinearLayout controls;
    private EditText startEditText;
    private EditText endEditText;
    private Button startButton;
    private Button bookButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.LiveStreamTitle);
        deviceId = getIntent().getExtras().getString("LiveStreamActivity.Args.DeviceId");
        token = getIntent().getStringExtra("Token");
        email = getIntent().getStringExtra("email");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        infoTextView = new TextView(this);
        infoTextView.setTextIsSelectable(true);
        layout.addView(infoTextView);
        controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.VERTICAL);
        layout.addView(controls);
        setContentView(layout);

        if (OptionSectionFragment.LIVE_STREAM_CREATE.equals(getIntent().getStringExtra("youtube_status"))) {
            infoTextView.setText("YouTube account: " + email);
            startEditText = addEditText("Start time (" + INPUT_TIME_FORMAT + ")",
                    new SimpleDateFormat(INPUT_TIME_FORMAT, Locale.US).format(new Date()));
            endEditText = addEditText("End time (optional)", "");
            startButton = addButton("Start now");
            bookButton = addButton("Book");
        } else {
            showBroadcast(getIntent().getStringExtra("broadcast_id"), getIntent().getStringExtra("share_url"),
                    getIntent().getStringExtra("start_time"), getIntent().getStringExtra("end_time"));
        }
    }

    private EditText addEditText(String hint, String text) {
        EditText editText = new EditText(this);
        editText.setHint(hint);
        editText.setText(text);
        controls.addView(editText);
        return editText;
    }

    private Button addButton(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(onClickListener);
        controls.addView(button);
        return button;
    }

    private void showBroadcast(String broadcastId, String shareUrl, String startTime, String endTime) {
        StringBuilder text = new StringBuilder();
        text.append("Broadcast: ").append(broadcastId).append('\n');
        if (startTime != null) text.append("Start: ").append(startTime).append('\n');
        if (endTime != null && !endTime.equals("null")) text.append("End: ").append(endTime).append('\n');
        text.append("Share URL: ").append(shareUrl);
        infoTextView.setText(text);
        controls.removeAllViews();
        addButton(getString(R.string.stop_live_stream));
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == startButton || v == bookButton) {
                create(v == bookButton);
                return;
            }
            new AlertDialog.Builder(LiveStreamActivity.this).setTitle(R.string.ask_stop_live_stream)
                    .setPositiveButton(R.string.stop_live_stream, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendToCamera(new DeviceLiveStreamCommand(LiveStreamAction.STREAM_STOP,
                                    "", "", "", "", "", "", ""), new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        }
                    })
                    .setNegativeButton(R.string.cancel, null).show();
        }
    };

    /**
     * Creates the broadcast and its stream, binds them, then has the camera push to the stream:
     * booked, started with an end time, or started until stopped.
     */
    private void create(final boolean book) {
        final String start;
        final String end;
        try {
            start = book ? toApiTime(startEditText.getText().toString()) : toApiTime(null);
            String endText = endEditText.getText().toString().trim();
            end = endText.isEmpty() ? "" : toApiTime(endText);
        } catch (ParseException e) {
            infoTextView.setText("Times are written as " + INPUT_TIME_FORMAT);
            return;
        }
        startButton.setEnabled(false);
        bookButton.setEnabled(false);
        infoTextView.setText(R.string.please_wait);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String title = getString(R.string.app_name);
                    JSONObject snippet = new JSONObject().put("title", title).put("scheduledStartTime", start);
                    if (!end.isEmpty()) {
                        snippet.put("scheduledEndTime", end);
                    }
                    JSONObject broadcast = post("liveBroadcasts?part=snippet,status", new JSONObject()
                            .put("snippet", snippet)
                            .put("status", new JSONObject().put("privacyStatus", "unlisted")));
                    JSONObject stream = post("liveStreams?part=snippet,cdn", new JSONObject()
                            .put("snippet", new JSONObject().put("title", title))
                            .put("cdn", new JSONObject().put("ingestionType", "rtmp")
                                    .put("resolution", "variable").put("frameRate", "variable")));
                    final String broadcastId = broadcast.getString("id");
                    String streamId = stream.getString("id");
                    post("liveBroadcasts/bind?part=id,contentDetails&id=" + broadcastId + "&streamId=" + streamId, null);

                    JSONObject ingestion = stream.getJSONObject("cdn").getJSONObject("ingestionInfo");
                    String address = ingestion.getString("ingestionAddress") + "/" + ingestion.getString("streamName");
                    final String shareUrl = "https://www.youtube.com/watch?v=" + broadcastId;
                    LiveStreamAction action = book ? LiveStreamAction.STREAM_BOOKING
                            : (end.isEmpty() ? LiveStreamAction.STREAM_START : LiveStreamAction.START_NOW);
                    sendToCamera(new DeviceLiveStreamCommand(action, address, start, end, shareUrl, email,
                            broadcastId, streamId), new Runnable() {
                        @Override
                        public void run() {
                            showBroadcast(broadcastId, shareUrl, start, end);
                        }
                    });
                } catch (IOException | JSONException e) {
                    final String message = e.getMessage();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            infoTextView.setText(message);
                            startButton.setEnabled(true);
                            bookButton.setEnabled(true);
                        }
                    });
                }
            }
        }).start();
    }

    /** Input time (local) or now, as the API's UTC ISO 8601 time. */
    private static String toApiTime(String input) throws ParseException {
        Date date = (input == null) ? new Date()
                : new SimpleDateFormat(INPUT_TIME_FORMAT, Locale.US).parse(input.trim());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private JSONObject post(String path, JSONObject body) throws IOException, JSONException {
        String baseUrl = ConfigLoader.getInstance().getString(KEY_YOUTUBE_API_URL);
        if (baseUrl == null) {
            baseUrl = System.getProperty(KEY_YOUTUBE_API_URL, DEFAULT_YOUTUBE_API_URL);
        }
        Request request = new Request.Builder().url(baseUrl + "/" + path)
                .header("Authorization", "Bearer " + token)
                .post(RequestBody.create(body == null ? "" : body.toString(), JSON))
                .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            String text = response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException("YouTube " + response.code() + ": " + text);
            }
            return new JSONObject(text);
        }
    }

    /** Sends the command to the camera; runs done on the UI thread once the camera answers. */
    private void sendToCamera(DeviceLiveStreamCommand command, final Runnable done) {
        command.setCommandCallback(new DeviceClient.CommandCallback() {
            @Override
            public void onExecuteFinished(String tag, Object result) {
                runOnUiThread(done);
            }

            @Override
            public void onErrorOccurred(String tag, String errMsg, int errorCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        infoTextView.setText(R.string.connection_timeout);
                        if (startButton != null) {
                            startButton.setEnabled(true);
                            bookButton.setEnabled(true);
                        }
                    }
                });
            }
        });
        SatManager.getInstance().getSatDevice(deviceId).getDeviceClient().invoke(command);
    }
}
