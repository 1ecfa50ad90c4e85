// Stand-in for Fabric Answers (com.crashlytics.android.answers): an event with a name of its own.
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {
    private final String eventName;

    public CustomEvent(String eventName) {
        this.eventName = eventName;
    }

    public String getCustomType() {
        return eventName;
    }

    @Override
    String eventName() {
        return eventName;
    }
}
