// Stands in for android.support.v4.app.FragmentActivity: a platform Activity whose fragment
// manager is handed out as the support one.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    /**
     * Returns a new wrapper on every call, whereas the library hands back the same manager each
     * time.
     */
    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
