/*
 * Reads the mode from its intent, closes with an error toast when SocketMediator holds no socket,
 * and otherwise adds the camera or audio fragment on first creation only. Key and back events go
 * first to the shown fragment when it implements the matching listener, and fall back to the
 * default handling when it declines. Camera mode enters picture-in-picture when the user leaves,
 * and onDestroy logs the seconds spent together with the mode and the socket type.
 */
package it.bribenia.walkietooth.activities;

import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.crashlytics.android.answers.Answers;

import it.bribenia.walkietooth.R;
import it.bribenia.walkietooth.fragments.CommunicationAudioFragment;
import it.bribenia.walkietooth.fragments.CommunicationCameraFragment;
import it.bribenia.walkietooth.interfaces.KeyListener;
import it.bribenia.walkietooth.misc.OnBackPressedListener;
import it.bribenia.walkietooth.misc.SocketMediator;
import it.bribenia.walkietooth.model.TimeSpentEvent;
import it.bribenia.walkietooth.utils.UtilsAndConstants;

/**
 * Hosts the audio or camera screen over the socket held by SocketMediator, and closes that socket
 * when it goes.
 */
public class CommunicationActivity extends BaseActivity {
    /**
     * Read with MODE_AUDIO as the default, so an intent without this extra opens the audio screen.
     */
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_USERNAME = "username";

    private int mMode;
    private String mSocketType;
    private long mStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        mMode = getIntent().getIntExtra(EXTRA_MODE, UtilsAndConstants.MODE_AUDIO);
        // Taken before the socket check, so onDestroy has a start time even when the screen closes
        // at once.
        mStartTime = SystemClock.elapsedRealtime();
        // Without a socket the fragments cannot build their screens: tell the user and close.
        if (SocketMediator.getSocket() == null) {
            closeBluetoothSocket(true);
            return;
        }
        mSocketType = SocketMediator.getSocket().getSocketType();
        // After recreation the fragment manager restores the shown fragment itself; adding another
        // here would stack a second one in the container.
        if (savedInstanceState == null) {
            Fragment fragment = mMode == UtilsAndConstants.MODE_CAMERA
                    ? CommunicationCameraFragment.newInstance(getIntent().getStringExtra(EXTRA_USERNAME))
                    : CommunicationAudioFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    private Fragment getShownFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Fragment fragment = getShownFragment();
        // A fragment that returns true consumes the key; otherwise the Activity's own handling
        // runs.
        if (fragment instanceof KeyListener && ((KeyListener) fragment).onKeyDown(keyCode)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Fragment fragment = getShownFragment();
        if (fragment instanceof KeyListener && ((KeyListener) fragment).onKeyUp(keyCode)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getShownFragment();
        if (fragment instanceof OnBackPressedListener && ((OnBackPressedListener) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (mMode == UtilsAndConstants.MODE_CAMERA && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            enterPictureInPictureMode();
        }
    }

    /**
     * Called from the socket threads too, possibly more than once.
     */
    public void closeBluetoothSocket(final boolean showError) {
        runOnUiThread(() -> {
            SocketMediator.setSocket(null);
            // finish() makes isFinishing() true, so when several threads report a failure, only
            // the first queued call shows the toast.
            if (showError && !isFinishing()) {
                Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_LONG).show();
            }
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the socket again for exits that never pass through closeBluetoothSocket, such as
        // leaving with back.
        SocketMediator.setSocket(null);
        // Whole seconds, truncated: 2999 ms since mStartTime logs 2.
        int seconds = (int) ((SystemClock.elapsedRealtime() - mStartTime) / 1000);
        // Any mode other than MODE_AUDIO is logged as video.
        String mode = mMode == UtilsAndConstants.MODE_AUDIO ? TimeSpentEvent.MODE_AUDIO : TimeSpentEvent.MODE_VIDEO;
        Answers.getInstance().logCustom(new TimeSpentEvent(mode, mSocketType, seconds));
    }
}
