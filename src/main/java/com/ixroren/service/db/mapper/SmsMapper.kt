/*
 * Declares storage of api SMS structs: insert or update one, list all, remove by OrderId.
 */
package com.ixroren.service.db.mapper

import com.ixroren.api.struct.SMS
import com.ixroren.core.model.type.OrderId

interface SmsMapper {
    fun insertOrUpdateSms(sms: SMS)
    fun getAllSms(): List<SMS>
    fun removeSms(id: OrderId)
}
