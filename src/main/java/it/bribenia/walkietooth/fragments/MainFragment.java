/*
 * Shows the home screen. Its buttons open the audio or camera connect screen, settings or info
 * through MainActivity.loadFragment, or send a share intent. Before connecting, it checks the
 * runtime permissions each mode needs; if they are missing, it requests them, and
 * onRequestPermissionsResult continues to the same screen only when every requested permission is
 * granted. A pulse animation on a circle view runs between onStart and onStop.
 */
package it.bribenia.walkietooth.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import it.bribenia.walkietooth.R;
import it.bribenia.walkietooth.activities.MainActivity;
import it.bribenia.walkietooth.utils.UtilsAndConstants;

import java.lang.ref.WeakReference;

public class MainFragment extends Fragment implements View.OnClickListener {

    /**
     * Request codes that tell onRequestPermissionsResult which connect mode was asked for.
     */
    private static final int REQUEST_PERMISSION_AUDIO = 11;
    private static final int REQUEST_PERMISSION_AUDIO_CAMERA = 12;

    private WeakReference<MainActivity> mainActivity;
    private View imageViewCircle;

    public MainFragment() {
    }


    public static MainFragment newInstance() {
        return new MainFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_main, container, false);

        View buttonConnectWalkie = view.findViewById(R.id.buttonConnectAudio);
        View buttonConnectCamera = view.findViewById(R.id.buttonConnectCamera);
        View buttonSettings = view.findViewById(R.id.buttonSettings);
        View buttonInfo = view.findViewById(R.id.buttonInfo);
        View buttonShare = view.findViewById(R.id.buttonShare);
        this.imageViewCircle = view.findViewById(R.id.imageViewCircle);

        buttonConnectWalkie.setOnClickListener(this);
        buttonConnectCamera.setOnClickListener(this);
        buttonSettings.setOnClickListener(this);
        buttonInfo.setOnClickListener(this);
        buttonShare.setOnClickListener(this);

        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The activity is held through a weak reference, and it is cast, so this fragment must be
        // hosted by MainActivity.
        this.mainActivity = new WeakReference<>((MainActivity) getActivity());
    }


    @Override
    public void onStart() {
        super.onStart();

        // The pulse starts in onStart and is cleared in onStop, so it runs only while the fragment
        // is visible.
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.pulse);
        this.imageViewCircle.startAnimation(animation);
    }


    @Override
    public void onStop() {
        super.onStop();

        this.imageViewCircle.clearAnimation();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonConnectAudio : {
                int hasRecordAudioPermission = ContextCompat.checkSelfPermission(this.mainActivity.get(), Manifest.permission.RECORD_AUDIO);
                if (hasRecordAudioPermission != PackageManager.PERMISSION_GRANTED) {
                    // Requesting through the fragment sends the answer to this fragment's
                    // onRequestPermissionsResult. The click ends here, and navigation resumes
                    // there.
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION_AUDIO);
                    return;
                }
                this.mainActivity.get().loadFragment(true, ConnectFragment.newInstance(UtilsAndConstants.MODE_AUDIO));
                break;
            }
            case R.id.buttonConnectCamera : {
                int hasRecordAudioPermission = ContextCompat.checkSelfPermission(this.mainActivity.get(), Manifest.permission.RECORD_AUDIO);
                int hasCameraPermission = ContextCompat.checkSelfPermission(this.mainActivity.get(), Manifest.permission.CAMERA);
                // Camera mode needs both microphone and camera. If either one is missing, both are
                // asked for again together.
                if (hasRecordAudioPermission != PackageManager.PERMISSION_GRANTED || hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, REQUEST_PERMISSION_AUDIO_CAMERA);
                    return;
                }
                this.mainActivity.get().loadFragment(true, ConnectFragment.newInstance(UtilsAndConstants.MODE_CAMERA));
                break;
            }
            case R.id.buttonSettings : {
                this.mainActivity.get().loadFragment(true, new SettingsFragment());
                break;
            }
            case R.id.buttonInfo : {
                this.mainActivity.get().loadFragment(true, new InfoFragment());
                break;
            }
            case R.id.buttonShare : {
                // A plain-text link is shared through the system chooser; a null title uses the
                // default chooser heading.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=it.bribenia.walkietooth");
                startActivity(Intent.createChooser(intent, null));
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_AUDIO:
                // Navigation only happens if every requested permission was granted; the length
                // check matches the number asked for. On denial or a cancelled dialog nothing
                // happens, and the user has to tap again.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.mainActivity.get().loadFragment(true, ConnectFragment.newInstance(UtilsAndConstants.MODE_AUDIO));
                }
                break;
            case REQUEST_PERMISSION_AUDIO_CAMERA:
                if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    this.mainActivity.get().loadFragment(true, ConnectFragment.newInstance(UtilsAndConstants.MODE_CAMERA));
                }
                break;
        }
    }
}
