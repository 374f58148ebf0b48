/*
 * Holds process-wide static audio state: a SoundPool for short effects and at most one MediaPlayer
 * for background music. init must run before load, unload or play, since they use m_pool and
 * m_manager. Music calls catch and log their errors instead of throwing. resumeMusic starts
 * playback only while audio focus is believed held, and it scales the volume like effects are
 * scaled. prepareMusic replaces the current player, and stopMusic both stops and releases it.
 */
package com.brarezo.library;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

public class SoundManager {
	private static SoundPool m_pool;
	private static AudioManager m_manager;
	private static boolean m_init = false;
    private static MediaPlayer mCurMusic;
    private static boolean m_hasAudioFocus;
	
	@TargetApi(Build.VERSION_CODES.FROYO)
	public static void init(Activity context) {
		context.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Volume keys are bound to the music stream on every call, but the pool, the manager and
		// the focus request are set up only once.
		if(!m_init) {
			m_init = true;
            // At most 4 effect streams play at once.
            m_pool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);

            m_manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            try {
                // Where requestAudioFocus does not exist, getMethod throws and the catch assumes
                // focus is held, so music can still start.
                AudioManager.class.getMethod("requestAudioFocus", AudioManager.OnAudioFocusChangeListener.class, int.class, int.class);
                m_hasAudioFocus = m_manager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int focusChange) {
                        Log.d("AUDIOFOCUS", "Focus changed "+focusChange);
                        // Focus gains are positive codes and losses negative, so any loss clears
                        // the flag; this only gates later resumeMusic calls and does not pause
                        // what is already playing.
                        m_hasAudioFocus = focusChange>0;
                    }
                }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                Log.d("AUDIOFOCUS", "Request " + m_hasAudioFocus);
            } catch (Throwable t) {
                m_hasAudioFocus = true;
            }
		}
	}
	
	public static int load(Context context, int resId) {
		return m_pool.load(context, resId, 1);
	}
	
	public static void unload(int soundId) {
		m_pool.unload(soundId);
	}
	
	public static void play(int soundId) {
		// Both channels use the stream's current fraction of its maximum; for example level 7 of
		// 15 plays at about 0.47.
		float volume = m_manager.getStreamVolume(AudioManager.STREAM_MUSIC);
		volume /= m_manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		m_pool.play(soundId, volume, volume, 1, 0, 1.0f);
	}

    /**
     * Prepare music.
     * @param context context of the caller.
     * @param resId resource id of music.
     */
    public static void prepareMusic(Context context, int resId, boolean loop) {
        try {
            // The previous player is stopped and released before it is replaced.
            if(mCurMusic != null) stopMusic();
            // MediaPlayer.create returns null when the resource cannot be prepared; setLooping
            // then throws, the error is logged and mCurMusic stays null.
            mCurMusic = MediaPlayer.create(context, resId);
            mCurMusic.setLooping(loop);
        } catch (Exception ex) {
            Log.e("SoundManager", "Error starting BGM", ex);
        }
    }

    public static void resumeMusic() {
        try {
            if(m_hasAudioFocus && mCurMusic != null && !mCurMusic.isPlaying()) {
                float volume = m_manager.getStreamVolume(AudioManager.STREAM_MUSIC);
                volume /= m_manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                mCurMusic.setVolume(volume, volume);
                mCurMusic.start();
            }
        } catch (Exception ex) {
            Log.e("SoundManager", "Error starting BGM", ex);
        }
    }

    public static boolean pauseMusic() {
        try {
            // Returns true only when music was playing and has been paused.
            if(mCurMusic != null && mCurMusic.isPlaying()) {
                mCurMusic.pause();
                return true;
            }
        } catch (Exception ex) {
            Log.e("SoundManager", "Error pausing BGM", ex);
        }
        return false;
    }

    public static void stopMusic() {
        if(mCurMusic != null) {
            // stop and release are tried separately so a failing stop still releases the player,
            // and nulling it makes later calls do nothing.
            try {
                mCurMusic.stop();
            } catch (Exception ex) {
                Log.e("SoundManager", "Error stopping BGM", ex);
            }
            try {
                mCurMusic.release();
            } catch (Exception ex) {
                Log.e("SoundManager", "Error releasing BGM", ex);
            }
            mCurMusic = null;
        }
	}
}
