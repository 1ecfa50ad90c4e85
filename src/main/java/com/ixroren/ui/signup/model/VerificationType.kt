/*
 * Lists the two ways a phone number can be verified.
 */
package com.ixroren.ui.signup.model

enum class VerificationType { SMS, CALL }
