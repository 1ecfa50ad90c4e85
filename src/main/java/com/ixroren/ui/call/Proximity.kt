/*
 * The two states the proximity stream emits: Close for a zero reading, Far for any other.
 */
package com.ixroren.ui.call

enum class Proximity {
    Close, Far
}
