/*
 * Robolectric tests that drive CommunicationActivity in audio mode. TestSupport.startCommunication
 * returns a session with the activity, its controller and a peer socket, and each test plays the
 * remote device by writing to or reading from that peer. In audio mode the wire carries a bare
 * 4-byte sample rate followed by raw PCM, with no packet framing. The tests cover playback,
 * sending, the volume and headset controls, the session's end and the no-socket case.
 */
package it.bribenia.walkietooth;

import static it.bribenia.walkietooth.TestSupport.await;
import static it.bribenia.walkietooth.TestSupport.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import it.bribenia.walkietooth.activities.CommunicationActivity;
import it.bribenia.walkietooth.misc.SocketMediator;
import it.bribenia.walkietooth.utils.UtilsAndConstants;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private TestSupport.Session session;
    private CommunicationActivity activity;
    private Socket peer;

    /**
     * Closes the session of the test, if it started one, whether or not the test passed.
     */
    @After
    public void close() throws Exception {
        if (session != null) session.close();
    }

    private void start() throws Exception {
        session = TestSupport.startCommunication(UtilsAndConstants.MODE_AUDIO);
        activity = session.activity;
        peer = session.peer;
    }

    @Test
    public void listensAtThePeersRateAndPlaysItsLittleEndianPcm() throws Exception {
        start();
        DataOutputStream out = new DataOutputStream(peer.getOutputStream());
        out.writeInt(16000);
        out.write(new byte[]{1, 0, 2, 0});
        out.flush();
        // Playback starts asynchronously, so the test polls until the track exists and plays.
        await(() -> TestSupport.track(session.fragment()) != null && TestSupport.track(session.fragment()).getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
        assertEquals(16000, TestSupport.track(session.fragment()).getSampleRate());
        assertEquals(AudioManager.STREAM_MUSIC, TestSupport.track(session.fragment()).getAudioAttributes().getVolumeControlStream());
    }

    @Test
    public void speakButtonSendsTheRateOnceThenPcmAndTogglesItsLook() throws Exception {
        // Called before start(); the PCM bytes 0x02 then 0x01 asserted below depend on the samples
        // it sets up.
        TestSupport.recordSteadySamples();
        start();
        View speak = activity.findViewById(R.id.buttonSpeak);
        assertEquals(R.drawable.ic_speak_off, TestSupport.drawableOf(speak));
        speak.performClick();
        assertEquals(R.drawable.ic_speak_on, TestSupport.drawableOf(speak));
        // One rock ends; while speaking the next one starts.
        Animator rocking = ReflectionHelpers.getField(session.fragment(), "bounceRotateAnimator");
        rocking.end();
        assertTrue("rocks while speaking", rocking.isStarted());
        DataInputStream in = new DataInputStream(peer.getInputStream());
        // Unlike camera mode, the rate arrives as a bare int with no type byte or length before
        // it.
        assertEquals(UtilsAndConstants.calculateDefaultSampleRate(), in.readInt());
        assertEquals(0x02, in.readByte());
        assertEquals(0x01, in.readByte());
        speak.performClick();
        assertEquals(R.drawable.ic_speak_off, TestSupport.drawableOf(speak));
        // Stopping also puts the button back upright after its rocking.
        assertEquals(0f, speak.getRotation(), 0f);
    }

    @Test
    public void volumeKeysToggleSpeakingOnReleaseAndTheBarFollowsTheVolume() throws Exception {
        // Set before start() so it is in place when the screen is built; the volume row is
        // asserted visible with it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(UtilsAndConstants.PREF_USE_VOLUME_BUTTONS, true).apply();
        TestSupport.recordSteadySamples();
        start();
        View speak = activity.findViewById(R.id.buttonSpeak);
        SeekBar volume = activity.findViewById(R.id.seekBarVolume);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutVolume).getVisibility());
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());

        // The press is consumed but toggles nothing; speaking switches on only at the release.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(R.drawable.ic_speak_off, TestSupport.drawableOf(speak));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(R.drawable.ic_speak_on, TestSupport.drawableOf(speak));
        // The headset hook's release toggles as well, and switches speaking back off.
        activity.onKeyUp(KeyEvent.KEYCODE_HEADSETHOOK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        assertEquals(R.drawable.ic_speak_off, TestSupport.drawableOf(speak));

        volume.setProgress(4);
        // The test calls onStopTrackingTouch as a lifted finger would, then expects the stream
        // volume to match the bar.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        assertEquals(4, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        // The bar is expected to follow a volume change made outside it once the volume_music
        // settings URI is notified and the looper idles.
        app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music"), null);
        idle();
        assertEquals(2, volume.getProgress());
    }

    @Test
    public void pushToTalkSpeaksOnlyWhileTheKeyIsHeld() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(UtilsAndConstants.PREF_USE_VOLUME_BUTTONS, true)
                .putBoolean(UtilsAndConstants.PREF_PUSH_TO_TALK, true).apply();
        TestSupport.recordSteadySamples();
        start();
        View speak = activity.findViewById(R.id.buttonSpeak);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(R.drawable.ic_speak_on, TestSupport.drawableOf(speak));
        // A second key-down while the key is held, as auto-repeat sends, must not toggle speaking
        // off.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(R.drawable.ic_speak_on, TestSupport.drawableOf(speak));
        activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(R.drawable.ic_speak_off, TestSupport.drawableOf(speak));
    }

    @Test
    public void headsetButtonTogglesScoAndHeadsetEventsUpdateItAndTheStream() throws Exception {
        // Set before start(); with SCO usable outside calls, the headset button is asserted
        // visible.
        shadowOf(audioManager).setIsBluetoothScoAvailableOffCall(true);
        start();
        View headset = activity.findViewById(R.id.buttonHeadset);
        assertEquals(View.VISIBLE, headset.getVisibility());
        assertEquals(R.drawable.ic_headset_off, TestSupport.drawableOf(headset));
        headset.performClick();
        assertEquals(R.drawable.ic_headset_on, TestSupport.drawableOf(headset));
        // Turning the headset on moves the activity's volume keys to the voice-call stream.
        assertEquals(AudioManager.STREAM_VOICE_CALL, activity.getVolumeControlStream());

        DataOutputStream out = new DataOutputStream(peer.getOutputStream());
        // A rate of 8000 and one sample make the fragment build a track whose stream can then be
        // checked.
        out.writeInt(8000);
        out.write(new byte[]{1, 0});
        out.flush();
        await(() -> TestSupport.track(session.fragment()) != null);
        // While SCO audio is connected the track plays on the voice-call stream; when it drops,
        // the track, the volume keys and the button all return to music and off.
        sendScoState(BluetoothHeadset.STATE_AUDIO_CONNECTED);
        assertEquals(AudioManager.STREAM_VOICE_CALL, TestSupport.track(session.fragment()).getAudioAttributes().getVolumeControlStream());
        sendScoState(BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
        assertEquals(AudioManager.STREAM_MUSIC, TestSupport.track(session.fragment()).getAudioAttributes().getVolumeControlStream());
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
        assertEquals(R.drawable.ic_headset_off, TestSupport.drawableOf(headset));

        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:00:00:00:00:09");
        // The device gets a wearable-headset class; its ACL disconnect broadcast is expected to
        // hide the headset button.
        shadowOf(device).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET));
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
        assertEquals(View.GONE, headset.getVisibility());
    }

    /**
     * idle() runs the posted broadcast receivers on the main looper before the caller asserts.
     */
    private void sendScoState(int state) {
        activity.sendBroadcast(new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, state));
        idle();
    }

    @Test
    public void thePeerClosingEndsTheScreen() throws Exception {
        start();
        // Sending the rate first makes sure the screen is reading the socket, as the track shows,
        // before the peer closes.
        new DataOutputStream(peer.getOutputStream()).writeInt(8000);
        await(() -> TestSupport.track(session.fragment()) != null);
        peer.close();
        await(activity::isFinishing);
        // The end of the stream finishes the screen and leaves the mediator empty.
        assertNull(SocketMediator.getSocket());
    }

    @Test
    public void leavingClosesTheSocketAndLogsOneTimeSpentEvent() throws Exception {
        start();
        session.controller.pause().stop().destroy();
        // A read of -1 on the peer means the destroy closed the app's end of the socket.
        assertEquals(-1, peer.getInputStream().read());
        assertEquals(1, ShadowLog.getLogsForTag("Answers").size());
        String event = ShadowLog.getLogsForTag("Answers").get(0).msg;
        // The time depends on the run, so only the prefix is compared; wifi is the socket type of
        // the test session.
        assertTrue(event, event.startsWith("TimeSpent{mode=audio, socketType=wifi, time="));
    }

    @Test
    public void withoutASocketTheUserIsToldAndTheScreenCloses() throws Exception {
        // With no socket in the mediator and no mode extra, the default audio screen closes with
        // the connection-error toast.
        activity = Robolectric.buildActivity(CommunicationActivity.class, new Intent(app, CommunicationActivity.class)).setup().get();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());

        // Brought back after its process was gone, a screen gets its fragment again but no socket.
        for (int mode : new int[]{UtilsAndConstants.MODE_AUDIO, UtilsAndConstants.MODE_CAMERA}) {
            session = TestSupport.startCommunication(mode);
            Bundle state = new Bundle();
            // onDestroy clears the mediator's socket, so the screen rebuilt from this state finds
            // none, even though it skips adding a fragment.
            session.controller.saveInstanceState(state).pause().stop().destroy();
            activity = Robolectric.buildActivity(CommunicationActivity.class, session.activity.getIntent()).setup(state).get();
            assertTrue(activity.isFinishing());
        }
    }
}
