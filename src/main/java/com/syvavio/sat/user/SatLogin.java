/*
 * Logs into the SAT service with a fixed username and password. A background thread starts the SAT
 * service, loads devices and reports to the listener from that thread. A loadDevices return of 0
 * counts as success; any other value is passed to onLoginFail as the error code.
 */
package com.syvavio.sat.user;

import com.syvavio.android.sva2.app.ConfigLoader;
import com.syvavio.sat.SatManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SatLogin extends LoginMethod {

    private static final Logger logger = LoggerFactory.getLogger(SatLogin.class);

    private String username;
    private String password;

    private OnLoginResultListener onLoginResultListener;

    public SatLogin(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public void login(OnLoginResultListener listener) {
        logger.info("Log in SAT service with {}.", username);
        onLoginResultListener = listener;

        new Thread(new Runnable() {
            public void run() {
                SatManager satManager = SatManager.getInstance();
                satManager.initSatService(username, password);

                int ret;
                ConfigLoader configLoader = ConfigLoader.getInstance();
                // With the app.VHA config flag set, gateways are loaded along with cameras;
                // otherwise only cameras.
                if (configLoader.getBoolean("app.VHA")) {
                    ret = satManager.loadDevices("camera,gateway", true);
                } else {
                    ret = satManager.loadDevices("camera", true);
                }
                if (ret != 0) {
                    logger.error("SAT login fail");
                }

                if (onLoginResultListener != null) {
                    if (ret == 0) {
                        // Email is null because this login method has none to report.
                        onLoginResultListener.onLoginSuccess("sat", username, password, null);
                    } else {
                        onLoginResultListener.onLoginFail(ret, null);
                    }
                }
            }
        }).start();
    }

}
