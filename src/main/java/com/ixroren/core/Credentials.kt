/*
 * Holds a login and password, mapped to JSON fields by Jackson annotations. Its codec stores both
 * as strings in an Android Bundle under fixed keys and rebuilds them from it.
 */
package com.ixroren.core

import android.os.Bundle
import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.utils.BundleCodec

data class Credentials(
    @JsonProperty("login") val login: String,
    @JsonProperty("password") val password: String
) {
    companion object {
        val bundleCodec = object : BundleCodec<Credentials> {
            private val loginField = "login"
            private val passwordField = "password"

            override fun writeBundle(value: Credentials, bundle: Bundle) {
                bundle.putString(loginField, value.login)
                bundle.putString(passwordField, value.password)
            }

            // Both keys must be present; a Bundle lacking either throws on the non-null assertion.
            override fun readBundle(bundle: Bundle): Credentials =
                Credentials(
                    bundle.getString(loginField)!!,
                    bundle.getString(passwordField)!!
                )
        }
    }
}
