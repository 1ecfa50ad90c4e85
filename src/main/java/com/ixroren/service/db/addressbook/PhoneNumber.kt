/*
 * Holds one contact phone entry: id, number value, numeric type and label.
 */
package com.ixroren.service.db.addressbook

data class PhoneNumber(
    val id: String,
    val value: String,
    val type: Int,
    val label: String,
)
