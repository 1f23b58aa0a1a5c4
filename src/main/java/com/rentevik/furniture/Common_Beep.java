/*
 * Plays a short sound and a vibration as feedback. One of the three init methods must run first.
 * Each prepares up to five MediaPlayer instances on one raw sound, appends them to the shared
 * list, and sets curvibrate, which picks the vibration pattern. playBeep then rotates through the
 * list by a static index, so consecutive beeps use different players.
 */
package com.rentevik.furniture;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.io.IOException;
import java.util.ArrayList;

public class Common_Beep {

	// 蜂鸣声音播放器5个（超过5次循环使用）
	private Activity activity = null;
	private ArrayList<MediaPlayer> mediaPlayers = new ArrayList<MediaPlayer>();
	/**
	 * Rewinds a finished player to the start so its next start() plays the whole sound again.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	};
	int curvibrate = 0;

	static final float BEEP_VOLUME = 1.00f;
	/**
	 * Number of players each init method creates, and the point where the rotation index wraps.
	 */
	static final int count = 5;

	/**
	 * Static, so every Common_Beep instance shares one rotation position.
	 */
	static int curidx = 0;

	public Common_Beep(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Uses R.raw.beep with the single-pulse vibration. A player whose resource fails with
	 * IOException is dropped, so the list can hold fewer than count players.
	 */
	public void initBeepSound() {
		try {
			curvibrate = 0;
			activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

			MediaPlayer mediaPlayer;
			for (int i = 0; i < count; i++) {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setOnCompletionListener(beepListener);

				try {
					AssetFileDescriptor file = activity.getResources().openRawResourceFd(R.raw.beep);
					mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
					file.close();
					mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
					// Prepared here so playBeep can call start() directly.
					mediaPlayer.prepare();
				} catch (IOException e) {
					mediaPlayer = null;
				}
				if (mediaPlayer != null) {
					mediaPlayers.add(mediaPlayer);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same steps as initBeepSound, but with R.raw.sound01.
	 */
	public void initBeepSound01() {
		try {
			curvibrate = 0;
			activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

			MediaPlayer mediaPlayer;
			for (int i = 0; i < count; i++) {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setOnCompletionListener(beepListener);

				try {
					AssetFileDescriptor file = activity.getResources().openRawResourceFd(R.raw.sound01);
					mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
					file.close();
					mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
					mediaPlayer.prepare();
				} catch (IOException e) {
					mediaPlayer = null;
				}
				if (mediaPlayer != null) {
					mediaPlayers.add(mediaPlayer);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same steps as initBeepSound, but with R.raw.sound02 and curvibrate set to 1, which selects
	 * the double-pulse pattern in playVibrate.
	 */
	public void initBeepSound02() {
		try {
			curvibrate = 1;
			activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

			MediaPlayer mediaPlayer;
			for (int i = 0; i < count; i++) {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setOnCompletionListener(beepListener);

				try {
					AssetFileDescriptor file = activity.getResources().openRawResourceFd(R.raw.sound02);
					mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
					file.close();
					mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
					mediaPlayer.prepare();
				} catch (IOException e) {
					mediaPlayer = null;
				}
				if (mediaPlayer != null) {
					mediaPlayers.add(mediaPlayer);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Advances the index before playing, so from 0 the first call plays player 1 and the sequence
	 * runs 1, 2, 3, 4, 0. If the list is shorter than the index, get throws and the catch prints
	 * it, and no sound plays.
	 */
	public void playBeep() {

		curidx++;
		if ((curidx < 0) || (curidx >= count)) {
			curidx = 0;
		}

		try {
			MediaPlayer mediaPlayer = mediaPlayers.get(curidx);
			if (mediaPlayer != null) {
				mediaPlayer.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * curvibrate 1 gives two 200 ms pulses, each after a 100 ms pause; any other value gives one
	 * 200 ms pulse.
	 */
	public void playVibrate() {
		try {
			Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);// 获取震动服务
			if (curvibrate == 1) {
				long[] pattern = { 100, 200, 100, 200 };// 停止 开启 停止 开启
				vibrator.vibrate(pattern, -1);// -1表示不重复
			} else {
				vibrator.vibrate(200);// 振动200ms
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
