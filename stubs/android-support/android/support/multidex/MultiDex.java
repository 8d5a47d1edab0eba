// Stands in for android.support.multidex.MultiDex: here every class is on the one class path,
// so there is no secondary dex to install.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    public static void install(Context context) {
    }
}
