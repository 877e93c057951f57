/*
 * Looks an action up as a raw resource of the app and plays it once.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays the app's debug sounds: the raw resource named by an action, when the app has one.
 */
public class TSMediaPlayer {
    private static TSMediaPlayer instance;

    public static synchronized TSMediaPlayer getInstance() {
        if (instance == null) {
            instance = new TSMediaPlayer();
        }
        return instance;
    }

    public void debug(Context context, String action) {
        // getIdentifier returns 0 when the app has no raw resource by that name, and then nothing
        // plays.
        int soundId = context.getResources().getIdentifier(action, "raw", context.getPackageName());
        if (soundId == 0) {
            return;
        }
        MediaPlayer player = MediaPlayer.create(context, soundId);
        if (player != null) {
            // Each player is released when its playback ends, so none is kept.
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }
}
