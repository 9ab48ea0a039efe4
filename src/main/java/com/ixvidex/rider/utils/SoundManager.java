package com.ixvidex.rider.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.ixvidex.rider.client.R;

/**
 * Plays the app's short sounds through one SoundPool. initialize must run before getInstance,
 * which returns null until then. The chat sounds are loaded at initialize so they are ready when
 * first played.
 */
public class SoundManager {

    private static SoundManager sInstance;

    private SoundPool mSoundPool;
    private Context mContext;
    /**
     * Raw resource id to SoundPool sound id, for every sound loaded so far.
     */
    private SparseIntArray mSoundIds = new SparseIntArray();

    private SoundManager(Context context) {
        mContext = context.getApplicationContext();
        mSoundPool = new SoundPool.Builder()
                .setMaxStreams(2)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        load(R.raw.incoming);
        load(R.raw.send_message);
    }

    /**
     * Creates the shared instance on the first call; later calls keep it.
     */
    public static void initialize(Context context) {
        if (sInstance == null) {
            sInstance = new SoundManager(context);
        }
    }

    public static SoundManager getInstance() {
        return sInstance;
    }

    /**
     * Plays a raw resource once, or loop more times (-1 for ever).
     */
    public void playSound(int rawResId, int loop) {
        int index = mSoundIds.indexOfKey(rawResId);
        int soundId = index >= 0 ? mSoundIds.valueAt(index) : load(rawResId);
        mSoundPool.play(soundId, 1f, 1f, 1, loop, 1f);
    }

    private int load(int rawResId) {
        int soundId = mSoundPool.load(mContext, rawResId, 1);
        mSoundIds.put(rawResId, soundId);
        return soundId;
    }
}
