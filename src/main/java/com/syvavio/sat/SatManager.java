/*
 * Runs the SDK client as one shared instance that sends every native call through a single worker
 * thread. Public methods wrap their work in Task objects and put them on a queue. The Executor
 * thread that start() creates takes them off in queue order, so INIT, LOAD and P2P_START run in
 * the order they were queued. loadDevices blocks its caller until its LOAD task finishes, while
 * the other methods return at once. LOAD fills the device maps, the native tunnel callbacks read
 * them to route updates to each SatDevice, and DESTROY clears them. The static setters must be
 * called before the first getInstance(), because the constructor reads their values.
 */
package com.syvavio.sat;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the entry point of SAT SDK.
 *
 * Example:
 *     SatManager.getInstance().initSatService(username, password);
 *     SatManager.getInstance().loadDevices("WBSS|WBGW", false); //use SatDevice.satServices
 *     SatManager.getInstance().startP2pService(cacheFilePath);
 *     SatManager.getInstance().destroySatService();
 */
public class SatManager {
    private final static Logger logger = LoggerFactory.getLogger(SatManager.class);
    
    /**
     * Created lazily by getInstance(); every caller shares this one instance.
     */
    private static SatManager satManager;
    /**
     * licensePath and macAddress are read only in the constructor, so setting them after the first
     * getInstance() does not change the native init.
     */
    private static String licensePath;
    private static String macAddress;
    private static boolean useISat;
    private static boolean usePublicStreaming;
    private static boolean loadRecordings;
    /**
     * Read when the INIT task runs, not when initSatService is called, so a value set before that
     * task executes still takes effect.
     */
    private static String caFilePath;
    /**
     * When non-null, this replaces the OEM ID that the native library reports. It is read only in
     * the constructor.
     */
    private static String globalOemId;
    /**
     * Written on the executor thread by P2P_START and P2P_STOP, and read on caller threads before
     * tasks are queued. A check made before P2P_START has run sees false.
     */
    private boolean p2pServiceRunning;
    
    private String oemId;
    private String satServerAddress;
    private int satServerPort;
    private String satServerPrefixPath;
    private String username;
    private String password;
    private Executor executor;
    /**
     * An unbounded FIFO queue created by start(). Any method that queues a task needs start() to
     * have run first, because until then this field is null.
     */
    private BlockingQueue<Task> tasks;
    /**
     * Holds the regular devices. mergeSatDevices replaces the whole map rather than editing it, so
     * callers holding the old map or its key set do not see later loads.
     */
    private Map<String, SatDevice> uidToSatDevice = new HashMap<String, SatDevice>();
    /**
     * Holds the gateway devices. LOAD replaces this map only when gateway extraction returns a
     * non-null map.
     */
    private Map<String, SatDevice> uidToGatewaySatDevice = new HashMap<String, SatDevice>();

    /**
     * Passed to the native startP2pService. Each callback looks up the UID in the regular map
     * first and then in the gateway map, and ignores UIDs found in neither.
     */
    private SatManagerJni.OnP2pServiceMonitorHandler p2pServiceMonitorHandler = new SatManagerJni.OnP2pServiceMonitorHandler() {
        @Override
        public void onTunnelSessionStateChange(String deviceId, int targetPort, String address, int libevPort) {
            String log = String.format(Locale.getDefault(), "%s %d to %s:%d", deviceId, targetPort, address, libevPort);   
            logger.debug("onTunnelSessionStateChange() {}", log);
            SatDevice device = uidToSatDevice.get(deviceId);
            if ( device == null ) {
                device = uidToGatewaySatDevice.get(deviceId);
                if ( device == null ) return;
            }
            // Records that the device's service port is now reachable at the given local address
            // and libev port.
            device.updateConnectionInfo(targetPort, address, libevPort);
        }
        
        @Override
        public void onTunnelLinkStateChange(String deviceId, int oldState, int newState,
                String negotiationType, String localIp, String remoteIp) {
            String log = String.format(Locale.getDefault(), "%s tunnel link state changed from %d to %d, negociation_type: %s, laddr: %s, raddr: %s", deviceId, oldState, newState, negotiationType, localIp, remoteIp);
            logger.debug("OnTunnelLinkStateChange() {}", log);
            SatDevice device = uidToSatDevice.get(deviceId);
            if ( device == null ) {
                device = uidToGatewaySatDevice.get(deviceId);
                if ( device == null ) return;
            }

            // Only two transitions act here. Entering Connected stores the negotiation type, and
            // Connected to Disconnected clears it and the connection info. For example, going from
            // Negotiating (1) to Disconnected (0) changes nothing.
            if (newState == TunnelLinkState.TunnelLinkState_Connected.getValue()) {
                device.updateNegotiationType(negotiationType);
            }

            if (oldState == TunnelLinkState.TunnelLinkState_Connected.getValue() && newState == TunnelLinkState.TunnelLinkState_Disconnected.getValue()) {
                device.updateNegotiationType(null);
                device.resetConnectionInfo();
            }
        }

        @Override
        public void onSignalStateChange(int oldState, int newState) {
            logger.debug("onSignalStateChange() Signal state changed from {} to {}", oldState, newState);
            if (oldState == P2PSignalClientEntryState.P2PSignalClientEntryState_Disconnected.getValue() &&
                    newState == P2PSignalClientEntryState.P2PSignalClientEntryState_Valid.getValue()) {
            }
            else if (oldState == P2PSignalClientEntryState.P2PSignalClientEntryState_Valid.getValue() &&
                newState == P2PSignalClientEntryState.P2PSignalClientEntryState_Disconnected.getValue()) {
            }
        }
    };

    /**
     * Field initializers run before the constructor body, so this reference is set by the time
     * init() is called there.
     */
    private SatManagerJni satManagerJni = SatManagerJni.getInstance();

    /**
     * The handler receives raw ints and compares them with these values through getValue().
     */
    public enum P2PSignalClientEntryState {
        P2PSignalClientEntryState_Disconnected(0),
        P2PSignalClientEntryState_Connected(1),
        P2PSignalClientEntryState_Authenticated(2),
        P2PSignalClientEntryState_Valid(3);

        private final int value;

        P2PSignalClientEntryState(final int value) {
            this.value = value;
        }

        public int getValue() { return value; }
    }

    /**
     * onTunnelLinkStateChange compares the raw oldState and newState ints with these values.
     */
    public enum TunnelLinkState {
        TunnelLinkState_Disconnected(0),
        TunnelLinkState_Negotiating(1),
        TunnelLinkState_Connected(2);

        private final int value;

        TunnelLinkState(final int value) {
            this.value = value;
        }

        public int getValue() { return value; }
    }

    /**
     *
     * @param logPath the path of the sat library operation log.
     */
    public static void setLogPath(String logPath) {
        // Static, so the log path can be set before getInstance() triggers native init.
        SatManagerJni.setDebug(logPath);
    }

    /**
     *
     * @param path certificate path which used to validate SSL connection.
     */
    public static void setCaFilePath(String path) {
        caFilePath = path;
    }

    /**
     *
     * @param licensePath SAT SDK license file path
     */
    public static void setLicensePath(String licensePath) {
        SatManager.licensePath = licensePath;
    }

    /**
     *
     * @param macAddress mac address of the mobile device
     */
    public static void setMacAddress(String macAddress) {
        SatManager.macAddress = macAddress;
    }

    /**
     *
     * @param usePublicStreaming streaming video of iSAT not go thru SAT
     * @param loadRecordings update recordings or not
     */
    public static void useISat(boolean usePublicStreaming, boolean loadRecordings) {
        logger.info("Use iSAT library, public stream: {}, recordings: {}", usePublicStreaming, loadRecordings);
        // Nothing resets this flag, so once it is set it stays true for the process.
        useISat = true;
        SatManager.usePublicStreaming = usePublicStreaming;
        SatManager.loadRecordings = loadRecordings;
    }

    /**
     *
     * @param oemId SAT oem Id
     */
    public static void setOemId(String oemId) {
        globalOemId = oemId;
    }

    /**
     *
     * @return singleton instance
     */
    public static SatManager getInstance() {
        // Holding the class lock around the check-and-create means concurrent first calls build
        // one instance, and native init runs once.
        synchronized(SatManager.class) {
            if ( satManager == null) {
                satManager = new SatManager();
            }
        }
        return satManager;
    }
    
    private SatManager() {
        // Any setter not called before this point passes null.
        satManagerJni.init(licensePath, macAddress);
        
        // The server string is split on ':' and used only when it has exactly three parts. For
        // example, "host:8080:path" gives address "host", port 8080 and prefix "path". Any other
        // count, such as a prefix that itself contains ':', leaves the defaults of null and 0. A
        // port that is not a number makes Integer.valueOf throw out of getInstance().
        String[] serverParts = satManagerJni.getSatServer().split(":");
        if ( serverParts.length == 3) {
            satServerAddress = serverParts[0];
            satServerPort = Integer.valueOf(serverParts[1]);
            satServerPrefixPath = serverParts[2];
        }

        if (globalOemId != null) {
            oemId = globalOemId;
        }else {
            oemId = satManagerJni.getOemId();
        }
    }


    /**
     *
     * @return true if iSAT wrapper should be uses.
     */
    public boolean isUseISat() { return useISat; }

    /**
     *
     * @return true if iSAT wrapper not stream thru SAT server.
     */
    public boolean isUsePublicStreaming() { return usePublicStreaming; }

    public boolean isLoadRecordings() { return loadRecordings; }

    /**
     *
     * Start SatManager inner thread to manage SAT devices. (SatManager.shutdown stop the thread)
     */
    public void start() {
        // Calling this again while the executor exists does nothing. After shutdown() a fresh
        // queue is made, so tasks left in the old queue are never run.
        if ( executor == null) {
            tasks = new LinkedBlockingQueue<Task>();
            executor = new Executor();
            executor.start();
        }
    }
    
    /**
     *
     * Stop SatManager inner thread created by start().
     */
    public void shutdown() {
        // The worker finishes its current task and exits. Tasks still queued are not run.
        if ( executor != null ) {
            executor.terminate();
            executor = null;
        }
    }



    /**
     * put() does not block on an unbounded queue, so the catch is reached only if the thread is
     * interrupted first.
     */
    private void addTask(Task task) {
        try {
            tasks.put(task);
        } catch (InterruptedException e) {
        }
    }
    
    /**
     * The flag is set before the task is queued, so execute() knows to notify. The caller stays
     * blocked until the executor has run the task.
     */
    private void addTaskSync(Task task) {
        task.setWaitForComplete(true);
        synchronized (task) {
            // queued under the task's lock, so the executor cannot notify before the wait starts
            addTask(task);
            try {
                logger.debug("Wait {}", task);
                // Woken by the notify in Task.execute's finally block.
                task.wait();
            } catch (InterruptedException e) {
            }
        }
    }


    /**
     *
     * Log into SAT Server without start P2P service.
     *
     * @param username the SAT account name
     * @param password the SAT account password
     */
    public void initSatService(String username, String password) {
        // The credentials are stored only after the native call returns. If that call throws, they
        // stay as they were and the executor logs the failure.
        Task initTask = new Task("INIT") {
            @Override
            protected void executeImpl() {
                satManagerJni.initSatService(username, password, caFilePath, usePublicStreaming);
                SatManager.this.username = username;
                SatManager.this.password = password;
            }
        };
        addTask(initTask);
    }



    /**
     *
     * Log out from SAT server.
     */
    public void destroySatService() {
        // Clears the stored credentials and both device maps along with the native logout, so
        // getSatDevice returns null for every UID afterwards.
        Task destroyTask = new Task("DESTROY") {
            @Override
            protected void executeImpl() {
                username = null;
                password = null;
                satManagerJni.destroySatService();
                uidToSatDevice.clear();
                uidToGatewaySatDevice.clear();
            }
        };
        addTask(destroyTask);
    }



    /**
     *
     * @return the address of the connected SAT server.
     */
    public String getSatServerAddress() {
        return satServerAddress;
    }



    /**
     *
     * @return the port number of the connected SAT server.
     */
    public int getSatServerPort() {
        return satServerPort;
    }



    /**
     *
     * @return the path information of the connected SAT server.
     */
    public String getSatServerPrefixPath() {
        return satServerPrefixPath;
    }



    /**
     *
     * @return the OEM ID.
     */
    public String getOemId() {
        return oemId;
    }



    /**
     *
     * @return the SAT account name
     */
    public String getUsername() {
        return username;
    }



    /**
     *
     * @return the SAT account password
     */
    public String getPassword() {
        return password;
    }



    /**
     *
     * Get SatDevice by UID.
     *
     * @param deviceId
     * @return SatDevice of the device ID. Return null if not found.
     */
    public SatDevice getSatDevice(String deviceId) {
        // A UID present in both maps resolves to the regular device.
        return uidToSatDevice.get(deviceId) != null ? uidToSatDevice.get(deviceId) : uidToGatewaySatDevice.get(deviceId);
    }



    /**
     *
     * @return the collection of all SAT device ID.
     */
    public Collection<String> getAllUids() {
        // Returns the live key set of the current map, which goes stale once the next merge
        // replaces the map.
        return uidToSatDevice.keySet();
    }

    public Collection<String> getAllGatewayUids() {
        return uidToGatewaySatDevice.keySet();
    }



    /**
     * Update SAT device list.
     *
     *
     * @param serviceTypes the filter of the device list. Ex.: "WBSS|WBGW"
     * @param shared get shared device list
     * @return 0 if success. Return error code if failed.
     */
    public int loadDevices(final String serviceTypes, final boolean shared) {
        // Runs on the executor thread. It fetches the owned list, optionally adds the shared list,
        // merges the result into the current map and writes a result that the blocked caller
        // reads.
        Task loadDevicesTask = new Task("LOAD") {
            @Override
            protected void executeImpl() {
                String responseJsonStr = null;
                int errorCode = 0;
                FutureResult futureResult = getFutureResult();
                JSONArray myDeviceEntryList;
                // The native call returns JSON with "status", "error_code", "error_msg" and
                // "devices".
                responseJsonStr = satManagerJni.getDeviceEntryList(serviceTypes);
                Map<String, SatDevice> newUidToSatDevice = new HashMap<String, SatDevice>();
                try {
                    JSONObject response = new JSONObject(responseJsonStr);
                    // If "status" is missing or not a string, getString throws JSONException, and
                    // the catch below sets the error code to -1.
                    if ( ! response.getString("status").equals("success")) {
                        logger.error("Error to get device entry list. ({})", response.getString("error_msg"));
                        errorCode = response.getInt("error_code");
                    }
                    else {
                        myDeviceEntryList = response.getJSONArray("devices");
                        Map<String, SatDevice> myUidToSatDevice = SatDevice.extractSatDevices(myDeviceEntryList, false);
                        // The gateway map is swapped for the newly extracted objects. Its devices
                        // are connected here only when the P2P service is already running, because
                        // P2P_START connects gateways only once.
                        if(SatDevice.extractSatDevicesGateway(myDeviceEntryList, false) != null){
                            uidToGatewaySatDevice = SatDevice.extractSatDevicesGateway(myDeviceEntryList, false);
                            // the new gateway objects are connected as newly seen cameras are
                            if (p2pServiceRunning) {
                                for (SatDevice gateway : uidToGatewaySatDevice.values()) {
                                    gateway.connect();
                                }
                            }
                        }
                        newUidToSatDevice.putAll(myUidToSatDevice);
                    }
                } catch (JSONException e) {
                    logger.error("Error to parse device entry list.");
                    errorCode = -1;
                }
                if( errorCode == 0 ) {
                    // Shared entries are added after owned ones, so a shared device with the same
                    // UID overwrites the owned entry.
                    if( shared ) {
                        SatWebClient satWebClient = SatWebClient.getInstance();
                        JSONArray sharedDeviceEntryList = satWebClient.getSharedDeviceList(usePublicStreaming);
                        if(sharedDeviceEntryList != null) {
                            Map<String, SatDevice> sharedUidToSatDevice = SatDevice.extractSatDevices(sharedDeviceEntryList, true);
                            newUidToSatDevice.putAll(sharedUidToSatDevice);
                        }
                    }
                    // Merging runs only on success, so a failed load keeps the previous device
                    // map.
                    mergeSatDevices(newUidToSatDevice);
                }
                // These fields live on the object the caller made. Setting them before
                // Task.execute notifies means the caller reads them once its wait returns.
                futureResult.errorCode = errorCode;
                futureResult.data = responseJsonStr;
            }
        };
        Task.FutureResult futureResult = new Task.FutureResult();
        // -1 stays when the task fails before it sets its result
        futureResult.errorCode = -1;
        loadDevicesTask.setFutureResult(futureResult);
        // Blocks until LOAD has run. The map logged below is therefore the merged one.
        addTaskSync(loadDevicesTask);
        
        StringBuilder sb = new StringBuilder("SAT Devices:");
        for (Entry<String, SatDevice> entry : uidToSatDevice.entrySet()) {
            SatDevice sd = entry.getValue();
            sb.append("\n" + sd);
        }
        logger.debug(sb.toString());
        return futureResult.errorCode;
    }
    
    /**
     * Reconciles the current map with a fresh one. A device equal to its old entry keeps the old
     * object and its connection state, a changed device is replaced by the new object, a missing
     * device is disconnected, and a new UID is connected. Example: old {A, B} and new {B', C} with
     * B' equal to B gives {B, C}, disconnects A and connects C. The argument map is emptied of
     * shared keys as it is read.
     */
    private void mergeSatDevices(Map<String, SatDevice> newUidToSatDevice) {
        Map<String, SatDevice> tempUidToSatDevice = new HashMap<String, SatDevice>();
        SatDevice originalDevice;
        SatDevice newDevice;
        if ( uidToSatDevice != null) {
            for (Entry<String, SatDevice> entry : uidToSatDevice.entrySet()) {
                String key = entry.getKey();
                originalDevice = entry.getValue();
                newDevice = newUidToSatDevice.get(key);
                if ( newDevice == null ) {
                    logger.debug("Device is gone. {}", originalDevice.uid);
                    originalDevice.disconnect();
                }
                else {
                    // SatDevice.equals alone decides whether the old object, and its connection
                    // state, is kept.
                    if (originalDevice.equals(newDevice)) {
                        logger.debug("Device has no changed. {} {}", originalDevice.uid, originalDevice.status);
                        tempUidToSatDevice.put(key, originalDevice);
                    }
                    else {
                        logger.debug("Device is changed. {} {}", newDevice.uid, newDevice.status);
                        tempUidToSatDevice.put(key, newDevice);
                    }
                    newUidToSatDevice.remove(key);
                }
            }
        }
        for (Entry<String, SatDevice> entry : newUidToSatDevice.entrySet()) {
            String key = entry.getKey();
            newDevice = entry.getValue();
            logger.debug("Device is new coming. {} {}", key, newDevice.status);
            tempUidToSatDevice.put(key, newDevice);
            // connect() is called here whether or not the P2P service is running.
            newDevice.connect(); // auto connect new devices
        }
        // The new map is built fully before being published, so readers never see a half-merged
        // map.
        uidToSatDevice = Collections.synchronizedMap(tempUidToSatDevice);
    }

    /**
     * Create SAT P2P service.
     * 
     * @param configCacheFilePath SAT library cache the configurations from server in this file.
     */
    public void startP2pService(final String configCacheFilePath) {
        if(!p2pServiceRunning) {
            Task startP2pTask = new Task("P2P_START") {
                @Override
                protected void executeImpl() {
                    // Gateways are connected before regular devices once the native service is up.
                    satManagerJni.startP2pService(p2pServiceMonitorHandler, configCacheFilePath);
                    p2pServiceRunning = true;
                    for (Entry<String, SatDevice> entry : uidToGatewaySatDevice.entrySet()) {
                        SatDevice device = entry.getValue();
                        device.connect();
                    }
                    for (Entry<String, SatDevice> entry : uidToSatDevice.entrySet()) {
                        SatDevice device = entry.getValue();
                        device.connect();
                    }
                }
            };
            addTask(startP2pTask);
        }
    }

    /**
     *
     * Destroy SAT P2P service.
     */
    public void stopP2pService() {
        Task stopP2pTask = new Task("P2P_STOP") {
            @Override
            protected void executeImpl() {
                // The flag is cleared before the native stop, so later connectDevice and
                // disconnectDevice calls are ignored.
                p2pServiceRunning = false;
                satManagerJni.stopP2pService();
            }
        };
        addTask(stopP2pTask);
    }



    /**
     *
     * Build P2P link/sessions between local and the device specified by its ID. (all services at the same time)
     *
     * @param uid the SAT device ID
     */
    public void connectDevice(final String uid) {
        // When the P2P service is not running, the call is dropped rather than queued.
        if(this.p2pServiceRunning) {
            Task connectDeviceTask = new Task("P2P_CONNECT") {
                @Override
                protected void executeImpl() {
                    SatDevice satDevice = getSatDevice(uid);
                    if (satDevice != null) {
                        List<SatService> satServices = satDevice.getSatServices();
                        // Services that share an ip:port get one session. For example, two
                        // services both on port 554 of the same ip cause a single addTunnelSession
                        // call. The link is added before any session.
                        Set<String> addedIpPorts = new HashSet<String>();
                        satManagerJni.addTunnelLink(uid);
                        for (SatService ss : satServices) {
                            // Locale.US keeps the key format the same on every device locale.
                            String ipPort = String.format(Locale.US, "%s:%d", ss.ip, ss.port);
                            if (addedIpPorts.add(ipPort)) {
                                satManagerJni.addTunnelSession(uid, ss.port, ss.ip);
                            }
                        }
                    }
                }
            };
            addTask(connectDeviceTask);
        }
    }

    /**
     *
     * Destroy P2P link/sessions between local and the device specified by its ID. (all services at the same time)
     *
     * @param uid the SAT device ID
     */
    public void disconnectDevice(final String uid) {
        if(this.p2pServiceRunning) {
            Task disconnectDeviceTask = new Task("P2P_DISCONNECT") {
                @Override
                protected void executeImpl() {
                    // Only the link is removed; no removeTunnelSession calls are made.
                    satManagerJni.removeTunnelLink(uid);
                }
            };
            addTask(disconnectDeviceTask);
        }
    }

    /**
     * A named unit of work for the executor. An optional FutureResult carries a result back to a
     * caller waiting in addTaskSync.
     */
    private static abstract class Task {
        /**
         * The executor thread writes these fields and the waiting caller reads them after wait()
         * returns.
         */
        public static class FutureResult {
            public int errorCode;
            public Object data;
        }
        
        /**
         * Only addTaskSync sets this to true. Asynchronous tasks never lock or notify.
         */
        private boolean waitForComplete;
        private String name;
        private FutureResult futureResult;
        
        public Task(String name) {
            this.name = name;
            this.waitForComplete = false;
        }
        
        public FutureResult getFutureResult() {
            return futureResult;
        }
        
        public void setFutureResult(FutureResult futureResult) {
            this.futureResult = futureResult;
        }

        public void setWaitForComplete(boolean waitForComplete) {
            this.waitForComplete = waitForComplete;
        }
        
        /**
         * Notify happens after executeImpl returns or throws, so a synchronous waiter is always
         * woken.
         */
        public void execute() {
            try {
                executeImpl();
            } finally {
                if ( waitForComplete ) {
                    synchronized (this) {
                        logger.debug("Notify {}", this);
                        this.notify();
                    }
                }
            }
        }
        
        @Override
        public String toString() {
            return this.name;
        }
        
        protected abstract void executeImpl();
    }
    
    /**
     * The single consumer of the task queue, so tasks never run at the same time.
     */
    private class Executor extends Thread {
        private boolean isTerminate = false;
        
        public Executor() {}
        
        @Override
        public void run() {
            logger.info("Start SAT Executor.");
            // The flag is checked after every task or interrupt. An interrupt without terminate()
            // just loops back to take().
            while( ! isTerminate ) {
                try {
                    Task task = tasks.take();
                    logger.debug("Execute {}", task);
                    task.execute();
                } catch (InterruptedException e) {
                } catch (RuntimeException e) {
                    // a failed task must not end the executor, or every later task waits forever
                    logger.error("Task failed.", e);
                }
            }
            logger.info("Shutdown SAT Executor.");
        }
        
        /**
         * The interrupt wakes a blocked take(), so the loop sees the flag without waiting for
         * another task.
         */
        public void terminate() {
            isTerminate = true;
            interrupt();
        }
    }
}
