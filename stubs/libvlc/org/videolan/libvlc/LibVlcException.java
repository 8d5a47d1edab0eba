// Stand-in for org.videolan.libvlc.LibVlcException (libVLC for Android).
package org.videolan.libvlc;

public class LibVlcException extends Exception {
}
