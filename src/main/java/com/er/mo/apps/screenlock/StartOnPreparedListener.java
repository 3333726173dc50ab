/*
 * Starts a MediaPlayer as soon as it reports being prepared.
 */
package com.er.mo.apps.screenlock;

import android.media.MediaPlayer;

final class StartOnPreparedListener implements MediaPlayer.OnPreparedListener {
    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }
}
