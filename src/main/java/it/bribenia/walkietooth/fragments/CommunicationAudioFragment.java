/*
 * Runs a two-way voice link over a socket taken from SocketMediator, with one thread that plays
 * what the peer sends and, while the user talks, another that records the microphone and sends it.
 * On the wire, each side first sends its sample rate as a 4-byte big-endian int
 * (DataOutputStream), then raw mono 16-bit little-endian PCM. The receiving side reads that int
 * and builds its AudioTrack at that rate. Talking is toggled by the speak button or the volume and
 * headset keys. Bluetooth SCO callbacks switch the playback stream between music and voice call.
 */
package it.bribenia.walkietooth.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import it.bribenia.walkietooth.R;
import it.bribenia.walkietooth.activities.CommunicationActivity;
import it.bribenia.walkietooth.interfaces.KeyListener;
import it.bribenia.walkietooth.misc.BluetoothHeadsetManager;
import it.bribenia.walkietooth.misc.GenericSocket;
import it.bribenia.walkietooth.misc.SocketMediator;
import it.bribenia.walkietooth.misc.VolumeObserver;
import it.bribenia.walkietooth.misc.WalkietoothAudioTrack;
import it.bribenia.walkietooth.utils.UtilsAndConstants;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public class CommunicationAudioFragment extends Fragment implements KeyListener, BluetoothHeadsetManager.OnBluetoothHeadsetConnectionChangedListener {

    /**
     * Keys handled by onKeyDown and onKeyUp; any other key returns false so the activity handles
     * it.
     */
    private static final int[] MANAGED_KEY_CODES = {KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_HEADSETHOOK};

    private Animator bounceRotateAnimator = null;
    private WeakReference<CommunicationActivity> mActivity;
    private GenericSocket mSocket;
    /**
     * Ensures the sample-rate header is written only once per connection, by the first
     * SpeakingThread, because the peer's ListeningThread reads it only once.
     */
    private boolean mFirstSpeak = true;
    private SharedPreferences mPrefs;
    private AudioManager audioManager;
    private VolumeObserver mVolumeObserver;
    /**
     * Rate used for recording; it also tells the peer which rate to play back at.
     */
    private int mSpeakSampleRate;
    /**
     * Null whenever the user is not talking; isSpeaking depends on this.
     */
    private SpeakingThread mSpeakingThread;
    private ListeningThread mListeningThread;
    /**
     * Set by ListeningThread once the peer's rate is known, so the SCO callback may find it null
     * and has to check.
     */
    private WalkietoothAudioTrack mAudioTrack;
    private BluetoothHeadsetManager bluetoothHeadsetManager;
    private ImageButton buttonHeadset;
    private ImageButton buttonSpeak;
    private View layoutVolume;
    private SeekBar seekBarVolume;
    private boolean mUseVolumeButtons;
    private boolean mPushToTalk;

    public CommunicationAudioFragment() {}

    public static CommunicationAudioFragment newInstance() {
        return new CommunicationAudioFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.bluetoothHeadsetManager = new BluetoothHeadsetManager();
        this.mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        this.mSocket = SocketMediator.getSocket();
        this.audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // Without a socket the fragment asks the activity to close and skips all later setup,
        // including starting the listener. mActivity is already set here because onAttach runs
        // before onCreate.
        if (this.mSocket == null) {
            // No socket available: close and return
            closeBluetoothSocket(true);
            return;
        }
        // Listening starts at once, before any view exists, so the peer's header and audio are
        // consumed from the start.
        this.mListeningThread = new ListeningThread(this.mSocket);
        this.mListeningThread.start();
        // The preference is stored as a string, so it is parsed. A value not in SAMPLE_RATES_IN_HZ
        // is replaced by the default below. For example, a rate saved on another device that is
        // not in the list falls back to calculateDefaultSampleRate().
        this.mSpeakSampleRate = Integer.parseInt(this.mPrefs.getString(UtilsAndConstants.PREF_SAMPLE_RATE, String.valueOf(UtilsAndConstants.calculateDefaultSampleRate())));
        // Make sure that the configured sample rate is valid
        boolean sampleRateOk = false;
        for (int sampleRate : UtilsAndConstants.SAMPLE_RATES_IN_HZ) {
            if (sampleRate == this.mSpeakSampleRate) {
                sampleRateOk = true;
                break;
            }
        }
        if (!sampleRateOk) {
            this.mSpeakSampleRate = UtilsAndConstants.calculateDefaultSampleRate();
        }
        this.audioManager.setParameters("noise_suppression=auto");
        this.mUseVolumeButtons = this.mPrefs.getBoolean(UtilsAndConstants.PREF_USE_VOLUME_BUTTONS, UtilsAndConstants.DEFAULT_USE_VOLUME_BUTTONS);
        this.mPushToTalk = this.mPrefs.getBoolean(UtilsAndConstants.PREF_PUSH_TO_TALK, UtilsAndConstants.DEFAULT_PUSH_TO_TALK);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.bluetoothHeadsetManager.initialize(getActivity());
        this.bluetoothHeadsetManager.setOnBluetoothHeadsetConnectionChangedListener(this);

        View view = inflater.inflate(R.layout.fragment_communication_audio, container, false);

        this.buttonHeadset = view.findViewById(R.id.buttonHeadset);

        // The headset button is shown only if SCO can run outside a call.
        // onBluetoothHeadsetConnectionChanged may show or hide it again later.
        if (this.audioManager.isBluetoothScoAvailableOffCall()) {

            if (this.audioManager.isBluetoothScoOn()) {
                // SCO already started
                this.buttonHeadset.setImageResource(R.drawable.ic_headset_on);
            }
            else {
                // SCO not started
                this.buttonHeadset.setImageResource(R.drawable.ic_headset_off);
            }

            // Each click toggles SCO, moves the hardware volume keys to the matching stream, and
            // updates the icon immediately instead of waiting for the SCO callback.
            this.buttonHeadset.setOnClickListener(v -> {
                if (audioManager.isBluetoothScoOn()) {
                    getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
                    audioManager.stopBluetoothSco();
                    buttonHeadset.setImageResource(R.drawable.ic_headset_off);
                }
                else {
                    getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                    audioManager.startBluetoothSco();
                    buttonHeadset.setImageResource(R.drawable.ic_headset_on);
                }
            });
        } else {
            buttonHeadset.setVisibility(View.GONE);
        }

        this.buttonSpeak = view.findViewById(R.id.buttonSpeak);

        this.buttonSpeak.setOnClickListener(v -> {
            if (isSpeaking()) {
                stopSpeaking();
            }
            else {
                startSpeaking();
            }
        });

        this.layoutVolume = view.findViewById(R.id.layoutVolume);
        this.seekBarVolume = view.findViewById(R.id.seekBarVolume);

        // The volume bar exists only when volume keys control talking, because then those keys can
        // no longer change the volume.
        if (this.mUseVolumeButtons) {
            this.mVolumeObserver = new VolumeObserver(getContext());
            // The observer keeps the bar in sync when the volume changes elsewhere.
            this.mVolumeObserver.setOnVolumeChangeListener(progress -> seekBarVolume.setProgress(progress));
            getContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, this.mVolumeObserver);
            this.layoutVolume.setVisibility(View.VISIBLE);
            this.seekBarVolume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            this.seekBarVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            this.seekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                // The volume is applied only when the drag ends, not on every progress step.
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    CommunicationAudioFragment.this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, CommunicationAudioFragment.this.seekBarVolume.getProgress(), AudioManager.FLAG_VIBRATE);
                }
            });
        } else {
            this.layoutVolume.setVisibility(View.GONE);
        }

        // buttonSpeak is made visible when the zoom animation starts, so it appears together with
        // the animation.
        Animation animZoomOut = AnimationUtils.loadAnimation(this.mActivity.get(), R.anim.zoom_out);
        animZoomOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                CommunicationAudioFragment.this.buttonSpeak.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Start animation
        this.buttonSpeak.startAnimation(animZoomOut);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The observer is registered only in volume-button mode, hence the null check.
        if (this.mVolumeObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(this.mVolumeObserver);
        }
        this.bluetoothHeadsetManager.deinitialize();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.mActivity = new WeakReference<>((CommunicationActivity) context);
    }


    /**
     * A new SpeakingThread is created on each start, because a thread that has finished cannot be
     * restarted. Setting mSpeakingThread makes isSpeaking true before the animator listener first
     * checks it.
     */
    private void startSpeaking() {
        this.mSpeakingThread = new SpeakingThread(this.mSocket);
        this.mSpeakingThread.start();
        this.buttonSpeak.setImageResource(R.drawable.ic_speak_on);
        if (this.bounceRotateAnimator == null) {
            this.bounceRotateAnimator = AnimatorInflater.loadAnimator(this.mActivity.get(), R.animator.rotate_bouncing);
            this.bounceRotateAnimator.setTarget(this.buttonSpeak);
        }
        this.bounceRotateAnimator.start();
        // The end listener restarts the animator for as long as isSpeaking is true, which makes
        // the bounce loop until stopSpeaking.
        this.bounceRotateAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Do nothing
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (isSpeaking()) {
                    CommunicationAudioFragment.this.bounceRotateAnimator.start();   // Restart animation
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // Do nothing
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                // Do nothing
            }
        });
    }


    private void stopSpeaking() {
        // This only sets the recording flag. The thread finishes its current read and releases the
        // recorder on its own, while the field is cleared at once so isSpeaking turns false.
        this.mSpeakingThread.stopRecording();
        this.mSpeakingThread = null;
        this.buttonSpeak.setImageResource(R.drawable.ic_speak_off);
        // Removing the listeners stops the restart loop, and the rotation is reset so the button
        // sits upright.
        this.bounceRotateAnimator.removeAllListeners();
        this.buttonSpeak.clearAnimation();
        this.buttonSpeak.setRotation(0.0f);
    }

    private boolean isSpeaking() {
        return this.mSpeakingThread != null;
    }

    private void closeBluetoothSocket(boolean error) {
        this.mActivity.get().closeBluetoothSocket(error);
    }

    //------------------------------------------------------------------------------------------------------------------------
    //
    //  Volume buttons
    //
    //------------------------------------------------------------------------------------------------------------------------

    private boolean isKeyCodeManaged(int keyCode) {
        for (int managedKeyCode : MANAGED_KEY_CODES) {
            if (managedKeyCode == keyCode) {
                return true;
            }
        }
        return false;
    }


    @Override
    public boolean onKeyDown(int keyCode) {
        if (isKeyCodeManaged(keyCode)) {
            return manageVolumeButton(false);
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode) {
        if (isKeyCodeManaged(keyCode)) {
            return manageVolumeButton(true);
        }
        return false;
    }

    /**
     * In toggle mode only the key release counts: a release starts talking when idle and stops it
     * when talking. In push-to-talk mode a press starts and a release stops, so repeated press
     * events from a held key do nothing. Returning true consumes the key, so the system volume
     * does not change.
     */
    private boolean manageVolumeButton(boolean released) {
        if (!this.mUseVolumeButtons) {
            return false;
        }

        if (!this.mPushToTalk) {
            if (released) {
                if (!isSpeaking()) {
                    startSpeaking();
                }
                else {
                    stopSpeaking();
                }
            }
        }
        else {
            if (!released && !isSpeaking()) {
                startSpeaking();
            }
            else if (released && isSpeaking()) {
                stopSpeaking();
            }
        }
        return true;
    }

    //------------------------------------------------------------------------------------------------------------------------
    //
    //  Listener for Bluetooth headset connection status and SCO state
    //
    //------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onBluetoothHeadsetConnectionChanged(final boolean connected) {
        // If SCO cannot run off-call the headset button stays hidden, so headset events are
        // ignored.
        if (!this.audioManager.isBluetoothScoAvailableOffCall()) {
            return;
        }
        if (!connected) {
            // Disconnecting: revert to music stream
            mActivity.get().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        // The view changes are posted to the UI thread.
        mActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommunicationAudioFragment.this.buttonHeadset.setVisibility(connected ? View.VISIBLE : View.GONE);
                CommunicationAudioFragment.this.buttonHeadset.setEnabled(connected);
                if (connected) {
                    // Just connected: update button according to SCO state
                    onBluetoothHeadsetScoStateChanged(CommunicationAudioFragment.this.audioManager.isBluetoothScoOn());
                }
            }
        });
    }

    @Override
    public void onBluetoothHeadsetScoStateChanged(final boolean enabled) {
        mActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enabled) {
                    // SCO connected: play audio on the voice call stream
                    CommunicationAudioFragment.this.mActivity.get().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                    if (CommunicationAudioFragment.this.mAudioTrack != null) {
                        // The live AudioTrack is moved to the new stream, so playback follows SCO
                        // without being rebuilt.
                        CommunicationAudioFragment.this.mAudioTrack.setStreamType(AudioManager.STREAM_VOICE_CALL);
                    }
                    CommunicationAudioFragment.this.buttonHeadset.setImageResource(R.drawable.ic_headset_on);
                }
                else {
                    // SCO disconnected: play audio on the music stream
                    CommunicationAudioFragment.this.mActivity.get().setVolumeControlStream(AudioManager.STREAM_MUSIC);
                    if (CommunicationAudioFragment.this.mAudioTrack != null) {
                        CommunicationAudioFragment.this.mAudioTrack.setStreamType(AudioManager.STREAM_MUSIC);
                    }
                    CommunicationAudioFragment.this.buttonHeadset.setImageResource(R.drawable.ic_headset_off);
                }
            }
        });
    }

    //------------------------------------------------------------------------------------------------------------------------
    //
    //  Thread for audio recording
    //
    //------------------------------------------------------------------------------------------------------------------------

    private class SpeakingThread extends Thread {

        private final GenericSocket mSocket;
        /**
         * Volatile because stopRecording writes it from the UI thread while this thread and its
         * writer loop read it.
         */
        private volatile boolean recording = false;

        SpeakingThread(GenericSocket socket) {
            super();
            this.mSocket = socket;
        }

        @Override
        public void run() {
            AudioRecord audioRecord;
            // The minimum buffer size is in bytes. With 2-byte samples, half of it is one read
            // block: for example, 1280 bytes gives 640 samples per read and a 2560-byte socket
            // send buffer.
            int bufferSize = AudioRecord.getMinBufferSize(mSpeakSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            int audioSource = MediaRecorder.AudioSource.MIC;
            // The voice filter picks the VOICE_COMMUNICATION source in place of the plain
            // microphone.
            if (mPrefs.getBoolean(UtilsAndConstants.PREF_VOICE_FILTER, UtilsAndConstants.DEFAULT_VOICE_FILTER)) {
                audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
            }
            try {
                audioRecord = new AudioRecord(audioSource, mSpeakSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                audioRecord.startRecording();
            } catch (IllegalArgumentException | IllegalStateException e) {
                // If the recorder cannot be built or started, an alert is shown on the UI thread
                // and the connection closes when it is dismissed. The thread ends without setting
                // recording to true.
                mActivity.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UtilsAndConstants.showAlert(mActivity.get(), R.string.initialization_error, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                closeBluetoothSocket(true);
                            }
                        });
                    }
                });
                return;
            }

            short[] shorts = new short[bufferSize/2];    // 16 bit (2 byte) samples
            this.recording = true;
            // The send buffer is set to two read blocks.
            this.mSocket.setSendBufferSize(bufferSize*2);

            if (mFirstSpeak) {
                // First: communicate sampling rate to other device
                mFirstSpeak = false;
                try {
                    DataOutputStream dos = new DataOutputStream(this.mSocket.getOutputStream());
                    dos.writeInt(mSpeakSampleRate);
                } catch (IOException e) {
                    this.recording = false;
                    closeBluetoothSocket(false);
                }
            }

            // A single shared block passes audio between threads. recorderSemaphore, starting at
            // 1, means the block is free; writerSemaphore means it holds data to send. Audio read
            // while the writer is still sending is discarded rather than queued.
            short[] shortsToWrite = new short[shorts.length];
            AtomicInteger nShortsToWrite = new AtomicInteger(0);
            Semaphore recorderSemaphore = new Semaphore(1);
            Semaphore writerSemaphore = new Semaphore(0);

            Thread writerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (recording) {
                        try {
                            writerSemaphore.acquire();
                        } catch (InterruptedException e) {
                            recording = false;
                        }
                        // The count is taken and reset, so the same block is never sent twice.
                        // After an interrupt the count may be 0, and the block is only freed
                        // again.
                        int nShorts = nShortsToWrite.get();
                        nShortsToWrite.set(0);
                        if (nShorts > 0) {
                            try {
                                byte[] bytes = new byte[2 * nShorts];
                                // Samples are packed little-endian to match ListeningThread's
                                // decoding: the sample 0x1234 goes out as the bytes 0x34 then
                                // 0x12.
                                ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(shortsToWrite, 0, nShorts);
                                mSocket.getOutputStream().write(bytes, 0, bytes.length);
                            } catch (IOException e) {
                                recording = false;
                                closeBluetoothSocket(false);
                            } finally {
                                // The block is freed whether or not the send worked, so the
                                // recorder is never left blocked.
                                recorderSemaphore.release();
                            }
                        }
                        else {
                            recorderSemaphore.release();
                        }
                    }
                }
            });

            writerThread.start();

            int nReadShorts;
            while (this.recording) {
                nReadShorts = audioRecord.read(shorts, 0, shorts.length);
                // tryAcquire does not block, so recording never waits on the socket. If the writer
                // still holds the block, these samples are dropped.
                if (nReadShorts > 0 && recorderSemaphore.tryAcquire()) {
                    // The count is set before the copy and before the release, so the writer sees
                    // a full block once it wakes.
                    nShortsToWrite.set(nReadShorts);
                    System.arraycopy(shorts, 0, shortsToWrite, 0, nReadShorts);
                    writerSemaphore.release();
                }
            }

            // The interrupt wakes a writer blocked in acquire, so it can see that recording is
            // false and exit.
            writerThread.interrupt();
            audioRecord.stop();
            audioRecord.release();
        }

        void stopRecording() {
            this.recording = false;
        }
    }

    //------------------------------------------------------------------------------------------------------------------------
    //
    //  Thread for audio playback
    //
    //------------------------------------------------------------------------------------------------------------------------

    private class ListeningThread extends Thread {

        private GenericSocket socket;

        ListeningThread(GenericSocket socket) {
            super();
            this.socket = socket;
        }

        @Override
        public void run() {
            // The first 4 bytes from the peer are its sample rate. If they cannot be read, the
            // connection closes before any track exists.
            int sampleRate;
            try {
                DataInputStream dis = new DataInputStream(this.socket.getInputStream());
                sampleRate = dis.readInt();
            } catch (IOException e) {
                closeBluetoothSocket(false);
                return;
            }
            // Playback starts on the voice-call stream if SCO is already on; later changes come
            // through onBluetoothHeadsetScoStateChanged.
            int audioType;
            if (CommunicationAudioFragment.this.audioManager.isBluetoothScoOn()) {
                audioType = AudioManager.STREAM_VOICE_CALL;
            }
            else {
                audioType = AudioManager.STREAM_MUSIC;
            }

            int bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

            // The track buffer is twice the minimum, the same size as the read buffer below.
            CommunicationAudioFragment.this.mAudioTrack = new WalkietoothAudioTrack(audioType, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2, AudioTrack.MODE_STREAM);

            int nReadBytes;
            try {
                byte[] bytes = new byte[bufferSize*2];
                InputStream is = this.socket.getInputStream();
                while (!isInterrupted()) {
                    nReadBytes = is.read(bytes, 0, bytes.length);
                    // A negative read means the peer closed the stream. It goes through the
                    // IOException path, which closes the socket and releases the track.
                    if (nReadBytes < 0)
                        throw new EOFException();
                    if (nReadBytes > 0) {
                        // Samples are 2 bytes, so an odd count means half a sample was read. For
                        // example, 5 bytes read plus one more byte gives 6 bytes, which decode to
                        // 3 samples.
                        if (nReadBytes % 2 != 0) {
                            // Odd number of bytes: read one more to complete the last sample
                            if (is.read(bytes, nReadBytes, 1) < 0)
                                throw new EOFException();
                            nReadBytes++;
                        }
                        short[] shorts = new short[nReadBytes/2];
                        // get fills shorts.length samples from the start of bytes, so only the
                        // bytes read in this pass are decoded.
                        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
                        CommunicationAudioFragment.this.mAudioTrack.write(shorts, 0, shorts.length);
                    }
                }
            } catch (IOException e) {
                closeBluetoothSocket(false);
            } finally {
                // The track is released however the loop ends, including on the IOException path.
                CommunicationAudioFragment.this.mAudioTrack.release();
            }
        }
    }

}
