/*
 * Builds the settings screen from its XML resource and fills the sample-rate list with only the
 * rates this device can record. A rate is kept when AudioRecord reports a positive minimum buffer
 * size for mono 16-bit input. Each entry displays as the number followed by "Hz" and stores the
 * bare number, which CommunicationAudioFragment later parses as an int.
 */
package it.bribenia.walkietooth.fragments;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import it.bribenia.walkietooth.R;
import it.bribenia.walkietooth.utils.UtilsAndConstants;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);

        ListPreference listPreferenceSampleRate = findPreference(UtilsAndConstants.PREF_SAMPLE_RATE);
        List<String> possibleSampleRateHz = new ArrayList<>();
        for (int sampleRateHz : UtilsAndConstants.SAMPLE_RATES_IN_HZ) {
            // getMinBufferSize returns a negative error code for rates the hardware cannot record.
            if (AudioRecord.getMinBufferSize(sampleRateHz, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0) {
                // Sampling rate is supported: add it to list
                possibleSampleRateHz.add(sampleRateHz + "");
            }
        }
        String[] possibleSampleRatesArray = new String[possibleSampleRateHz.size()];
        String[] possibleSampleRatesValueArray = new String[possibleSampleRateHz.size()];
        // The two arrays stay in the same order: for example, the rate 16000 displays as "16000
        // Hz" and is saved as "16000".
        for (int i = 0; i < possibleSampleRateHz.size(); i++) {
            possibleSampleRatesArray[i] = possibleSampleRateHz.get(i) + " Hz";
            possibleSampleRatesValueArray[i] = possibleSampleRateHz.get(i);
        }
        listPreferenceSampleRate.setEntries(possibleSampleRatesArray);
        listPreferenceSampleRate.setEntryValues(possibleSampleRatesValueArray);
    }

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, String rootKey) {

    }
}
