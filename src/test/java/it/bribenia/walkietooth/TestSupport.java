package it.bribenia.walkietooth;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import it.bribenia.walkietooth.activities.CommunicationActivity;
import it.bribenia.walkietooth.activities.MainActivity;
import it.bribenia.walkietooth.misc.GenericSocket;
import it.bribenia.walkietooth.misc.SocketMediator;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The one helper the tests share: starting the app's activities, a loopback peer, and waiting for
 * the app's own threads.
 */
public final class TestSupport {
    private TestSupport() {}

    public static MainActivity startMain() {
        // Robolectric lists no features at all unless one is set; a phone lists some.
        FeatureInfo microphone = new FeatureInfo();
        microphone.name = PackageManager.FEATURE_MICROPHONE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(microphone);
        // A phone grants the manifest's install-time permissions; Robolectric does not.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper, its clock included, until the condition holds or 15 s have passed. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A connected pair on 127.0.0.1: [0] is the app's side, [1] the peer's. */
    public static Socket[] loopbackPair() throws IOException {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Socket app = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            Socket peer = server.accept();
            peer.setSoTimeout(15000);
            return new Socket[]{app, peer};
        }
    }

    /** A communication screen over a loopback pair, opened as the connect screen opens it. */
    public static final class Session {
        public final Socket peer;
        public final ActivityController<CommunicationActivity> controller;
        public final CommunicationActivity activity;

        Session(Socket peer, ActivityController<CommunicationActivity> controller) {
            this.peer = peer;
            this.controller = controller;
            this.activity = controller.get();
        }

        public Object fragment() {
            return activity.getSupportFragmentManager().findFragmentById(R.id.container);
        }

        public void close() throws IOException {
            peer.close();
            SocketMediator.setSocket(null);
        }
    }

    /** The socket goes through MainActivity, which starts CommunicationActivity in the mode. */
    public static Session startCommunication(int mode) throws IOException {
        Socket[] pair = loopbackPair();
        MainActivity main = startMain();
        main.setSocket(new GenericSocket(pair[0], main, null, GenericSocket.SOCKET_WIFI));
        main.startCommunication(mode, "Tester");
        Intent intent = shadowOf(main).getNextStartedActivity();
        return new Session(pair[1], Robolectric.buildActivity(CommunicationActivity.class, intent).setup());
    }

    /** The platform track that the screen plays the peer's audio on, once the peer's rate is in. */
    public static AudioTrack track(Object fragment) {
        Object track = ReflectionHelpers.getField(fragment, "mAudioTrack");
        return track == null ? null : ReflectionHelpers.getField(track, "mAudioTrack");
    }

    /** The recorder hears a steady 0x0102 sample. */
    public static void recordSteadySamples() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
                Arrays.fill(audioData, offset, offset + size, (short) 0x0102);
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    public static int drawableOf(View view) {
        return shadowOf(((ImageButton) view).getDrawable()).getCreatedFromResId();
    }

    /** A phone takes "key=value" parameters without the closing ';' that Robolectric insists on. */
    @Implements(AudioManager.class)
    public static class LenientAudioManager extends ShadowAudioManager {
        @Implementation
        @Override
        protected void setParameters(String keyValuePairs) {
            super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
        }
    }

    /** The first view under root that matches, depth first. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, Class<T> type, Predicate<T> matches) {
        if (type.isInstance(root) && matches.test((T) root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
