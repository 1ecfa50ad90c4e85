/*
 * Device id sent when no device info is supplied to ApiCommand.
 */
package com.ixroren.api.http.impl

internal const val defaultDeviceId: String = "undefined"
