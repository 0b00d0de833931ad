package it.bribenia.walkietooth.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Build;

import it.bribenia.walkietooth.R;

public class UtilsAndConstants {

	/**
	 * Shared Preference Key for storing the last used IP address
	 */
	public static final String PREF_LAST_IP_ADDRESS = "last_ip";

	/**
	 * Shared Preference Key for storing user's audio sample rate
	 */
	public static final String PREF_SAMPLE_RATE = "sample_rate";

	/**
	 * Shared Preference Key for storing user's desire to vibrate on message
	 */
	public static final String PREF_VIBRATE_ON_MESSAGE = "vibrate_on_message";

	/**
	 * Shared Preference Key for storing user's desire to use low pass filter on voice samples
	 */
	public static final String PREF_VOICE_FILTER = "voice_filter";

	/**
	 * Shared Preference Key for storing desire to use push to talk
	 */
	public static final String PREF_PUSH_TO_TALK = "push_to_talk";

	/**
	 * Shared Preference Key for storing desire to enable sound on message
	 */
	public static final String PREF_SOUND_ON_MESSAGE = "sound_on_message";

	/**
	 * Shared Preference Key for enabling/disabling volume buttons as PTT
	 */
	public static final String PREF_USE_VOLUME_BUTTONS = "use_volume_buttons";

	/**
	 * The possible audio sample rates that we would like to try, in order of quality
	 */
	public static final int[] SAMPLE_RATES_IN_HZ = new int[]{8000, 11025, 16000, 22050, 44100, 48000};

	/**
	 * Default preference values
	 */
	public static final int DEFAULT_AUDIO_OUTPUT = 3;
	public static final boolean DEFAULT_VOICE_FILTER = true;
	public static final boolean DEFAULT_PUSH_TO_TALK = false;
	public static final boolean DEFAULT_USE_VOLUME_BUTTONS = false;

	/**
	 * Identifies the media type: either streaming audio or camera
	 */
	public static final int MODE_AUDIO = 0;
	public static final int MODE_CAMERA = 1;

	public static final int SERVER_CONNECTION_DURATION = 45;
	public static final int DISCOVERABLE_DURATION = 45;

	public static final String USERNAME = "Android";

	public static final String FIREBASE_NAME_TIME_SPENT = "timeSpent";

	/**
	 * Calculates a valid audio sample rate supported by the current device
	 *
	 * @return a valid sample rate or -1 if we could not find one
	 */
	public static int calculateDefaultSampleRate() {
		// Rates are tried in array order, so the lowest rate the recorder accepts is returned,
		// e.g. 8000 whenever 8000 Hz mono 16-bit works.
		for (int rate : SAMPLE_RATES_IN_HZ) {
			int bufferSize =
				AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			// getMinBufferSize returns a negative error code for an unsupported combination, so
			// only a positive size counts as a match.
			if (bufferSize > 0) {
				return rate;
			}
		}
		return -1;
	}

	/**
	 * Shows a simple modal popup
	 */
	public static void showAlert(Activity activity, int message,
															 DialogInterface.OnClickListener onClickListener,
															 DialogInterface.OnDismissListener onDismissListener) {
		// A cancel id of -1 means no negative button is added.
		showAlert(activity, message, android.R.string.ok, onClickListener, -1, null,
			onDismissListener);
	}

	public static void showAlert(Activity activity, int message,
															 int okButton, DialogInterface.OnClickListener onOkClickListener,
															 int cancelButton, DialogInterface.OnClickListener onCancelClickListener,
															 DialogInterface.OnDismissListener onDismissListener) {
		// Nothing is shown for a finishing activity, and none of the listeners will ever be
		// called.
		if (activity.isFinishing()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message);
		// Resource ids of 0 or below mean "no button", and the same check guards the coloring
		// below.
		if (okButton > 0) {
			builder.setPositiveButton(okButton, onOkClickListener);
		}
		if (cancelButton > 0) {
			builder.setNegativeButton(cancelButton, onCancelClickListener);
		}

		AlertDialog alertDialog = builder.create();
		if (onDismissListener != null) {
			alertDialog.setOnDismissListener(onDismissListener);
		}
		// Dialog buttons exist only after show(), so the text color is set afterwards.
		alertDialog.show();
		int color;
		// The getColor overload with a theme argument exists from API 23; older versions use the
		// single-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			color = activity.getResources().getColor(R.color.blue, null);
		} else {
			color = activity.getResources().getColor(R.color.blue);
		}
		// sets the color for the action buttons
		if (okButton > 0) {
			alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);
		}
		if (cancelButton > 0) {
			alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color);
		}
	}
}
