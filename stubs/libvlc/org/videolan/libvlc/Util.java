// Stand-in for org.videolan.libvlc.Util (libVLC for Android): time formatting.
package org.videolan.libvlc;

import java.util.Locale;

public class Util {
    /** "m:ss", or "h:mm:ss" from one hour on; negative times get a leading "-". */
    public static String millisToString(long millis) {
        long s = Math.abs(millis) / 1000;
        String text = s >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
        return millis < 0 ? "-" + text : text;
    }
}
