/*
 * Builds intents that launch contract-based activities and starts them through a Navigation's
 * activity, so the caller gets the activity's output as a future.
 */
@file:JvmName("ActivityWithContractKt")

package com.ixroren.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.ixroren.ui.Navigation
import com.ixroren.utils.ActivityContract
import com.ixroren.utils.AsyncActivityApi
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.startActivityForResult
import kotlin.reflect.KClass

/**
 * Targets the reified activity class and lets the contract write the input into the new intent.
 */
private inline fun <reified A : ActivityWithContract<I, O>, I: Any, O: Any> ActivityContract<I, O>.startIntent(
        context: Context,
        input: I
): Intent {
    val intent = Intent(context, A::class.java)
    writeInput(input, intent)
    return intent
}

inline fun <I: Any, O: Any, A: ActivityWithContract<I, O>, Ctx> Navigation<Ctx>.startActivityWithContract(
        activityClass: KClass<A>,
        contract: ActivityContract<I, O>,
        input: I
): ListenableFuture<O>  where Ctx : Activity, Ctx : AsyncActivityApi {
    val context = this.context

    // Here the intent only names the target class; the input is added by the call below.
    val intent = Intent(this.context, activityClass.java)

    // writes the input into the intent and maps the result through the contract
    return context.startActivityForResult(intent, input, contract)
}
