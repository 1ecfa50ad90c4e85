/*
 * Two-way mapping between a value of type R and Intent extras. fillData writes into an existing
 * Intent, decodeData reads the value back, and encodeData applies fillData to a new Intent. The
 * companion supplies contracts for no data, for one named string extra, and for any type that has
 * a bundle codec.
 */
package com.ixroren.utils

import android.content.Intent
import android.os.Bundle

interface IntentDataContract<R> {
    fun encodeData(data: R): Intent {
        return fillData(Intent(), data)
    }

    fun fillData(intent: Intent, data: R): Intent
    fun decodeData(intent: Intent): R

    companion object {
        /**
         * Writes nothing and decodes to Unit, for intents that carry no data.
         */
        val forUnit: IntentDataContract<Unit> = object : IntentDataContract<Unit> {
            override fun fillData(intent: Intent, data: Unit): Intent { return intent }
            override fun decodeData(intent: Intent) {} }

        fun forString(name: String): IntentDataContract<String> {
            return object : IntentDataContract<String> {
                override fun fillData(intent: Intent, data: String): Intent { intent.putExtra(name, data); return intent }
                /**
                 * getStringExtra gives null when the extra is absent; an empty string is returned
                 * in that case.
                 */
                override fun decodeData(intent: Intent): String = intent.getStringExtra(name) ?: "" }}

        /**
         * Data goes into a fresh Bundle, which is then merged into the intent's extras, so extras
         * already on the intent are kept. decodeData needs the intent to have extras and throws
         * NullPointerException if it has none.
         */
        fun <T> fromBundleCodec(bundleCodec: BundleCodec<T>): IntentDataContract<T> {
            return object : IntentDataContract<T> {
                override fun fillData(intent: Intent, data: T): Intent {
                    val bundle = Bundle()
                    bundleCodec.writeBundle(data, bundle)
                    return intent.putExtras(bundle)
                }

                override fun decodeData(intent: Intent): T = bundleCodec.readBundle(intent.extras!!)
            }
        }
    }
}
