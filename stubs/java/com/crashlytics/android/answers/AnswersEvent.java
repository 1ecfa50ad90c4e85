// Stand-in for Fabric Answers (com.crashlytics.android.answers), analytics, which is not served.
// An event keeps its custom attributes; Answers writes it to android.util.Log.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AnswersEvent<T extends AnswersEvent> {
    final Map<String, Object> attributes = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public T putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T putCustomAttribute(String key, Number value) {
        attributes.put(key, value);
        return (T) this;
    }

    String eventName() {
        return getClass().getSimpleName();
    }

    @Override
    public String toString() {
        return eventName() + attributes;
    }
}
