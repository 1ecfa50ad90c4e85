/*
 * Pairs one conversation partner with its message list held in an RxVal.
 */
package com.ixroren.core.model.sms

import com.ixroren.utils.RxVal

interface SMSDialog {
    val opponent: com.ixroren.api.struct.SMS.Opponent
    val messages: RxVal<List<com.ixroren.api.struct.SMS>>
}
