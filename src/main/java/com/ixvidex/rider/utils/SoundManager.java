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
    /**
     * Loop count asked for each sound id that was played before it finished loading.
     */
    private SparseIntArray mPending = new SparseIntArray();

    private SoundManager(Context context) {
        mContext = context.getApplicationContext();
        mSoundPool = new SoundPool.Builder()
                .setMaxStreams(2)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                int index = mPending.indexOfKey(sampleId);
                if (index >= 0) {
                    int loop = mPending.valueAt(index);
                    mPending.removeAt(index);
                    if (status == 0) {
                        play(sampleId, loop);
                    }
                }
            }
        });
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
     * Plays a raw resource once, or loop more times (-1 for ever). A sound not loaded yet is loaded
     * first and played when it is ready.
     */
    public void playSound(int rawResId, int loop) {
        int index = mSoundIds.indexOfKey(rawResId);
        if (index >= 0) {
            play(mSoundIds.valueAt(index), loop);
        } else {
            mPending.put(load(rawResId), loop);
        }
    }

    private int load(int rawResId) {
        int soundId = mSoundPool.load(mContext, rawResId, 1);
        mSoundIds.put(rawResId, soundId);
        return soundId;
    }

    private void play(int soundId, int loop) {
        mSoundPool.play(soundId, 1f, 1f, 1, loop, 1f);
    }
}
