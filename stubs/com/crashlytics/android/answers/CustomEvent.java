// Stand-in for the analytics library's custom event, which no registry here serves: it keeps the
// event's name and attributes so that Answers can log them.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent {
    private final String mName;
    private final Map<String, Object> mAttributes = new LinkedHashMap<>();

    public CustomEvent(String name) {
        mName = name;
    }

    public void putCustomAttribute(String key, String value) {
        mAttributes.put(key, value);
    }

    public void putCustomAttribute(String key, Number value) {
        mAttributes.put(key, value);
    }

    @Override
    public String toString() {
        return mName + mAttributes;
    }
}
