package com.eldania.ishop.helper;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseIntArray;

/**
 * Plays short raw sounds. initialize once with the application context, loadSource each sound
 * early (loading is asynchronous), then playSounce it by the same raw id.
 */
public class SoundPoolHelper {

    private static SoundPoolHelper instance;

    private Context context;
    private SoundPool soundPool;
    /** raw resource id to SoundPool sound id */
    private SparseIntArray sounds = new SparseIntArray();

    private SoundPoolHelper(Context context) {
        this.context = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            soundPool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attributes).build();
        } else {
            soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        }
    }

    public static void initialize(Context context) {
        if (instance == null) instance = new SoundPoolHelper(context);
    }

    public static SoundPoolHelper getInance() {
        return instance;
    }

    public void loadSource(int rawId) {
        sounds.put(rawId, soundPool.load(context, rawId, 1));
    }

    /** A sound never loaded is not played. */
    public void playSounce(int rawId) {
        int soundId = sounds.get(rawId);
        if (soundId != 0) soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
    }
}
