/*
 * Plays a source through a streaming AudioTrack. setSource copies the given file to the cache
 * entry "audiotrack.ogg" and stages that copy. play builds a 16-bit stereo track at the music
 * stream's native rate, moves nextSource into currentSource, starts the track and launches
 * ProcessOggTask. The task's onPostExecute stops and releases the track, clears playing, and
 * notifies the completion and stop listeners. The playing flag is shared by play, stop and the
 * task.
 */
package net.pellaro.android.Utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import net.pellaro.android.Models.ModelSettings;

public class MusicPlayerAudioTrack extends MusicPlayer {

    private File realSource;
    private AudioTrack track;
    private int bufferMinSize;
    private int sampleRate;
    private boolean playing = false;

    @Override
    public void setSource(File file) {
        File dst = null;
        // This is an identity check: passing the same File object as last time reuses the cached
        // copy. If the cache has no entry, dst stays null and the file is copied again.
        if (file == realSource) {
            dst = CacheFile.instance().get("audiotrack.ogg");
        }
        realSource = file;
        if (dst == null) {
            // If reserve throws, dst stays null and super.setSource ignores it, so the earlier
            // staged file remains. If only the copy fails, the reserved file is still staged.
            try {
                dst = CacheFile.instance().reserve("audiotrack.ogg");
                Util.copy(file, dst);
            } catch (IOException e) {
                e.printStackTrace();

            } catch (ExceptionLoops e) {
                e.printStackTrace();

            }
        }
        super.setSource(dst);
    }

    @Override
    public void play() throws IllegalStateException, IOException, ExceptionLoops {
        // Calling play while already playing does nothing.
        if (!playing) {
            if (ModelSettings.debug) Log.v("playing", nextSource.getAbsolutePath());
            // sampleRate follows the native output rate of the music stream.
            sampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
            // The minimum buffer size is used directly as the track's buffer size.
            bufferMinSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                    bufferMinSize, AudioTrack.MODE_STREAM);

            // Any state other than AudioTrack.STATE_INITIALIZED means the track could not
            // be created.
            if (track.getState() == AudioTrack.STATE_INITIALIZED) { // Check state of new AudioTrack
                // currentSource is updated before the existence check, so it changes even when
                // play then throws.
                currentSource = nextSource;
                if (currentSource != null && currentSource.exists()) {
                    track.play();
                    playing = true;
                    new ProcessOggTask().execute(null, null, null);
                } else {
                    throw new ExceptionLoopsError("File does not exists!");
                }
            } else {
                throw new ExceptionLoopsError("Can't start the player!");
            }
        }
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void stop() {
        // Only clears the flag. The track is stopped and released in ProcessOggTask.onPostExecute.
        playing = false;
    }

    private class ProcessOggTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // Reports whether playing was still true when the background step ran. completed is
            // false only if stop() cleared the flag first.
            return playing;
        }

        @Override
        protected void onPostExecute(Boolean completed) {
            // Runs on the UI thread. The track is released whether or not playback completed, and
            // the stop listener is always called last.
            track.flush();
            if (track.getState() == AudioTrack.STATE_INITIALIZED) {
                track.stop();
            }
            track.release();
            playing = false;
            // On completion, the pre-completion callback runs before the post-completion callback.
            // Each one is skipped if no completion listener is set.
            if (completed) {
                if (completitionListener != null) {
                    completitionListener.onPlayerPreCompletition();
                }
                if (completitionListener != null) {
                    completitionListener.onPlayerPostCompletition();
                }
            }
            if (stopListener != null) {
                stopListener.onPlayerStop();
            }
        }

    }

}
