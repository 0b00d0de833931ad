/*
 * Robolectric tests of CommunicationActivity in camera mode, where every message on the wire is a
 * packet: one type byte, a 4-byte big-endian body length, then the body. The types used are 0 for
 * the sample rate, 1 for PCM audio, 2 for a JPEG frame and 3 for a chat message, and other types
 * are skipped by their length. packet() and chat() build what the peer sends, and in reads what
 * the screen sends back. The tests also cover malformed sizes, a recording failure, the camera
 * preview and its controls, the chat drawer, the hiding controls and the logged time.
 */
package it.bribenia.walkietooth;

import static it.bribenia.walkietooth.TestSupport.await;
import static it.bribenia.walkietooth.TestSupport.drawableOf;
import static it.bribenia.walkietooth.TestSupport.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.AudioTrack;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import it.bribenia.walkietooth.activities.CommunicationActivity;
import it.bribenia.walkietooth.model.Message;
import it.bribenia.walkietooth.utils.UtilsAndConstants;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private TestSupport.Session session;
    private CommunicationActivity activity;
    private Socket peer;
    private DataOutputStream out;
    private DataInputStream in;

    @After
    public void close() throws Exception {
        if (session != null) session.close();
    }

    /**
     * Each call opens a fresh session and rebinds the streams, so a test may call it more than
     * once.
     */
    private void start() throws Exception {
        session = TestSupport.startCommunication(UtilsAndConstants.MODE_CAMERA);
        activity = session.activity;
        peer = session.peer;
        out = new DataOutputStream(peer.getOutputStream());
        in = new DataInputStream(peer.getInputStream());
    }

    /**
     * Frames a body as the screen expects: type, then length, then body, flushed so it leaves at
     * once.
     */
    private void packet(int type, byte[] body) throws IOException {
        out.writeByte(type);
        out.writeInt(body.length);
        out.write(body);
        out.flush();
    }

    /**
     * authorSize is written apart from the author bytes so that a test can declare a wrong size.
     * text.length() counts chars, which equals the UTF-8 byte count only for ASCII text such as
     * the strings used here.
     */
    private static byte[] chat(int authorSize, String author, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bytes);
        body.writeInt(authorSize);
        body.write(author.getBytes(StandardCharsets.UTF_8));
        body.writeInt(text.length());
        body.write(text.getBytes(StandardCharsets.UTF_8));
        return bytes.toByteArray();
    }

    private ListView messages() {
        return activity.findViewById(R.id.listViewMessages);
    }

    /**
     * Registers a camera for ShadowCamera with the given facing and a sensor orientation of 90
     * degrees.
     */
    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Test
    public void listensToEachPacketTypeAndSkipsUnknownOnes() throws Exception {
        // Turned on so that the 150 ms vibration on an incoming message can be checked.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("vibrate_on_message", true).apply();
        start();
        // The body 00 00 3E 80 is the big-endian int 0x3E80, that is 62 * 256 + 128 = 16000.
        packet(0, new byte[]{0, 0, 0x3e, (byte) 0x80});
        packet(1, new byte[]{1, 0, 2, 0});
        await(() -> TestSupport.track(session.fragment()) != null && TestSupport.track(session.fragment()).getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
        assertEquals(16000, TestSupport.track(session.fragment()).getSampleRate());

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 50, jpeg);
        packet(2, jpeg.toByteArray());
        ImageView received = activity.findViewById(R.id.imageViewReceived);
        await(() -> received.getDrawable() != null);
        assertEquals(4, ((BitmapDrawable) received.getDrawable()).getBitmap().getWidth());

        // Unknown type 9: its three bytes are skipped by the length, so the chat packet after it
        // still parses and the session lives on.
        packet(9, new byte[]{7, 7, 7});
        packet(3, chat(4, "Peer", "hello"));
        await(() -> messages().getAdapter().getCount() == 1);
        Message message = (Message) messages().getAdapter().getItem(0);
        assertEquals("Peer", message.getAuthor());
        assertEquals("hello", message.getMessage());
        assertFalse(message.isMine());
        // An incoming message sets an animation on the message button.
        assertNotNull(activity.findViewById(R.id.buttonMessage).getAnimation());
        await(() -> shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() == 150);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aNegativeOrHugePacketSizeOrAnAuthorPastThePacketEndsTheSession() throws Exception {
        start();
        out.writeByte(1);
        // A length of -1 cannot be a body size, and the screen must finish rather than try to read
        // it.
        out.writeInt(-1);
        out.flush();
        await(activity::isFinishing);

        start();
        out.writeByte(2);
        // A length of Integer.MAX_VALUE likewise ends the session instead of being read.
        out.writeInt(Integer.MAX_VALUE);
        out.flush();
        await(activity::isFinishing);

        start();
        // The body is 4 + 4 + 4 + 5 = 17 bytes long, so an author size of 100 points past its end.
        packet(3, chat(100, "Peer", "hello"));
        await(activity::isFinishing);
    }

    @Test
    public void sendIsEnabledOnlyForTextAndWritesAMessagePacketWithTheUserName() throws Exception {
        start();
        View send = activity.findViewById(R.id.buttonSend);
        EditText text = activity.findViewById(R.id.editTextMessage);
        // Send stays off for empty and blank text; " hi " enables it and goes out trimmed, as the
        // text length of 2 below shows.
        assertFalse(send.isEnabled());
        text.setText("   ");
        assertFalse(send.isEnabled());
        text.setText(" hi ");
        assertTrue(send.isEnabled());
        send.performClick();

        assertEquals(3, in.readByte());
        // Body length: two 4-byte size fields, 6 bytes of "Tester" and 2 of "hi", 16 in all.
        assertEquals(8 + 6 + 2, in.readInt());
        assertEquals(6, in.readInt());
        byte[] author = new byte[6];
        in.readFully(author);
        // The wire carries the user name, while the local row shows R.string.me as its author
        // instead.
        assertEquals("Tester", new String(author, StandardCharsets.UTF_8));
        assertEquals(2, in.readInt());
        assertEquals('h', in.readByte());
        assertEquals('i', in.readByte());
        // idle() lets the posted list update run before the adapter is read.
        idle();
        Message mine = (Message) messages().getAdapter().getItem(0);
        assertTrue(mine.isMine());
        assertEquals(activity.getString(R.string.me), mine.getAuthor());
        View row = messages().getAdapter().getView(0, null, messages());
        assertEquals(activity.getResources().getColor(R.color.my_message_color), ((ColorDrawable) row.getBackground()).getColor());
        // Each row shows its message's own time, not the time it is drawn at.
        ReflectionHelpers.setField(mine, "mTimestamp", mine.getTimestamp() - 3600000);
        // The row is rebuilt after the one-hour shift of 3600000 ms, so a row that showed the draw
        // time would fail the check.
        row = messages().getAdapter().getView(0, null, messages());
        assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(mine.getTimestamp())),
                ((TextView) row.findViewById(R.id.time)).getText().toString());
    }

    @Test
    public void speakSendsTheRatePacketOnceThenPcmPackets() throws Exception {
        TestSupport.recordSteadySamples();
        start();
        activity.findViewById(R.id.buttonSpeak).performClick();
        // Type 0, length 4, then the rate: the rate packet comes before all audio.
        assertEquals(0, in.readByte());
        assertEquals(4, in.readInt());
        assertEquals(UtilsAndConstants.calculateDefaultSampleRate(), in.readInt());
        assertEquals(1, in.readByte());
        int size = in.readInt();
        assertTrue(size > 0);
        // The first two PCM bytes, 0x02 and 0x01, depend on the samples
        // TestSupport.recordSteadySamples sets up.
        assertEquals(0x02, in.readByte());
        assertEquals(0x01, in.readByte());
        in.skipBytes(size - 2);
        // The next packet is PCM again, so the rate packet is sent only once.
        assertEquals(1, in.readByte());
        activity.findViewById(R.id.buttonSpeak).performClick();
        assertEquals(R.drawable.ic_speak_off, drawableOf(activity.findViewById(R.id.buttonSpeak)));
    }

    @Test
    public void aRecorderThatCannotStartTellsTheUserThenCloses() throws Exception {
        // Stored as a string; at 1000 the recorder cannot start, which leads to the
        // initialization-error dialog.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sample_rate", "1000").apply();
        start();
        activity.findViewById(R.id.buttonSpeak).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.initialization_error), shadowOf(alert).getMessage().toString());
        // Confirming the dialog ends the session the way a socket failure does, with the
        // connection-error toast.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);
        assertEquals(activity.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraSendsPreviewFramesAndOffersResolutionsAndTheOtherCamera() throws Exception {
        // Back camera 0 and front camera 1 give the switch button a second camera to turn to.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        start();
        View camera = activity.findViewById(R.id.buttonCamera);
        camera.performClick();
        idle();
        // Turning the camera on the first time shows the scale-down-resolution notice.
        assertEquals(activity.getString(R.string.scale_down_res), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(R.drawable.ic_camera_on, drawableOf(camera));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.previewContainer).getVisibility());

        ViewGroup preview = activity.findViewById(R.id.surfaceViewPreview);
        // The preview fills the view from its own origin, wherever the view stands.
        preview.layout(10, 20, 110, 220);
        View surface = preview.getChildAt(0);
        assertEquals(new Rect(0, 0, 100, 200), new Rect(surface.getLeft(), surface.getTop(), surface.getRight(), surface.getBottom()));
        Camera opened = ReflectionHelpers.getField(preview, "mCamera");
        Camera.Size size = opened.getParameters().getPreviewSize();
        // A YUV 4:2:0 frame holds width * height * 3 / 2 bytes; for example, 320 x 240 gives
        // 115200.
        shadowOf(opened).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        // With off and torch supported, the flash button switches between those two, as the two
        // clicks show.
        shadowOf(opened.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        activity.findViewById(R.id.buttonFlash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, opened.getParameters().getFlashMode());
        activity.findViewById(R.id.buttonFlash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, opened.getParameters().getFlashMode());

        assertEquals(2, in.readByte());
        // Robolectric's YuvImage encodes no bytes, so only the packet's frame is checked here.
        in.readFully(new byte[in.readInt()]);

        activity.findViewById(R.id.buttonCameraResolution).performClick();
        idle();
        androidx.appcompat.app.AlertDialog chooser = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView sizes = chooser.getListView();
        java.util.List<Camera.Size> available = opened.getParameters().getSupportedPreviewSizes();
        // Sizes are ordered by area: the smallest is listed first, labelled height before width,
        // and choosing it stores its width.
        Camera.Size smallest = java.util.Collections.min(available, (a, b) -> a.width * a.height - b.width * b.height);
        assertEquals(smallest.height + " x " + smallest.width, sizes.getAdapter().getItem(0));
        sizes.performItemClick(null, 0, 0);
        assertEquals(smallest.width, PreferenceManager.getDefaultSharedPreferences(app).getInt("width", -1));

        // Switching opens camera 1, the front one, and the button's icon becomes the rear camera,
        // which it would switch back to.
        activity.findViewById(R.id.buttonRevertCamera).performClick();
        assertEquals(R.drawable.ic_camera_rear, shadowOf(((ImageView) activity.findViewById(R.id.buttonRevertCamera)).getDrawable()).getCreatedFromResId());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        Thread.sleep(1100);
        camera.performClick();
        idle();
        // Turning the camera off again hides the preview but keeps its layout space, as INVISIBLE.
        assertEquals(R.drawable.ic_camera_off, drawableOf(camera));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.previewContainer).getVisibility());
    }

    @Test
    public void withoutACameraTheCameraButtonIsDisabled() throws Exception {
        start();
        assertFalse(activity.findViewById(R.id.buttonCamera).isEnabled());
    }

    @Test
    public void backClosesAnOpenDrawerBeforeLeaving() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The message button opens the chat drawer at the end edge.
        activity.findViewById(R.id.buttonMessage).performClick();
        // The drawer slides as it is drawn, and Robolectric draws nothing: its scroll is driven here.
        await(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.END);
        });
        // The first back only closes the drawer, so the screen stays; the second back leaves.
        activity.onBackPressed();
        await(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(GravityCompat.END);
        });
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingTheBodyOrPictureInPictureHidesAndShowsTheControls() throws Exception {
        start();
        View speak = activity.findViewById(R.id.buttonSpeak);
        View body = activity.findViewById(R.id.body);
        // Each tap on the body toggles the controls: they are pushed down (positive translationY)
        // and then brought back to 0.
        body.performClick();
        idle();
        assertTrue(speak.getTranslationY() > 0);
        body.performClick();
        idle();
        assertEquals(0f, speak.getTranslationY(), 0f);

        // userLeaving() fires onUserLeaveHint, which enters picture-in-picture in camera mode; the
        // mode change is then delivered by hand and hides the controls.
        session.controller.userLeaving();
        assertTrue(activity.isInPictureInPictureMode());
        activity.onPictureInPictureModeChanged(true, new Configuration());
        idle();
        assertTrue(speak.getTranslationY() > 0);
    }

    @Test
    public void leavingClosesTheSocketAndLogsTheVideoTimeSpent() throws Exception {
        start();
        session.controller.pause().stop().destroy();
        // Any mode other than audio is logged as video.
        assertEquals(-1, peer.getInputStream().read());
        String event = ShadowLog.getLogsForTag("Answers").get(0).msg;
        assertTrue(event, event.startsWith("TimeSpent{mode=video, socketType=wifi, time="));
    }
}
