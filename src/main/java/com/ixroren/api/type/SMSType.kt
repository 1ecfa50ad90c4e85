/*
 * Plain enum of SMS kinds, with no custom codes or JSON mapping.
 */
package com.ixroren.api.type

enum class SMSType {
    personal, normal, invite
}
