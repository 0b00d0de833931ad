/*
 * Builds an Answers custom event named TimeSpent that records a mode (MODE_VIDEO or MODE_AUDIO), a
 * socket type and a time.
 */
package it.bribenia.walkietooth.model;

import com.crashlytics.android.answers.CustomEvent;

public class TimeSpentEvent extends CustomEvent {
    private static final String EVENT_NAME = "TimeSpent";

    public static final String MODE_VIDEO = "video";
    public static final String MODE_AUDIO = "audio";

    public TimeSpentEvent(String mode, String socketType, int time) {
        super(EVENT_NAME);
        this.putCustomAttribute("mode", mode);
        this.putCustomAttribute("socketType", socketType);
        // The time is stored as a number attribute. Its unit is whatever the caller passes.
        this.putCustomAttribute("time", time);
    }
}
