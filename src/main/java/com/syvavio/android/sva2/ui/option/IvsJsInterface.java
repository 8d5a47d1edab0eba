/*
 * Exposed to the IVS page's script, with each method forwarding to the IvsActivity passed to the
 * constructor. Only cameraCommand moves to a new thread. The other methods run on whichever thread
 * the WebView uses for bridge calls.
 */
package com.syvavio.android.sva2.ui.option;

import android.webkit.JavascriptInterface;

public class IvsJsInterface {
    
    IvsActivity ivsActivity;
    
    public IvsJsInterface(IvsActivity ivsActivity) {
        this.ivsActivity = ivsActivity;
    }
    

    /**
     * Runs on the calling bridge thread. The result arrives later through getInputStreamCallback.
     */
    @JavascriptInterface
    public void cameraCapture(String commandId) {
        ivsActivity.cameraCapture(commandId);
    }

    @JavascriptInterface
    public void cameraCommand(final String commandId, final String command) {
       // The command runs on its own new thread, so the script call returns at once. The answer
       // comes later through resolveRequest or rejectRequest.
       new Thread(new Runnable() {
        
        @Override
        public void run() {
            ivsActivity.cameraCommand(commandId, command);
            
        }
    }).start();
        
    }
    @JavascriptInterface
    public void showLoading(boolean isShow) {
        
        ivsActivity.showLoading(isShow);
    }

    @JavascriptInterface
    public void toast(String toastMessage) {
        ivsActivity.showToast(toastMessage);
    }
    
    @JavascriptInterface
    public void close() {
        ivsActivity.close();
    }
    
    @JavascriptInterface
    public void getInfo(String commandId) {
        ivsActivity.getInfo(commandId);
    }
      
    

    
}
