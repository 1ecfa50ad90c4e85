/*
 * Wraps a phone extension string and converts it to and from JSON and Android Bundles, with the
 * empty string as the root extension and "0" as the default fallback. The nested Deserializer
 * turns empty text and JSON null into rootExtension. On output, toJson writes the root as null, so
 * the root reads back as the root. The companion holds the two special instances, the factory
 * methods and a BundleCodec that stores the raw text under a single key.
 */
package com.ixroren.api.type

import android.content.Context
import android.os.Bundle
import com.fasterxml.jackson.annotation.JsonValue
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.ixroren.utils.BundleCodec
import org.Keku.R
import java.io.IOException

@JsonDeserialize(using = Extension.Deserializer::class)
data class Extension private constructor(val raw: String) {

    class Deserializer : JsonDeserializer<Extension>() {

        @Throws(IOException::class)
        override fun deserialize(jsonParser: JsonParser, deserializationContext: DeserializationContext): Extension {
            val node = jsonParser.codec.readTree<JsonNode>(jsonParser)
            return when (val strValue = node.textValue()) {
                "" -> rootExtension
                "0" -> defaultFallbackExtension
                else -> Extension.raw(strValue)
            }
        }

        override fun getNullValue(ctx: DeserializationContext): Extension = rootExtension
    }

    @JsonValue
    fun toJson(): String? = when (raw) {
        // The root extension is written as JSON null, which getNullValue and fromJson both turn
        // back into rootExtension.
        rootExtension.raw -> null
        else -> raw
    }

    fun displayedName(context: Context): CharSequence = when (raw) {
        defaultFallbackExtension.raw -> context.getString(R.string.default_extension_name)
        else -> raw
    }

    /**
     * Exactly three characters starting with 7: "705" matches, while "7" and "7050" do not.
     */
    fun isEmployeeExtension() = raw.matches("[7][0-9][0-9]".toRegex())

    /**
     * A single digit from 1 to 6, so the fallback "0" is never a department.
     */
    fun isDepartmentExtension() = raw.matches("[1-6]".toRegex())

    companion object {

        fun raw(raw: String): Extension = Extension(raw)

        fun fromJson(rawValue: String?): Extension {
            return when {
                rawValue == null || rawValue.isEmpty() -> rootExtension
                else -> raw(rawValue)
            }

        }

        val rootExtension = raw("")
        val defaultFallbackExtension = raw("0")

        val bundleCodec = object : BundleCodec<Extension> {

            private val EXTENSION_FIELD = "extension"

            override fun writeBundle(value: Extension, bundle: Bundle) {
                bundle.putString(EXTENSION_FIELD, value.raw)
            }

            override fun readBundle(bundle: Bundle): Extension {
                // The !! throws if the bundle has no extension key, so writeBundle must have been
                // called on this bundle first.
                return bundle.getString(EXTENSION_FIELD)!!.let { strValue ->
                    when (strValue) {
                        rootExtension.raw -> rootExtension
                        else -> raw(strValue)
                    }
                }
            }
        }
    }
}
