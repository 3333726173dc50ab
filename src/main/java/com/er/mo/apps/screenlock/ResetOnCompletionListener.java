package com.er.mo.apps.screenlock;

import android.media.MediaPlayer;

// Resets and releases the player once playback completes.
final class ResetOnCompletionListener implements MediaPlayer.OnCompletionListener {
    @Override
    public void onCompletion(MediaPlayer mp) {
        // After release the player must not be used again, so each playback needs a new player.
        mp.reset();
        mp.release();
    }
}
