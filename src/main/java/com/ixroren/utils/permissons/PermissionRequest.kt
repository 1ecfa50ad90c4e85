/*
 * Immutable value describing one permission to request, with string-resource ids and flags;
 * equality compares all five fields.
 */
package com.ixroren.utils.permissons

import android.support.annotation.StringRes

data class PermissionRequest(val permission: Permission,
                             @StringRes val rationale: Int = 0,
                             @StringRes val failureMessage: Int = 0,
                             val useDialogForFailure: Boolean = false,
                             val showFailureOnlyToFixIt: Boolean = true)
