/*
 * Phone number verification contexts, each with the text reported as a tracking property value.
 */
package com.ixroren.android.tracking

enum class PhoneNumberVerificationScreen(override val value: String) : Property.StringValue {
  SignInViaPhone("Sign in via phone number"),
  SignInViaEmail("Sign in via login and password"),
  NewCallerId("Add new phone number")
}
