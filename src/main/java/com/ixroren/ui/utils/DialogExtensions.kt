/*
 * Adds lifecycle-aware helpers for showing and dismissing dialogs. When the context is an Activity
 * that is destroyed or finishing, the helpers skip the call instead of raising window errors.
 */
@file:JvmName("DialogExtensions")

package com.ixroren.ui.utils

import android.app.Activity
import android.app.Dialog
import android.support.v7.app.AlertDialog
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.WindowManager
import android.widget.TextView

fun AlertDialog.Builder.showIfSafe(): AlertDialog {
  return this.create().showIfSafe()
}

/**
 * Returns the same dialog so callers can chain calls. A BadTokenException from show() is
 * swallowed, so the dialog just stays hidden.
 */
fun <T : Dialog> T.showIfSafe(): T {
  try {
    when (val ctx = context) {
      is Activity -> {
        showSafelyInActivity(this, ctx)
      }

      else -> show()
    }
  } catch (e: WindowManager.BadTokenException) {
    // The window is gone; the dialog is simply not shown.
  }
  return this
}

private fun showSafelyInActivity(dialog: Dialog, activity: Activity) {
  if (activity.hasWindow()) {
    try {
      dialog.show()
    } catch (e: WindowManager.BadTokenException) {
      // In-case there is no activity window.
    }
  }
}

private fun Activity.hasWindow(): Boolean {
  return !isDestroyed && !isFinishing
}

/**
 * Dismisses only while the dialog is showing and its Activity host, if it has one, is still alive.
 * A failure during dismiss is logged rather than thrown.
 */
fun Dialog.dismissIfSafe() {
  val ctx = context
  val hasWindow = if (ctx is Activity) {
    ctx.hasWindow()
  } else {
    true
  }
  if (hasWindow && isShowing) {
    try {
      dismiss()
    } catch (e: java.lang.Exception) {
      log.error("Failed to dismiss dialog: ", e)
    }
  }
}

/**
 * When shown use this to make the alert dialog message have clickable links
 */
fun AlertDialog.makeMessageLinksClickable(): AlertDialog {
  // The message view is looked up on the created dialog, so this needs the dialog to be shown
  // first.
  val view = this.findViewById<View?>(android.R.id.message)
  castRequiredViewOrThrow(android.R.id.message, view, TextView::class).movementMethod = LinkMovementMethod.getInstance()
  return this
}
