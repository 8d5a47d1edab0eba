/*
 * Lets a player report whether it is stopped, starting, or playing.
 */
package com.syvavio.android.media;

public interface StatefulPlayer {

    public static enum PlayerState {
        PlayerStateStop, 
        PlayerStatePlay, 
        PlayerStatePlaying
    }
        
    PlayerState getPlayerState();

}
