/*
 * Declares the CallsManager that this dependency module makes available to others.
 */
package com.ixroren.core.di

import com.ixroren.core.calls.CallsManager

interface CallsModule {
	
	val callsManager: CallsManager
}
