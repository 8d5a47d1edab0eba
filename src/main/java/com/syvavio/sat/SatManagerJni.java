/*
 * Declares the Java side of the native SAT library: a lazily created instance whose methods are
 * bound to the sat-sdk-jni library, which loads when the class is initialized. The native code
 * calls back through the two interfaces, with OnP2pServiceMonitorHandler passed to startP2pService
 * and GoogleDriveGetListCallback passed to getGoogleDriveFileList.
 */
package com.syvavio.sat;

public class SatManagerJni {
	/**
	 * Error codes returned by the native library; their numeric values must match it.
	 */
	public static final int ERROR_CODE_GET_DEVICE_EVENT_LIST_FAIL = 0x801001;
	public static final int ERROR_CODE_GET_GOOGLE_EVENT_LIST_FAIL = 0x802001;
	public static final int ERROR_CODE_FOLDER_NOT_FOUND = 0x802002;

	/**
	 * SatManager compares the int states received here with its TunnelLinkState and
	 * P2PSignalClientEntryState values.
	 */
	public interface OnP2pServiceMonitorHandler {
		void onTunnelSessionStateChange(String uid, int sourcePort, String libevAddress, int libevPort);
		void onTunnelLinkStateChange(String uid, int oldState, int newState, String negotiation, String laddr, String raddr);
		void onSignalStateChange(int oldState, int newState);
	}

    public interface GoogleDriveGetListCallback {
        void onNewListGet(String jsonTextRepresentation);
        void onGetListDone();
        void onGetListEncounteredError(String error, int errorCode);
		void onGetListStop();
    }

	private static SatManagerJni satManagerJni;

	public static SatManagerJni getInstance() {
		synchronized (SatManagerJni.class) {
			if (satManagerJni == null) {
				satManagerJni = new SatManagerJni();
			}
		}
		return satManagerJni;
	}

	private SatManagerJni() {
	}

	static {
		// Runs on first use of the class. If the library cannot be loaded, class initialization
		// fails and no method here can be used.
		System.loadLibrary("sat-sdk-jni");
	}

	/**
	 * Static, so it works before the instance and native init exist.
	 */
	public static native void setDebug(String debugFilePath);

	public native void init(String licensePath, String physicalAddress);
	public native void initSatService(String userName, String password, String caFilePath, boolean allowDirectPublicStreaming);
	public native void destroySatService();
	/**
	 * SatManager expects this as "address:port:prefix" and splits it on ':'.
	 */
	public native String getSatServer();
	/**
	 * Returns a JSON string that SatManager parses for "status" and "devices".
	 */
	public native String getDeviceEntryList(String filter);
	public native String startP2pService(OnP2pServiceMonitorHandler p2pServiceMonitorHandler, String cacheFilePath);
	public native void stopP2pService();
	public native String addTunnelSession(String key, int targetPort, String targetAddress);
	public native String addTunnelLink(String key);
	public native String removeTunnelSession(String key, int targetPort, String targetAddress);
	public native String removeTunnelLink(String key);
	public native String getOemId();

    public native String downloadGoogleDriveFile(String uid, String clientId, String clientSecret, String refreshToken, String fileName, String outFilePath);
    public native String getGoogleDriveFileList(GoogleDriveGetListCallback callback, String searchType, String clientId, String clientSecret, String refreshToken, String uid, String year, String month);
	public native String getGoogleInfo(String clientId, String clientSecret, String refreshToken);
    public native void stopGetGoogleDriveFileList();
}
