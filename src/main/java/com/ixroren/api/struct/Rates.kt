/*
 * Holds a number's call and SMS prices; a non-null local number marks it local and forbids sending
 * SMS.
 */
package com.ixroren.api.struct

import com.ixroren.api.type.Cents

data class Rates(
        val phoneNumber: String,
        val callPrice: Cents?,
        val smsPrice: Cents?,
        val localNumber: String?) {

    val isLocalNumber = localNumber != null
    val isSmsSupported = smsPrice != null
    val allowsToSendSms = isSmsSupported && !isLocalNumber
}
