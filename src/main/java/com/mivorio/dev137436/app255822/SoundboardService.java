/*
 * Audio service driven by intent actions. onStartCommand maps each action string to a playback
 * call of the base class, and the action getters return the strings it compares against. A PLAY
 * that arrives while a seekable player is playing first seeks the player back to 0. When
 * preparation finishes, onPrepared marks the state as playing, updates the notification and starts
 * the player. The lifecycle, URL and progress hooks do nothing here.
 */
package com.mivorio.dev137436.app255822;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	
	@Override
	final void startPlayback(Intent intent) {
		// The seek runs before super.startPlayback, so the player is back at 0 before the base
		// start logic runs.
		if(playbackState == PlayerState.Playing && player != null && player.supports(PlayerWrapper.Capability.SEEK_TO)) {
			// Restart the sound that is already playing from the beginning
			player.seekTo(0);
		}
		
		super.startPlayback(intent);
	}

	@Override
	final int getSoundType() {
		// Tags the audio as speech content for AudioAttributes.
		return AudioAttributes.CONTENT_TYPE_SPEECH;
	}

	@Override
	final int getLoopMode() {
		return 2;
	}

	@Override
	protected final void onPlaybackStarted() {		
	}
	
	@Override
	protected final void onPlaybackPaused() {		
	}
	
	@Override
	protected final void onPlaybackStopped() {		
	}
	
	@Override
	protected final void onPlaybackCompleted() {		
	}
	
	@Override
	protected final void onUrlChanged(String url) {
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		// The state and notification are updated before the player starts; the text is the title
		// followed by the playing label in parentheses.
		setPlaybackState(PlayerState.Playing);
		updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayer();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this service.
		return new ServiceBinder<SoundboardService>(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is ignored, and an action outside the listed strings falls through with no
		// effect.
		if(intent != null) {
			String action = intent.getAction();
			if("com.mivorio.dev137436.app255822.soundboard.action.PLAY".equals(action)) {
				startPlayback(intent);
			} else if("com.mivorio.dev137436.app255822.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			} else if("com.mivorio.dev137436.app255822.soundboard.action.SKIP".equals(action)) {
				skip();
			} else if("com.mivorio.dev137436.app255822.soundboard.action.STOP".equals(action)) {
				stop();
			} else if("com.mivorio.dev137436.app255822.soundboard.action.REWIND".equals(action)) {
				rewind();
			} else if("com.mivorio.dev137436.app255822.soundboard.action.URL".equals(action)) {
				handleUrl(intent);
			} else if("com.mivorio.dev137436.app255822.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if("com.mivorio.dev137436.app255822.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}

		// START_NOT_STICKY means that if the process is killed, the system won't recreate the
		// service to redeliver this command.
		return START_NOT_STICKY;
	}

	@Override
	final void updateState() {
		// loopMode becomes ACTIVE only after activate succeeds on the music stream; a null
		// controller or failed call leaves it unchanged for a later updateState.
		if(loopMode != LoopMode.ACTIVE && controller != null && controller.activate(AudioManager.STREAM_MUSIC)) {
			loopMode = LoopMode.ACTIVE;
		}
	}

	@Override
	public final String getPlayAction() {
		// The strings returned by these getters must match those in onStartCommand, or intents
		// built from them do nothing.
		return "com.mivorio.dev137436.app255822.soundboard.action.PLAY";
	}
	
	@Override
	public final String getPauseAction() {
		return "com.mivorio.dev137436.app255822.soundboard.action.PAUSE";
	}
	
	@Override
	public final String getStopAction() {
		return "com.mivorio.dev137436.app255822.soundboard.action.STOP";
	}
	
	@Override
	public final String getSkipAction() {
		return "com.mivorio.dev137436.app255822.soundboard.action.SKIP";
	}
	
	@Override
	public final String getRewindAction() {
		return "com.mivorio.dev137436.app255822.soundboard.action.REWIND";
	}
	
	@Override
	protected final void updateProgress(String url, long progress) {
	}
}
