/*
 * Checks the main screen and the screens it opens: the start-up look, the permission gates of the
 * audio and camera buttons, settings defaults, the tutorial walk-through and sharing. Each test
 * starts a fresh MainActivity through TestSupport. The helpers read the fragment in the container
 * after idling, answer the last permission request with a single result for every permission, and
 * tell which drawable resource the connect screen's background was built from, which shows the
 * mode it opened in.
 */
package it.bribenia.walkietooth;

import static it.bribenia.walkietooth.TestSupport.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import it.bribenia.walkietooth.activities.MainActivity;
import it.bribenia.walkietooth.fragments.ConnectFragment;
import it.bribenia.walkietooth.fragments.InfoFragment;
import it.bribenia.walkietooth.fragments.MainFragment;
import it.bribenia.walkietooth.fragments.SettingsFragment;
import it.bribenia.walkietooth.fragments.TutorialFragment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Idles first so pending fragment transactions have been committed before the container is
     * read.
     */
    private static Fragment shown(MainActivity activity) {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Fills every requested permission with the same result, so one call answers a request for
     * several permissions, such as the camera button's two.
     */
    private static void answerPermissions(MainActivity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * Compares by resource id, since drawables cannot be compared directly; the id shows whether
     * the screen opened for audio or camera.
     */
    private static int backgroundOf(MainActivity activity) {
        ImageView background = activity.findViewById(R.id.imageViewConnectBackground);
        return shadowOf(background.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startShowsPulsingMainScreenWithTintedStatusBar() {
        MainActivity activity = TestSupport.startMain();
        assertTrue(shown(activity) instanceof MainFragment);
        assertNotNull(activity.findViewById(R.id.imageViewCircle).getAnimation());
        // A non-zero mask means the translucent status bar flag is set on the window.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @Test
    public void audioButtonAsksForTheMicrophoneAndOpensTheConnectScreenOnlyWhenGranted() {
        MainActivity activity = TestSupport.startMain();
        activity.findViewById(R.id.buttonConnectAudio).performClick();
        // The audio button asks for the microphone and nothing else.
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        answerPermissions(activity, PackageManager.PERMISSION_DENIED);
        // After a denial the main screen stays put.
        assertTrue(shown(activity) instanceof MainFragment);

        // A fresh activity for the granted case, so the earlier denied request plays no part.
        activity = TestSupport.startMain();
        activity.findViewById(R.id.buttonConnectAudio).performClick();
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(shown(activity) instanceof ConnectFragment);
        assertEquals(R.drawable.ic_mic_big, backgroundOf(activity));
    }

    @Test
    public void cameraButtonAsksForBothPermissionsAndOpensTheConnectScreenInCameraMode() {
        // The microphone is already granted, yet the camera button still lists both permissions in
        // its request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = TestSupport.startMain();
        activity.findViewById(R.id.buttonConnectCamera).performClick();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(shown(activity) instanceof ConnectFragment);
        assertEquals(R.drawable.ic_camera_big, backgroundOf(activity));
    }

    @Test
    public void settingsOfferRecordableRatesAndTheSwitchesWithTheirDefaults() {
        MainActivity activity = TestSupport.startMain();
        activity.findViewById(R.id.buttonSettings).performClick();
        SettingsFragment settings = (SettingsFragment) shown(activity);
        ListPreference rates = settings.findPreference("sample_rate");
        assertEquals("8000 Hz", rates.getEntries()[0].toString());
        assertEquals("8000", rates.getEntryValues()[0].toString());
        // Voice filter is the only switch that starts on; the loop below checks the others start
        // off.
        assertTrue(((SwitchPreferenceCompat) settings.findPreference("voice_filter")).isChecked());
        for (String key : new String[]{"push_to_talk", "use_volume_buttons", "sound_on_message", "vibrate_on_message"}) {
            // Passing the key as the message names the switch that failed.
            assertFalse(key, ((SwitchPreferenceCompat) settings.findPreference(key)).isChecked());
        }
    }

    @Test
    public void infoOpensTheTutorialWhoseTapsWalkTheStepsAndTheLastReturns() {
        MainActivity activity = TestSupport.startMain();
        activity.findViewById(R.id.buttonInfo).performClick();
        assertTrue(shown(activity) instanceof InfoFragment);
        activity.findViewById(R.id.buttonTutorial).performClick();
        assertTrue(shown(activity) instanceof TutorialFragment);

        View tutorialView = activity.findViewById(R.id.tutorialView);
        TextView text = activity.findViewById(R.id.textViewTutorial);
        assertEquals(activity.getString(R.string.tutorial_00_choose_mode), text.getText().toString());
        // Fifteen taps move the tutorial from step 0 to its last step, 15.
        for (int step = 1; step <= 15; step++) {
            tutorialView.performClick();
            idle();
        }
        assertEquals(activity.getString(R.string.tutorial_15_end), text.getText().toString());
        assertEquals(1500, ((android.widget.ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
        // Taken off the screen and put back, the shade draws no recycled bitmap, which a phone refuses.
        ViewGroup parent = (ViewGroup) tutorialView.getParent();
        // Puts the view back at its old index, so only the detach and reattach change.
        int index = parent.indexOfChild(tutorialView);
        parent.removeView(tutorialView);
        parent.addView(tutorialView, index);
        Drawable shade = tutorialView.getBackground();
        assertFalse(shade instanceof BitmapDrawable && ((BitmapDrawable) shade).getBitmap().isRecycled());
        // A tap on the last step leaves the tutorial and returns to the info screen.
        tutorialView.performClick();
        assertTrue(shown(activity) instanceof InfoFragment);
    }

    @Test
    public void shareStartsAChooserWithTheStoreLink() {
        MainActivity activity = TestSupport.startMain();
        activity.findViewById(R.id.buttonShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        // The shared text must end with the store's details link for this app's package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=it.bribenia.walkietooth"));
    }
}
