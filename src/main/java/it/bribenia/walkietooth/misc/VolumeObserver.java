/*
 * Watches for content changes and reports the music stream volume to a listener, but only when it
 * differs from the last value seen.
 */
package it.bribenia.walkietooth.misc;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

public class VolumeObserver extends ContentObserver {
    private int mCurrentVolume;
    private OnVolumeChangeListener mOnVolumeChangeListener;
    private AudioManager audioManager;

    public VolumeObserver(Context context) {
        // A Handler created here binds to the constructing thread's looper, so onChange runs on
        // that thread.
        super(new Handler());
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mCurrentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Example: with 7 cached and a new reading of 9, the listener gets 9 and 9 is cached; a
        // second notice still at 9 stays silent. The cache updates even when no listener is set.
        if (mCurrentVolume != volume) {
            if (mOnVolumeChangeListener != null)
                mOnVolumeChangeListener.onVolumeChange(volume);

            mCurrentVolume = volume;
        }
    }

    public void setOnVolumeChangeListener(OnVolumeChangeListener onVolumeChangeListener) {
        mOnVolumeChangeListener = onVolumeChangeListener;
    }

    public interface OnVolumeChangeListener {
        void onVolumeChange(int currentVolume);
    }
}
