/*
 * Attaches credentials at most once and returns the same command for chaining. It does nothing for
 * NoCredentials commands, for null input, or when credentials are already set.
 */
@file:JvmName("CommandKt")

package com.ixroren.api.http

import com.ixroren.core.Credentials

fun <R, T : Command<R>> T.withCredentials(credentials: Credentials?): T {
    if (properties.credentialsPolicy != Command.CredentialsPolicy.NoCredentials) {
        if (this.credentials == null && credentials != null) {
            this.credentials = credentials
        }
    }
    return this
}
