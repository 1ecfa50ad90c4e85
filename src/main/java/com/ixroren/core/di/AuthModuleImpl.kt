/*
 * Wires authentication lazily around one TurnCredentialsManager: it is exposed as the TURN
 * credentials provider and also receives credentials from the authentication manager through
 * setTurnCredentials.
 */
package com.ixroren.core.di

import com.ixroren.core.calls.CallsManager
import com.ixroren.core.model.auth.AuthenticationManager
import com.ixroren.core.model.auth.AuthenticationManagerImpl
import com.ixroren.core.model.calls.TurnCredentialsManager
import com.ixroren.core.model.calls.TurnCredentialsProvider

internal class AuthModuleImpl(apiModule: ApiModule, dataModule: DataModule, callsManagerProvider: () -> CallsManager) :
	AuthModule {
	
	private val turnCredentialsManager by lazy { TurnCredentialsManager(apiModule.apiClient) }
	
	override val turnCredentialsProvider: TurnCredentialsProvider by lazy { turnCredentialsManager }
	override val authenticationManager: AuthenticationManager by lazy {
		// callsManagerProvider is passed on uncalled, so this class never obtains a CallsManager
		// itself.
		AuthenticationManagerImpl(
			userData = dataModule.userData,
			apiClient = apiModule.apiClient,
			callsManager = callsManagerProvider,
			turnCredentialsConsumer = turnCredentialsManager::setTurnCredentials
		)
	}
}
