package net.pellaro.android;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part for the gapless song player (robolectric.properties names this shadow, for every
 * test and the start): Robolectric's MediaPlayer ignores setNextMediaPlayer, while on a device the
 * platform starts the next player when the current one completes. This shadow does just that,
 * before the completion listener runs.
 */
@Implements(MediaPlayer.class)
public class ChainedMediaPlayer extends ShadowMediaPlayer {
	private MediaPlayer next;

	@Implementation
	protected void setNextMediaPlayer(MediaPlayer next) {
		// Only the latest next player is kept; null ends the chain.
		this.next = next;
	}

	@Override
	public void invokeCompletionListener() {
		// Before the listener, as on a device, so the listener finds the next player already
		// started.
		if (next != null)
			next.start();
		super.invokeCompletionListener();
	}
}
