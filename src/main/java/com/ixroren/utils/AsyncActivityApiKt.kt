/*
 * Launch helpers that let an ActivityContract write the typed input into the intent before the
 * activity starts.
 */
@file:JvmName("AsyncActivityApiKt")

package com.ixroren.utils

import android.app.Activity
import android.content.Intent
import com.ixroren.android.ActivityWithContract
import com.ixroren.utils.concurrent.ListenableFuture

fun <I : Any, O : Any> AsyncActivityApi.startActivityForResult(
    startActivityIntent: Intent,
    input: I,
    contract: ActivityContract<I, O>,
): ListenableFuture<O> {
    contract.writeInput(input, startActivityIntent)
    // Launches through the future-based API and decodes the result's data intent into the
    // contract's output type.
    return startActivityForResult(startActivityIntent).map { (data) ->
        contract.readOutput(data!!)
    }
}

inline fun <I : Any, O : Any, reified A : ActivityWithContract<I, O>> Activity.startActivity(
    startActivityIntent: Intent,
    input: I,
    contract: ActivityContract<I, O>,
) {
    contract.writeInput(input, startActivityIntent)
    startActivity(startActivityIntent)
}
