/*
 * Declares a store pairing a phone string with a smart-dial string: lookup, insert, delete.
 */
package com.ixroren.service.db.mapper

interface SmartDialPhonesMapper {
    fun getSmartDialNumber(phone: String): String?
    fun insertSmartDialForPhone(phone: String, keku_smartdial: String)
    fun deleteSmartDialsForPhoneNum(phone: String)
}
