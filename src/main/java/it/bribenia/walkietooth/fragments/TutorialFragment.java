/*
 * Runs a step-by-step tutorial that previews the app's own screens inside a container and walks
 * the user through their controls one tap at a time. onCreateView inflates the layout, caches the
 * views and sizes the progress bar. onViewCreated then loads the main-screen layout into the
 * container and puts a click listener on the tutorial overlay. Each tap advances a counter held by
 * that listener, moves the overlay's highlight, changes the caption and animates both the caption
 * and the progress bar. The tap after the last caption pops this fragment off the back stack.
 */
package it.bribenia.walkietooth.fragments;

import android.animation.ObjectAnimator;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import it.bribenia.walkietooth.R;
import it.bribenia.walkietooth.widgets.TutorialView;

public class TutorialFragment extends Fragment {
    /**
     * Holds the previewed screen layout. Its children are replaced while the tutorial runs, but
     * the container object stays the same, so the overlay's parent reference stays valid.
     */
    private ViewGroup layoutContainer;
    private TextView textViewTutorial;
    private ProgressBar progressBar;
    private TutorialView tutorialView;

    public static TutorialFragment newInstance() {
        return new TutorialFragment();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // There are fifteen counted steps at 100 progress units each. The listener stops counting
        // at step 15, and 15 × 100 = 1500 fills the bar on the final caption.
        final int PROGRESS_MAX = 1500;

        View view = inflater.inflate(R.layout.fragment_tutorial, container, false);

        layoutContainer = view.findViewById(R.id.layoutContainer);
        textViewTutorial = view.findViewById(R.id.textViewTutorial);
        progressBar = view.findViewById(R.id.progressBar);
        tutorialView = view.findViewById(R.id.tutorialView);

        progressBar.setMax(PROGRESS_MAX);
        // Tints only the progress drawable. SRC_IN keeps the drawable's shape and replaces its
        // colour with light blue.
        progressBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.light_blue), PorterDuff.Mode.SRC_IN);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Started here rather than in onCreateView so every cached view exists before the
        // container is filled and the listener is set.
        showTutorial();
    }

    private void animateTextView() {
        // Shrinks from ten times to normal size while fading in. The pivot is the view's centre in
        // pixels, taken from its current width and height.
        ScaleAnimation scale = new ScaleAnimation(10, 1, 10, 1, textViewTutorial.getWidth() / 2f, textViewTutorial.getHeight() / 2f);
        AlphaAnimation alpha = new AlphaAnimation(0, 1);

        // Passing true makes the set's decelerate interpolator and 200 ms duration apply to both
        // the scale and the fade.
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(scale);
        set.addAnimation(alpha);
        set.setInterpolator(new DecelerateInterpolator());
        set.setDuration(200);
        textViewTutorial.startAnimation(set);
    }

    private void showTutorial() {
        progressBar.setProgress(0);
        layoutContainer.removeAllViews();
        layoutContainer.addView(LayoutInflater.from(getContext()).inflate(R.layout.fragment_main, layoutContainer, false));
        textViewTutorial.setVisibility(View.VISIBLE);
        textViewTutorial.setText(R.string.tutorial_00_choose_mode);
        tutorialView.setOnClickListener(new View.OnClickListener() {
            // The counter lives in the listener, so each call to showTutorial starts again at step
            // 0.
            int step = 0;

            @Override
            public void onClick(View view) {
                switch (step) {
                    case 0:
                        // The overlay is given the container once, before its first highlight
                        // move. Later steps only move the highlight.
                        tutorialView.setParentView(layoutContainer);
                        tutorialView.moveHoleOnView(R.id.buttonConnectAudio);
                        textViewTutorial.setText(R.string.tutorial_01_mode_audio);
                        break;
                    case 1:
                        tutorialView.moveHoleOnView(R.id.buttonConnectCamera);
                        textViewTutorial.setText(R.string.tutorial_02_mode_camera);
                        break;
                    case 2:
                        // From this step on, the preview shows the connect layout instead of the
                        // main one, and the following steps point at controls by their ids.
                        layoutContainer.removeAllViews();
                        layoutContainer.addView(LayoutInflater.from(getContext()).inflate(R.layout.fragment_connect, layoutContainer, false));
                        tutorialView.moveHoleOnView(-1);
                        textViewTutorial.setText(R.string.tutorial_03_choose_role);
                        break;
                    case 3:
                        tutorialView.moveHoleOnView(R.id.bluetoothButtonsContainer);
                        textViewTutorial.setText(R.string.tutorial_04_mode_bluetooth);
                        break;
                    case 4:
                        tutorialView.moveHoleOnView(R.id.buttonWiFiDirect);
                        textViewTutorial.setText(R.string.tutorial_05_mode_wifi_direct);
                        break;
                    case 5:
                        tutorialView.moveHoleOnView(R.id.wifiButtonsContainer);
                        textViewTutorial.setText(R.string.tutorial_06_mode_wifi_connection);
                        break;
                    case 6:
                        tutorialView.moveHoleOnView(R.id.hotspotButtonsContainer);
                        textViewTutorial.setText(R.string.tutorial_07_mode_hotspot);
                        break;
                    case 7:
                        tutorialView.moveHoleOnView(R.id.buttonBluetoothServer);
                        textViewTutorial.setText(R.string.tutorial_08_role_bluetooth_server);
                        break;
                    case 8:
                        tutorialView.moveHoleOnView(R.id.buttonBluetoothClient);
                        textViewTutorial.setText(R.string.tutorial_09_role_bluetooth_client);
                        break;
                    case 9:
                        tutorialView.moveHoleOnView(R.id.buttonWiFiDirect);
                        textViewTutorial.setText(R.string.tutorial_10_role_wifi_direct);
                        break;
                    case 10:
                        tutorialView.moveHoleOnView(R.id.buttonWiFiServer);
                        textViewTutorial.setText(R.string.tutorial_11_role_wifi_server);
                        break;
                    case 11:
                        tutorialView.moveHoleOnView(R.id.buttonWiFiClient);
                        textViewTutorial.setText(R.string.tutorial_12_role_wifi_client);
                        break;
                    case 12:
                        tutorialView.moveHoleOnView(R.id.buttonHotspotServer);
                        textViewTutorial.setText(R.string.tutorial_13_role_hotspot_server);
                        break;
                    case 13:
                        tutorialView.moveHoleOnView(R.id.buttonHotspotClient);
                        textViewTutorial.setText(R.string.tutorial_14_role_hotspot_client);
                        break;
                    case 14:
                        tutorialView.moveHoleOnView(-1);
                        textViewTutorial.setText(R.string.tutorial_15_end);
                        break;
                    case 15:
                        // Returns before the increment and the animations, so the bar stays at
                        // 1500 as the fragment leaves.
                        hideTutorial();
                        return;
                }
                // Example: the first tap runs case 0 and leaves step at 1, so the bar animates to
                // 100 of 1500.
                step++;

                animateTextView();
                // Animates the progress property from its current value to the new target, over
                // the same 200 ms as the caption.
                ObjectAnimator progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", step * 100);
                progressAnimator.setDuration(200);
                progressAnimator.setInterpolator(new DecelerateInterpolator());
                progressAnimator.start();
            }
        });
    }

    private void hideTutorial() {
        try {
            // Pops synchronously. An IllegalStateException is caught and dropped, and because step
            // stays at 15, the next tap tries the pop again.
            getFragmentManager().popBackStackImmediate();
        } catch (IllegalStateException e) {}
    }
}
