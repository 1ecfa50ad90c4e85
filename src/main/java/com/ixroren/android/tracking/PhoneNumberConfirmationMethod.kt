/*
 * Ways of confirming a phone number, each with its tracked property text.
 */
package com.ixroren.android.tracking

enum class PhoneNumberConfirmationMethod(override val value: String) : Property.StringValue {
  SMS("SMS"),
  PhoneCall("Phone call")
}
