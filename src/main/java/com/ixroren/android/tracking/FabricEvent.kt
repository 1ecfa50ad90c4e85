/*
 * impl calls the factory on each read, yielding a new AnswersEvent every time.
 */
package com.ixroren.android.tracking

import com.crashlytics.android.answers.AnswersEvent

class FabricEvent(private val factory: () -> AnswersEvent<*>): Event {
    internal val impl: AnswersEvent<*> get() = factory()
}
