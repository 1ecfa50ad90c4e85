// Stand-in for Fabric Answers (com.crashlytics.android.answers): base of the built-in event types.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class PredefinedEvent<T extends PredefinedEvent> extends AnswersEvent<T> {
    final Map<String, Object> predefinedAttributes = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    T putPredefined(String key, Object value) {
        predefinedAttributes.put(key, value);
        return (T) this;
    }

    @Override
    public String toString() {
        return eventName() + predefinedAttributes + attributes;
    }
}
