package com.obtera.ds.tytan.sound;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * Plays the app's raw sounds. Each call creates a MediaPlayer for the resource, starts it when
 * start is true and returns it; the caller stops and releases it.
 */
public class SoundManager {

    private static SoundManager instance;

    private Context context;

    /**
     * Synchronized so two threads cannot create two instances.
     */
    public static synchronized SoundManager getInstance() {
        if (instance == null) instance = new SoundManager();
        return instance;
    }

    /**
     * Must run before any play call, since every method uses context. The application context
     * holds no activity.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public MediaPlayer playSound(int resId, boolean looping, boolean start) {
        return play(MediaPlayer.create(context, resId), looping, start);
    }

    /**
     * Plays on the alarm stream.
     */
    public MediaPlayer playAlarmSound(int resId, boolean looping, boolean start) {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The player gets its own session so the alarm attributes apply to it.
        return play(MediaPlayer.create(context, resId, attributes, audioManager.generateAudioSessionId()), looping, start);
    }

    /**
     * Always loops, until the caller stops it.
     */
    public MediaPlayer playLoopSound(int resId, boolean looping, boolean start) {
        return play(MediaPlayer.create(context, resId), true, start);
    }

    private MediaPlayer play(MediaPlayer player, boolean looping, boolean start) {
        // MediaPlayer.create returns null when the resource cannot be prepared; callers must check
        // for null.
        if (player == null) return null;
        player.setLooping(looping);
        if (start) player.start();
        return player;
    }
}
