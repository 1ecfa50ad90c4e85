// Stand-in for Fabric Answers (com.crashlytics.android.answers): the built-in login event.
package com.crashlytics.android.answers;

public class LoginEvent extends PredefinedEvent<LoginEvent> {
    public LoginEvent putMethod(String method) {
        return putPredefined("method", method);
    }

    public LoginEvent putSuccess(boolean success) {
        return putPredefined("success", success);
    }
}
