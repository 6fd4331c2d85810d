package com.telrobex.audio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.telrobex.JniApp;
import com.telrobex.app.GameActivity;

/**
 * Plays one song at a time. A new song is prepared asynchronously in loadingPlayer and becomes
 * player only once onPrepared fires.
 */
public class Song implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
	GameActivity activity = null;
	MediaPlayer player = null;
	MediaPlayer loadingPlayer = null;
	float lastVolume = 0;
	boolean loop = false;
	
	// Flag set for destroy being called while a song is loading
	boolean destroyed = false;
	
	// Constructor
	public Song(GameActivity a) {
		activity = a;
	}
	
	// Play a new song
	public void playNew(String name, float volume, boolean loop) {
		if (loadingPlayer != null)
			loadingPlayer.release();
		loadingPlayer = new MediaPlayer();
		loadingPlayer.setOnPreparedListener(this);
		loadingPlayer.setOnErrorListener(this);
		// Volume and looping are stored here because they can only be applied after the
		// asynchronous prepare completes.
		lastVolume = volume;
		this.loop = loop;
		try {
			AssetFileDescriptor fd = activity.getAssets().openFd(name);
			loadingPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			fd.close();
			loadingPlayer.prepareAsync();
		} catch (Exception e) {
			JniApp.warn("Exception in Song.playNewSong: " + e.toString());
			loadingPlayer.release();
			loadingPlayer = null;
		}
	}
	
	// Destroy this audio player
	public void destroy() {
		destroyed = true;
		if (player != null) {
			player.release();
			player = null;
		}
	}
	
	// Set the volume
	public void setVolume(float volume) {
		if (player != null)
			player.setVolume(volume, volume);
		lastVolume = volume;
	}
	
	// Check to see if this song is playing
	public boolean isPlaying() {
		// A song that is still preparing counts as playing.
		if (loadingPlayer != null)
			return true;
		if (player != null)
			return player.isPlaying();
		return false;
	}
	
	// Pause the music
	public void onPause() {
		try {
			// A player that has stopped is released rather than paused, so onResume will not
			// restart it.
			if (player != null && !player.isPlaying()) {
				player.release();
				player = null;
			}
			if (player != null) {
				player.setVolume(0, 0);
				player.pause();
			}
		} catch(Exception e) {
			JniApp.warn("Exception in Song.onPause: " + e.toString());
		}
	}
	
	// Resume music
	public void onResume() {
		try {
			if (player != null) {
				// onPause muted the player, so the stored volume is restored before starting.
				player.setVolume(lastVolume, lastVolume);
				player.start();
			}
		} catch(Exception e) {
			JniApp.warn("Exception in Song.onResume: " + e.toString());
		}
	}
	
	// Called when the media player is prepared and can be started
	@Override
	public void onPrepared(MediaPlayer player) {
		// Since onPrepared is all run asynchronously, may be possible to have a new source set
		if (destroyed && loadingPlayer != null) {
			// destroy only releases player, so a player still loading is released here.
			loadingPlayer.release();
			loadingPlayer = null;
		}
		
		// Switch players and start the new volume
		if (!destroyed && player == loadingPlayer) {
			if (this.player != null)
				this.player.release();
			this.player = player;
			loadingPlayer = null;
			this.player.setVolume(lastVolume, lastVolume);
			this.player.setLooping(loop);
			this.player.start();
		}
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		JniApp.warn("MediaPlayer.onError called. what: " + what + ", extra: " + extra);
		mp.reset();
		if (mp == loadingPlayer) {
			mp.release();
			loadingPlayer = null;
		}
		// Returning false leaves the error unhandled, which makes the platform call the completion
		// listener; none is set here.
		return false;
	}
}
