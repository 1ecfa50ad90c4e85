/*
 * Main screen tabs, each mapped to its tracked property text.
 */
package com.ixroren.android.tracking

enum class MainScreenTab(override val value: String) : Property.StringValue {
  Contacts("Contacts"),
  Keypad("Keypad"),
  Calls("Calls"),
  Messages("Messages"),
  MyAccount("My Account")
}
