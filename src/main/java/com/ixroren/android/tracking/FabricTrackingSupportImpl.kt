/*
 * Sends app events to the Answers analytics SDK. trackEvent accepts any Event but keeps only
 * FabricEvent instances, and passes their wrapped AnswersEvent to a private extension that calls
 * the matching typed Answers log method. Other event kinds are dropped with no message, while an
 * Answers event of an unlisted subtype is reported through the logger and is not sent.
 */
package com.ixroren.android.tracking

import com.crashlytics.android.answers.AddToCartEvent
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.AnswersEvent
import com.crashlytics.android.answers.ContentViewEvent
import com.crashlytics.android.answers.CustomEvent
import com.crashlytics.android.answers.InviteEvent
import com.crashlytics.android.answers.LevelEndEvent
import com.crashlytics.android.answers.LevelStartEvent
import com.crashlytics.android.answers.LoginEvent
import com.crashlytics.android.answers.PurchaseEvent
import com.crashlytics.android.answers.RatingEvent
import com.crashlytics.android.answers.SearchEvent
import com.crashlytics.android.answers.ShareEvent
import com.crashlytics.android.answers.SignUpEvent
import com.crashlytics.android.answers.StartCheckoutEvent
import com.ixroren.infra.logger

object FabricTrackingSupportImpl : TrackingSupport {

  private val log by logger<FabricTrackingSupportImpl>()
  /**
   * The Answers instance is looked up lazily, on the first tracked event, not when this object is
   * initialised.
   */
  private val answers by lazy { Answers.getInstance() }

  override fun trackEvent(event: Event) {
    // Events of any other kind are skipped without a log message.
    if (event is FabricEvent) {
      answers.logEvent(event.impl)
    }
  }

  // Dispatches to the Answers log method matching the concrete event type
  private fun Answers.logEvent(event: AnswersEvent<*>) {
    // The first matching branch wins; an unmatched subtype falls through to the error log and
    // nothing is sent.
    when (event) {
      is CustomEvent -> logCustom(event)

      is PurchaseEvent -> logPurchase(event)
      is LoginEvent -> logLogin(event)
      is ShareEvent -> logShare(event)
      is InviteEvent -> logInvite(event)
      is SignUpEvent -> logSignUp(event)
      is LevelStartEvent -> logLevelStart(event)
      is LevelEndEvent -> logLevelEnd(event)
      is AddToCartEvent -> logAddToCart(event)
      is StartCheckoutEvent -> logStartCheckout(event)

      is RatingEvent -> logRating(event)
      is ContentViewEvent -> logContentView(event)
      is SearchEvent -> logSearch(event)

      else -> log.error("don't know how to log event of type {}", event.javaClass.name)
    }
  }
}
