/*
 * Wraps an AudioTrack and keeps every constructor argument, so the track can be rebuilt with a new
 * stream type. It starts playback by itself on the first write after each build. The public
 * methods are synchronized on the wrapper, so a write cannot interleave with a rebuild.
 */
package it.bribenia.walkietooth.misc;

import android.media.AudioTrack;

public class WalkietoothAudioTrack {
    private AudioTrack mAudioTrack;

    private int mStreamType;
    private int mSampleRateInHz;
    private int mChannelConfig;
    private int mAudioFormat;
    private int mBufferSizeInBytes;
    private int mMode;
    private boolean mJustInitialized = true;

    public WalkietoothAudioTrack(int streamType, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes, int mode) throws IllegalArgumentException {
        mStreamType = streamType;
        mSampleRateInHz = sampleRateInHz;
        mChannelConfig = channelConfig;
        mAudioFormat = audioFormat;
        mBufferSizeInBytes = bufferSizeInBytes;
        mMode = mode;

        initializeAudioTrack();
    }

    private void initializeAudioTrack() {
        if (mAudioTrack != null)
            release();

        // Errors from invalid parameters surface here, which is why the constructor declares
        // IllegalArgumentException.
        mAudioTrack = new AudioTrack(mStreamType, mSampleRateInHz, mChannelConfig, mAudioFormat, mBufferSizeInBytes, mMode);
        mJustInitialized = true;
    }

    public synchronized void stop() {
        mAudioTrack.stop();
    }

    public synchronized void release() {
        mAudioTrack.release();
    }

    public synchronized void play() {
        mAudioTrack.play();
    }

    /**
     * The stream type is fixed when an AudioTrack is created, so changing it means releasing the
     * track and building a new one. The next write then restarts playback.
     */
    public synchronized void setStreamType(int streamType) {
        release();
        mStreamType = streamType;
        initializeAudioTrack();
    }

    public synchronized void write(short[] audioData, int offsetInShorts, int sizeInShorts) {
        // The data is written before play is called, so the first chunk is already queued when
        // playback begins.
        mAudioTrack.write(audioData, offsetInShorts, sizeInShorts);

        // playback starts on the first write after (re)initialization
        if (mJustInitialized) {
            play();
            mJustInitialized = false;
        }
    }
}
