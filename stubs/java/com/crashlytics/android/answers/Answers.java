// Stand-in for Fabric Answers (com.crashlytics.android.answers), analytics, which is not served.
// Each logged event is written to android.util.Log.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    private void logEvent(AnswersEvent<?> event) {
        Log.i("Answers", event.toString());
    }

    public void logCustom(CustomEvent event) { logEvent(event); }
    public void logPurchase(PurchaseEvent event) { logEvent(event); }
    public void logLogin(LoginEvent event) { logEvent(event); }
    public void logShare(ShareEvent event) { logEvent(event); }
    public void logInvite(InviteEvent event) { logEvent(event); }
    public void logSignUp(SignUpEvent event) { logEvent(event); }
    public void logLevelStart(LevelStartEvent event) { logEvent(event); }
    public void logLevelEnd(LevelEndEvent event) { logEvent(event); }
    public void logAddToCart(AddToCartEvent event) { logEvent(event); }
    public void logStartCheckout(StartCheckoutEvent event) { logEvent(event); }
    public void logRating(RatingEvent event) { logEvent(event); }
    public void logContentView(ContentViewEvent event) { logEvent(event); }
    public void logSearch(SearchEvent event) { logEvent(event); }
}
