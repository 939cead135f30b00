package com.fenvidex.dice3d;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * Plays the six short roll sounds from res/raw.
 */
class SoundPlayer {

    private static final int[] SOUNDS = { R.raw.roll1, R.raw.roll2, R.raw.roll3, R.raw.roll4,
            R.raw.roll5, R.raw.roll6 };

    private final Context context;
    final SoundPool soundPool = new SoundPool(SOUNDS.length,
            AudioManager.STREAM_MUSIC, 0);
    private final int[] soundIds = new int[SOUNDS.length];

    SoundPlayer(Context context) {
        this.context = context;
    }

    public void load() {
        for (int i = 0; i < SOUNDS.length; i++) {
            soundIds[i] = soundPool.load(context, SOUNDS[i], 1);
        }
    }

    /**
     * Plays sound val (1 to 6) at volume / 10 on both channels: the setting runs from 0 (silent)
     * to 10 (full).
     */
    public void play(int val, int volume) {
        float level = volume / 10f;
        soundPool.play(soundIds[val - 1], level, level, 1, 0, 1f);
    }
}
