/*
 * Lists the Wi-Fi networks that a camera reports when the phone is joined to the camera's own
 * access point, and passes the chosen network on to the next setup screen. On each resume it reads
 * the DHCP gateway address, which is taken as the camera's address, and fetches the camera's scan
 * page on a worker thread. The text is parsed on the UI thread into two lists kept in step by
 * position: ssidList holds the full entries, and rowSsidList holds the adapter rows. Tapping a
 * row, or the manual-input button, opens IpCamWifiSettingStep2 with the gateway address, the SSID
 * and the security text.
 */
package com.syvavio.android.sva2.ui.wifisetting;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.ui.MainActivity;
import com.syvavio.net.WebRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpCamWifiSettingStep1 extends ListActivity {

	class SsidData {
		public String name;
		public int signal;
		public String secret;
	}

	/**
	 * Key under which each adapter row stores the network name; WifiSettingAdapter is given the
	 * same key.
	 */
	private String listContent = "listContent";
	private List<SsidData> ssidList = new ArrayList<SsidData>();
	private ArrayList<HashMap<String, String>> rowSsidList = new ArrayList<HashMap<String, String>>();
	private String gatewayIp;

	public static boolean isIpCamAp(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(
                Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // The match ignores case and looks for the text anywhere in the SSID, so quotes or a
        // suffix around the name do not matter.
        String ssidName = wifiInfo.getSSID();
        
		if (ssidName != null) {
			ssidName = ssidName.toLowerCase(Locale.US);
			if (ssidName.contains("ipcam-ap") || ssidName.contains("dn-1")) {
				return true;
			}
		}
		return false;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifisetting_step1);
        
		ImageButton imageViewManualInput = (ImageButton) findViewById(R.id.imageViewManualInput);
		imageViewManualInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(IpCamWifiSettingStep1.this, IpCamWifiSettingStep2.class);
				Bundle bundle = new Bundle();
				// Manual input sends an empty SSID and an empty security text, plus a flag telling
				// the next screen to let the user type both.
				bundle.putString(IpCamWifiSettingStep2.BUNDLE_GATEWAY_IP, gatewayIp);
		        bundle.putString(IpCamWifiSettingStep2.BUNDLE_SSID, "");
		        bundle.putString(IpCamWifiSettingStep2.BUNDLE_SECURITY, "");
		        bundle.putBoolean(IpCamWifiSettingStep2.BUNDLE_SSID_MANUAL_INPUT, true);
		        intent.putExtras(bundle);
				startActivity(intent);
			}
		});
    }
    
    protected void onResume() {
    	super.onResume();
    	// The gateway is read again on every resume, so the scan request goes to whatever network
    	// the phone has joined since.
    	gatewayIp = getGatewayIp();
    	fetchSsidList();
    }

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, MainActivity.class);
        // Clearing the task leaves MainActivity as the only screen, and the false extra tells it
        // that the setup was not completed.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("MainActivity.Args.WifiSettingCompelete", false);
        startActivity(intent);
        finish();
	}

	/**
	 * 取得AP 路由器的端點位址
	 */
	private String getGatewayIp() {
        WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        return Formatter.formatIpAddress(dhcpInfo.gateway);
	}
	
	/**
	 * 取得攝影機的AP SSID列表
	 */
	private void fetchSsidList() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				String url = String.format(Locale.US, "http://%s/cgi-bin/scanwifi.cgi?cmd=scanwifi.cgi", gatewayIp);
				InputStream inputStream = WebRequest.create().sendHttpRequestForInputStream(url, null);
				StringBuilder response = new StringBuilder();
				try {
					// A missing stream, like any read error, leaves the response empty;
					// parseSsidList then returns early and the list keeps its earlier rows.
					if (inputStream == null)
						throw new IOException("The camera did not answer");
					InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
					char[] buffer = new char[1024];
					for (;;) {
						int n = inputStreamReader.read(buffer);
						if (n == -1)
							break;
						response.append(buffer, 0, n);
					}
					inputStreamReader.close();
				} catch (IOException e) {
					response = new StringBuilder();
				}
				final String data = response.toString();
				// The lists are the adapter's and the click handler's, so they change on the UI thread only.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						parseSsidList(data);
						updateSsidListView();
					}
				});
			}
		});
		thread.start();
	}
	
	/**
	 * Builds one SsidData per numeric index from lines such as var ssid_3="Home"; var
	 * signal_3="70"; var secret_3="WPA2";, which give name Home, signal 70 and secret WPA2.
	 */
	private void parseSsidList(String data) {
		// An empty or failed response returns before the lists are cleared, so the previous scan
		// stays on screen.
		if (data == null || data.length() == 0)
			return;
		ssidList.clear();
		rowSsidList.clear();
		String[] rows = data.replaceAll("\r", "").split("\n");
		// Because .+ needs at least one character, a line with an empty value such as var
		// ssid_2=""; does not match, and that entry never gets its name.
		String pattern = "var (ssid|signal|secret)_(\\d+)=\"(.+)\";$";
		Pattern p = Pattern.compile(pattern);
		Map<String, SsidData> indexToSsidData = new HashMap<String, SsidData>();
		for (int i = 0; i < rows.length; i++) {
			Matcher m = p.matcher(rows[i]);
			if (m.matches() == false)
				continue;
			String key = m.group(1);
			String index = m.group(2);
			String value = m.group(3);
			SsidData ssidData = indexToSsidData.get(index);
			if (ssidData == null) {
				ssidData = new SsidData();
				indexToSsidData.put(index, ssidData);
			}
			if (key.equals("ssid"))
				ssidData.name = value;
			else if (key.equals("signal")) {
				try {
					// A signal that is not a number leaves the signal at 0; the entry itself is
					// still kept.
					ssidData.signal = Integer.valueOf(value);
				} catch (NumberFormatException e) {
				}
			} else if (key.equals("secret")) {
				ssidData.secret = value;
			}
		}
		// HashMap iteration has no fixed order, so rows need not follow the camera's index order;
		// both lists are filled in the same pass, so positions still match.
		for (Map.Entry<String, SsidData> entry : indexToSsidData.entrySet()) {
			SsidData ssidData = entry.getValue();
			// Entries missing a name or a security text are dropped, and the signal is not needed
			// to keep an entry.
			if (ssidData.name == null || ssidData.secret == null)
				continue;//some ssid name may be empty
			ssidList.add(ssidData);
			HashMap<String, String> item = new HashMap<String, String>();
			item.put(listContent, ssidData.name);
			rowSsidList.add(item);
		}
	}
	
	private void updateSsidListView() {
		// The adapter is rebuilt after every fetch, even when parsing left the lists unchanged.
		WifiSettingAdapter adapter = new WifiSettingAdapter(this, rowSsidList, listContent);
		setListAdapter(adapter);
		
		ListView lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click position indexes ssidList directly, which works because it is filled
				// in the same order as rowSsidList.
				SsidData ssidData = ssidList.get(position);
				nextStep(ssidData);
			}
		});
	}
	
	private void nextStep(SsidData ssidData) {
		Intent intent = new Intent(this, IpCamWifiSettingStep2.class);
        Bundle bundle = new Bundle();
        bundle.putString(IpCamWifiSettingStep2.BUNDLE_GATEWAY_IP, gatewayIp);
        bundle.putString(IpCamWifiSettingStep2.BUNDLE_SSID, ssidData.name);
        bundle.putString(IpCamWifiSettingStep2.BUNDLE_SECURITY, ssidData.secret);
        bundle.putBoolean(IpCamWifiSettingStep2.BUNDLE_SSID_MANUAL_INPUT, false);
        intent.putExtras(bundle);
        startActivity(intent);
	}

}
