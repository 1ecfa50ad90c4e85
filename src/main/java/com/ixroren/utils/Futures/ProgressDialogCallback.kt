package com.ixroren.utils.Futures

import android.app.ProgressDialog

/**
 * Callbacks for [ProgressDialog]
 *
 * @param T the type to be computed asynchronously
 */
interface ProgressDialogCallback<T> {
  /**
   * Executed on successful completion
   *
   * @param result the result
   */
  fun onSuccess(dialog: ProgressDialog, result: T?)

  /**
   * Executed on failure
   *
   * @param failure the occurred failure
   */
  fun onFailure(dialog: ProgressDialog, failure: Throwable)
}
