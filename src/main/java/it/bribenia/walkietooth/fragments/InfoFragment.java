/*
 * Shows the info layout, whose tutorial button opens the tutorial screen on the back stack so that
 * back returns here.
 */
package it.bribenia.walkietooth.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import it.bribenia.walkietooth.R;
import it.bribenia.walkietooth.activities.MainActivity;

public class InfoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // on the tap.
        view.findViewById(R.id.buttonTutorial).setOnClickListener(v ->
                ((MainActivity) getActivity()).loadFragment(true, TutorialFragment.newInstance()));
        return view;
    }
}
