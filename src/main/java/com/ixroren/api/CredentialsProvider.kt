/*
 * Exposes nullable credentials through a single property, with factories that adapt fixed values,
 * a settings object or a lambda to it. Each getter runs again on every read, so the
 * settings-backed and lambda-backed providers pick up changes made after creation.
 */
package com.ixroren.api

import com.ixroren.core.Credentials
import com.ixroren.settings.Settings

interface CredentialsProvider {
    val credentials: Credentials?

    companion object {
        // Builds a new Credentials from the captured login and password on each read.
        fun static(login: String, password: String): CredentialsProvider {
            return object : CredentialsProvider {
                override val credentials: Credentials?
                    get() = Credentials(login, password)
            }
        }

        fun static(credentials: Credentials): CredentialsProvider {
            return object : CredentialsProvider {
                override val credentials: Credentials?
                    get() = credentials
            }
        }

        fun fromSettings(settings: Settings): CredentialsProvider {
            return object : CredentialsProvider {
                override val credentials: Credentials?
                    get() = settings.credentials
            }
        }

        // Crossinline lets the lambda be captured inside the anonymous object, where it runs on
        // every read of credentials.
        inline operator fun invoke(crossinline provider: () -> Credentials): CredentialsProvider {
            return object : CredentialsProvider {
                override val credentials: Credentials?
                    get() = provider()
            }
        }
    }
}
