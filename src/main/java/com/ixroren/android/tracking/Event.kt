/*
 * Builds analytics events for Crashlytics Answers. Every factory wraps a lambda in FabricEvent, so
 * the AnswersEvent is built again each time impl is read. purchase fills a PurchaseEvent that is
 * always marked successful. custom copies Property pairs onto a CustomEvent through
 * withCustomProperties.
 */
package com.ixroren.android.tracking

import com.crashlytics.android.answers.AnswersEvent
import com.crashlytics.android.answers.CustomEvent
import com.crashlytics.android.answers.PurchaseEvent
import java.math.BigDecimal
import java.util.Currency

interface Event {

    companion object {

        internal fun create(factory: () -> AnswersEvent<*>): Event {
            return FabricEvent(factory)
        }

        internal fun purchase(
            bundleId: Int,
            description: String,
            amount: BigDecimal,
            currency: Currency = Currency.getInstance("USD")): Event =
            create {
                PurchaseEvent()
                    .putItemId(bundleId.toString())
                    .putItemName(description)
                    .putItemPrice(amount)
                    .putCurrency(currency)
                    .putSuccess(true)
            }

        internal fun custom(name: String, vararg properties: Property<*>): Event =
            create {
                CustomEvent(name).withCustomProperties(properties)
            }

    }

}

fun <T : AnswersEvent<out AnswersEvent<*>>> T.withCustomProperties(properties: kotlin.Array<out Property<*>>): T {
    // Only Number and String values become attributes. Any other value type is skipped without
    // error.
    properties.forEach { prop ->
        when(val v = prop.value) {
            is Number -> this.putCustomAttribute(prop.name, v)
            is String -> this.putCustomAttribute(prop.name, v)
            else -> {}
        }
    }
    return this
}
