/*
 * Extensions that apply an IntentDataContract to an Intent and derive a contract for another data
 * type through a Conversion.
 */
@file:JvmName("IntentDataContractKt")
package com.ixroren.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.ixroren.utils.codec.Conversion

/**
 * The reified type parameter lets the Intent target activity class T in the given context.
 */
private inline fun <reified T: Activity, R> IntentDataContract<R>.createActivityIntent(context: Context, input: R): Intent =
    fillData(Intent(context, T::class.java), input)
fun <T> Intent.putExtras(extras: T, contract: IntentDataContract<T>): Intent {
    contract.fillData(this, extras)
    return this
}
fun <T> Intent.readExtras(contract: IntentDataContract<T>): T = contract.decodeData(this)

fun <I, O> IntentDataContract<I>.map(conversion: Conversion<I, O>): IntentDataContract<O> {
    val src = this
    return object : IntentDataContract<O> {
        override fun fillData(intent: Intent, data: O): Intent = src.fillData(intent, conversion.reverseConvert(data))
        override fun decodeData(intent: Intent): O = conversion.convert(src.decodeData(intent)) }
}
