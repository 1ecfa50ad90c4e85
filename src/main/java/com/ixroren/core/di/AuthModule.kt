/*
 * Declares the authentication manager and TURN credentials provider that this module supplies to
 * others.
 */
package com.ixroren.core.di

import com.ixroren.core.model.auth.AuthenticationManager
import com.ixroren.core.model.calls.TurnCredentialsProvider

interface AuthModule {
	
	val authenticationManager: AuthenticationManager
	val turnCredentialsProvider: TurnCredentialsProvider
}
