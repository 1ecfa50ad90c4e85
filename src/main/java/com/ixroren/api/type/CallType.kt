/*
 * Lists the three call kinds; their constant names are spelled in lowercase.
 */
package com.ixroren.api.type

enum class CallType {
    incoming,
    outgoing,
    missed
}
