/*
 * Login methods for tracking, each mapped to the text sent as a property value.
 */
package com.ixroren.android.tracking

enum class LoginMethod(override val value: String) : Property.StringValue {
  EmailPassword("Email and password"),
  PhoneNumberPassword("Phone number and password"),
  EmailAndPinCode("Email and PIN code"),
  PhoneAndPinCode("Phone number and PIN code")
}
