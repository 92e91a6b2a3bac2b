/*
 * Base class for audio players. Subclasses supply play, stop and isPlaying. setSource only stages
 * a file in nextSource, and it is up to a subclass to move it into currentSource when playback
 * starts. The listener fields and listenerShift are set here for subclasses to read and call.
 */
package net.pellaro.android.Utils;

import java.io.File;
import java.io.IOException;

public abstract class MusicPlayer {

    public interface OnPlayerProgressListener {
	public int getProgressPoints();

	public void onPlayerProgressChange(float progress);
    }

    public interface OnPlayerStopListener {
	public void onPlayerStop();
    }

    public interface OnPlayerCompletitionListener {
	public void onPlayerPreCompletition();

	public void onPlayerPostCompletition();
    }

    protected OnPlayerProgressListener progressListener;
    protected OnPlayerStopListener stopListener;

    protected int duration;
    protected File currentSource;
    protected File nextSource = null;
    protected boolean loop = false;
    /**
     * Set from an int shift by setOnPlayerProgressListener and reset to 0 by
     * setOnPlayerStopListener.
     */
    protected long listenerShift = 0;

    protected OnPlayerCompletitionListener completitionListener;

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public abstract void play() throws IllegalStateException, IOException, ExceptionLoops;

    public abstract boolean isPlaying();

    public int getDuration() {
        return this.duration;
    }

    public void setDuration(final int ms) {
        this.duration = ms;
    }

    /**
     * Only populates nextSource, not currentSource
     *
     * @param file
     */
    public void setSource(final File file) {
        // A null file is ignored, so whatever was staged before stays in nextSource.
        if (file != null) {
            nextSource = file;
        }
    }

    /**
     * Re-stages the file that last played so the next play() starts it again. Because setSource is
     * overridable, a subclass's version runs here. This does nothing if nothing has played yet.
     */
    public void reloadSource() {
        if (currentSource != null) {
            setSource(currentSource);
        }
    }

    /**
     * @param completitionListener the completitionListener to set
     */
    public void setOnPlayerCompletitionListener(final OnPlayerCompletitionListener completitionListener) {
        this.completitionListener = completitionListener;
    }

    public void setOnPlayerStopListener(final OnPlayerStopListener stopListener) {
        this.stopListener = stopListener;
        // Setting a stop listener also clears any shift given earlier with a progress listener.
        this.listenerShift = 0;
    }

    public void setOnPlayerProgressListener(final OnPlayerProgressListener progressListener, final int shift) {
        this.progressListener = progressListener;
        this.listenerShift = shift;
    }

    /**
     * This form leaves listenerShift at its current value.
     */
    public void setOnPlayerProgressListener(final OnPlayerProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public abstract void stop();

    public boolean isNextLoopDifferent() {
        return false;
    }

}
