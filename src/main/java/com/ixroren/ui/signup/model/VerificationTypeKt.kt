/*
 * Maps each verification type to its tracking confirmation method, and JvmName fixes the Java
 * class name.
 */
@file:JvmName("VerificationTypeKt")

package com.ixroren.ui.signup.model

import com.ixroren.android.tracking.PhoneNumberConfirmationMethod

fun VerificationType.toConfirmationMethod(): PhoneNumberConfirmationMethod {
    return when (this) {
        VerificationType.SMS -> PhoneNumberConfirmationMethod.SMS
        VerificationType.CALL -> PhoneNumberConfirmationMethod.PhoneCall
    }
}
