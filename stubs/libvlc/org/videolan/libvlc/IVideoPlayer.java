// Stand-in for org.videolan.libvlc.IVideoPlayer (libVLC for Android): told the frame size when video output starts.
package org.videolan.libvlc;

public interface IVideoPlayer {
    void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den);
}
