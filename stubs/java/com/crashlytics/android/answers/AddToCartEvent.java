// Stand-in for Fabric Answers (com.crashlytics.android.answers): a built-in event type (custom attributes only).
package com.crashlytics.android.answers;

public class AddToCartEvent extends PredefinedEvent<AddToCartEvent> {
}
