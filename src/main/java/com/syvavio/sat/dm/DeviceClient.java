/*
 * Sends device commands either as newline-terminated text over a socket or as basic-auth HTTP GET
 * requests, and reports the outcome through a CommandCallback. invoke runs each command on a new
 * thread after binding it to this client, and the command then calls back into the package-private
 * send methods. When the client is built from a SatDevice, connection fields are refreshed from
 * its services before every send, so they are shared state written on command threads.
 */
package com.syvavio.sat.dm;

import com.syvavio.net.SocketClient;
import com.syvavio.net.WebRequest;
import com.syvavio.sat.SatDevice;
import com.syvavio.sat.SatService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceClient {
	
	private static final Logger logger = LoggerFactory.getLogger(DeviceClient.class);
	/**
	 * Used in place of a null callback so the send paths can report results without null checks.
	 */
	static CommandCallback nullCommandCallback = new CommandCallback() {
		
		@Override public void onExecuteFinished(String tag, Object result) {}
		@Override public void onErrorOccurred(String tag, String errMsg, int errorCode) {}
	};
	
	private SatDevice satDevice;
	private SatService deviceModuleService;
	private SatService deviceWebService;
	private String socketIp;
	private int socketPort;
	private String webIp;
	private int webPort;
	private String defaultId = "";
	private String defaultPw = "";
	
	/**
	 * Leaves the addresses unset; checkAndSetConnectionInfo fills them from the CM and WBSS
	 * services on each send.
	 */
	public DeviceClient(SatDevice dev) {
		satDevice = dev;
		deviceModuleService = dev.getSatService("CM");
		deviceWebService = dev.getSatService("WBSS");
	}
	
	public DeviceClient(String ip, int port) {
		socketIp = ip;
		socketPort = port;
	}
	
	/**
	 * Sets only the HTTP endpoint and credentials, so socket commands sent through this client
	 * report not ready.
	 */
	public DeviceClient(String ip, int port, String id, String pw) {
		webIp = ip;
		webPort = port;
		defaultId = id;
		defaultPw = pw;
	}
	
	/**
	 * Returns at once, and the callback later fires on the new thread rather than on the caller's.
	 */
	public void invoke(final DeviceCommand command) {
		(new Thread(new Runnable() {			
			@Override public void run() {
				logger.info("Invoke command {}", command);
				command.setDeviceClient(DeviceClient.this);
				command.execute();
			}
		})).start();
	}
	
	void sendDeviceModuleCommand(String msg, String tag, CommandCallback cb) {
		if (cb == null) {
			cb = nullCommandCallback;
		}
		
		// A device whose CM service is absent never gets a socket address, so its module commands
		// stop here.
		if (checkAndSetConnectionInfo() != 0 || socketIp == null || socketPort == 0) {
			logger.warn("Not ready to send device module command");
			cb.onErrorOccurred(tag, "Not ready to send device module command", 0);
			return;
		}
		
		// The module protocol is line based, and the terminator is added only when it is missing.
		if (!msg.endsWith("\n")) {
			msg += "\n";
		}
		
		SocketClient socket = null;
		try {
			socket = new SocketClient(socketIp, socketPort);
			String response = socket.sendRequest(msg);
			cb.onExecuteFinished(tag, response);
		} catch(IOException e) {
			logger.warn("Send device module command failed: {}", e.getMessage());
			cb.onErrorOccurred(tag, e.getMessage(), 0);
		} finally {
			if (socket != null) socket.closeQuietly();
		}
	}
	
	void sendHttpRequest(String urlPath, String tag, CommandCallback cb) {
		if (cb == null) {
			cb = nullCommandCallback;
		}
		
		if (checkAndSetConnectionInfo() != 0 || webIp == null || webPort == 0) {
			logger.warn("Not ready to send device http request");
			cb.onErrorOccurred(tag, "Not ready to send device http request", 0);
			return;
		}
		
		String uriString = String.format(Locale.US, "http://%s:%d%s", webIp, webPort, urlPath);
		String response = WebRequest.create().setBasicAuth(defaultId, defaultPw)
				.sendHttpRequestForResponse(uriString, null);
		// A null response is the only failure signal here, and no exception reaches the caller.
		if (response == null) {
			cb.onErrorOccurred(tag, "Send device http request failed", 0);
		} else {	
			cb.onExecuteFinished(tag, response);
		}
	}
	
	/**
	 * Returns null when the client is not ready or the request yields no stream; otherwise the
	 * caller receives the open stream.
	 */
	InputStream sendHttpRequestForInputStream(String urlPath) {
		if (checkAndSetConnectionInfo() != 0 || webIp == null || webPort == 0) {
			logger.warn("Not ready to send device http request");
			return null;
		}
		
		String urlStr = String.format(Locale.US, "http://%s:%d%s", webIp, webPort, urlPath);
		return WebRequest.create().setBasicAuth(defaultId, defaultPw)
					.sendHttpRequestForInputStream(urlStr, null);
	}
	
	// Returns 0 when ready, -1 if the device is offline, -2 if the module service is disconnected.
	private int checkAndSetConnectionInfo() {
		// Without a SatDevice the check always passes and the fields keep their constructor
		// values.
		if (satDevice != null) {
			if (!satDevice.isOnline()) {
				logger.warn("Device is offline.");
				return -1;
			}
			if (deviceModuleService != null) {
				if (!deviceModuleService.isConnected()) {
					logger.warn("Device module service is disconnected.");
					return -2;
				}
				// Copied on every call, so the next command picks up a change in the service's
				// address.
				socketIp = deviceModuleService.localIp;
				socketPort = deviceModuleService.localPort;
			}
			if (deviceWebService != null) {
				webIp = deviceWebService.localIp;
				webPort = deviceWebService.localPort;
			}
			defaultId = satDevice.defaultId;
			defaultPw = satDevice.defaultPw;
		}
		return 0;
	}
	
	public interface CommandCallback {
		void onExecuteFinished(String tag, Object result);
		void onErrorOccurred(String tag, String errMsg, int errorCode);
	}
}
