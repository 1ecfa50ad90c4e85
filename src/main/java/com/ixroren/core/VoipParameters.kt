/*
 * Exposes a mutable, nullable sipGateServer string as VoIP configuration.
 */
package com.ixroren.core

interface VoipParameters {
    var sipGateServer: String?
}
