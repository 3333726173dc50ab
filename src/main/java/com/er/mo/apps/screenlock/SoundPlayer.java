/*
 * Plays a sound URI on the notification stream, creating a new MediaPlayer for each call and
 * preparing it asynchronously so the caller does not wait. Listeners for the prepared and
 * completed states are attached before prepareAsync. Any failure during setup shows a toast
 * instead of throwing.
 */
package com.er.mo.apps.screenlock;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.Toast;

public class SoundPlayer {

    public static void play(Context context, String uri) {
        try {
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(context, Uri.parse(uri));
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            mediaPlayer.setOnCompletionListener(new ResetOnCompletionListener());
            mediaPlayer.setOnPreparedListener(new StartOnPreparedListener());
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.not_able_to_play_sound), Toast.LENGTH_LONG).show();
        }
    }
}
