/*
 * Plays timed segments of one audio source. Each play call seeks to offset plus the start
 * position, and the seek-complete callback starts playback and schedules a handler runnable that
 * pauses it after the requested duration. A player passed in is set up at once, while one built
 * from a file prepares asynchronously, so initialize and the loaded flag wait for preparation.
 * release cancels any pending pause and frees the player.
 */
package net.pellaro.android.Utils;

import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import net.pellaro.android.Models.ModelSettings;

public class SoundPlayer implements MediaPlayer.OnSeekCompleteListener {
    private int offset = 0;
    private MediaPlayer mp;
    private Handler progressHandler;
    private Runnable mTimerRunnable;
    private boolean loaded = false;
    private int duration;

    public SoundPlayer(MediaPlayer mediaPlayer, int offset)
            throws IllegalArgumentException, IllegalStateException, IOException {
        this.offset = offset;

        mp = mediaPlayer;

        initialize();
    }

    /**
     * Until onPrepared runs, progressHandler stays null and loaded() returns false.
     */
    public SoundPlayer(File src, int off) throws IllegalArgumentException,
            IllegalStateException, IOException {
        offset = off;

        mp = new MediaPlayer();
        mp.setDataSource(src.getAbsolutePath());

        mp.prepareAsync();

        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                try {
                    initialize();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected void initialize() throws IllegalStateException, IOException {
        if (mp != null) {
            mp.setVolume(0.35F, 0.35F);

            mp.setOnSeekCompleteListener(this);
            progressHandler = new Handler();
            mTimerRunnable = new Runnable() {
                public void run() {
                    try {
                        if (mp != null) {
                            mp.pause();
                        }
                    } catch (Exception e) {
                        Log.w("SoundPlayer", "Error stoping");
                    }
                }
            };

            loaded = true;
            if (ModelSettings.debug)
                Log.v("sound_player", "Duration: " + mp.getDuration());
        }
    }

    /**
     * Any pending pause from an earlier segment is cancelled first so it cannot cut the new one
     * short; e.g. offset 1000, from 500, duration1 2000 seeks to 1500 ms, then pauses 2000 ms
     * after playback starts.
     */
    public void play(int from, int duration1) {
        if (progressHandler != null) {
            progressHandler.removeCallbacks(mTimerRunnable);
        }

        duration = duration1;
        try {
            mp.seekTo(offset + from);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The pause is scheduled before start, so the duration counts from seek completion; without a
     * handler, playback starts with no pause.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (progressHandler != null) {
            progressHandler.postDelayed(mTimerRunnable, duration);
        }

        mp.start();
    }

    /**
     * Errors from stopping are ignored so that a non-null player is still released.
     */
    public void release() {
        if (progressHandler != null) {
            progressHandler.removeCallbacks(mTimerRunnable);
        }

        if (mp != null) {
            try {
                if (mp.isPlaying())
                    mp.stop();
            } catch (Exception e) {
            }
            mp.release();
        }
    }

    public boolean loaded() {
        return loaded;
    }
}
