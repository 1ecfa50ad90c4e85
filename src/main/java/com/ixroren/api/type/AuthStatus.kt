/*
 * Names the authentication outcomes; only AuthSuccess counts as successful.
 */
package com.ixroren.api.type

enum class AuthStatus {
    AuthFailed,
    AuthSuccess,
    UserBlocked;

    val isSuccessful get() = this === AuthSuccess
}
