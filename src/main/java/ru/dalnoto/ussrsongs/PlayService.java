/*
 * Wraps a single MediaPlayer for a bound client: the client reaches the service through
 * LocalBinder, then loads a source, plays, pauses and seeks, with times converted between seconds
 * and the player's milliseconds.
 */
package ru.dalnoto.ussrsongs;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;

// One MediaPlayer for the page; times in seconds, as the page's audio element has them.
public class PlayService extends Service {

	private final MediaPlayer mPlayer = new MediaPlayer();

	public class LocalBinder extends Binder {
		public PlayService getService() {
			return PlayService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	public void setSrc(String audio_url) {
		try {
			// Reset lets a new source load on a player that already had one, and prepare blocks
			// until the source is ready.
			mPlayer.reset();
			mPlayer.setDataSource(audio_url);
			mPlayer.prepare();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void play() {
		mPlayer.start();
	}

	public void pause() {
		mPlayer.pause();
	}

	public boolean paused() {
		return !mPlayer.isPlaying();
	}

	public void setCurrentTime(int time) {
		mPlayer.seekTo(time * 1000);
	}

	public int currentTime() {
		// Integer division truncates, so 2999 ms reads as 2.
		return mPlayer.getCurrentPosition() / 1000;
	}

	public int length() {
		return mPlayer.getDuration() / 1000;
	}
}
