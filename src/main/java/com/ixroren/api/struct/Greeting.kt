/*
 * Describes a greeting as a file id and a duration, which Jackson reads from JSON and two codecs
 * copy into and out of an Android Bundle. The nullable codec nests the plain codec's fields in a
 * child bundle under its own key.
 */
package com.ixroren.api.struct

import android.os.Bundle
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.type.FileId
import com.ixroren.utils.BundleCodec

data class Greeting @JsonCreator constructor(
    @field:JsonProperty("file_id") val fileId: FileId,
    @field:JsonProperty("duration") val duration: Int) {
    companion object {
        val bundleCodec = object : BundleCodec<Greeting> {
            override fun writeBundle(value: Greeting, bundle: Bundle) {
                bundle.putString("file_id", value.fileId.raw)
                bundle.putInt("duration", value.duration)
            }

            override fun readBundle(bundle: Bundle): Greeting {
                // The !! throws if file_id was never written, so only bundles filled by
                // writeBundle above should be read here.
                val fid = bundle.getString("file_id")!!
                // getInt returns 0 when the duration key is missing.
                val duration = bundle.getInt("duration")
                return Greeting(FileId(fid), duration)
            }
        }

        val nullableBundleCodec: BundleCodec<Greeting?> = object : BundleCodec<Greeting?> {
            override fun writeBundle(value: Greeting?, bundle: Bundle) {
                // A null greeting writes nothing, so readBundle later finds no "greeting" entry
                // and returns null.
                value?.let {
                    bundle.putBundle("greeting", Bundle().also {
                        bundleCodec.writeBundle(value, it)
                    })
                }
            }

            override fun readBundle(bundle: Bundle): Greeting? {
                return bundle.getBundle("greeting")?.let { bundleCodec.readBundle(it) }
            }
        }
    }
}
