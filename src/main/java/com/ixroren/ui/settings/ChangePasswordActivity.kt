/*
 * Lets the user change their password. The submit click reads three fields and checks the old
 * password against the stored one. It then checks that the new password matches its confirmation
 * and the format rule, and only then sends a ChangePassword request while a progress dialog shows.
 * On success the stored password is updated and a dialog restarts the app when cancelled. Failures
 * show either a refusal dialog or a connection error dialog, and each failed check clears the
 * fields involved.
 */
package com.ixroren.ui.settings

import com.ixroren.utils.guiThreadExecutor
import com.ixroren.utils.Futures.displayProgressWithDialog
import android.os.Bundle
import android.view.View
import android.widget.EditText

import com.ixroren.KekuApplication
import com.ixroren.android.AppCompatKekuActivity
import com.ixroren.api.http.KekuApiException
import com.ixroren.api.http.request.v1.user.ChangePassword
import com.ixroren.settings.SettingsCompat
import com.ixroren.ui.Dialogs
import com.ixroren.utils.weakRef
import com.ixroren.utils.concurrent.ListenableFuture

import org.Keku.R

class ChangePasswordActivity : AppCompatKekuActivity() {
  private val newPasswordInput: EditText by registerViewHolder(R.id.new_password_input)
  private val oldPasswordInput: EditText by registerViewHolder(R.id.old_password_input)
  private val confirmPasswordInput: EditText by registerViewHolder(
      R.id.new_password_confirmation_input)
  private val submitButton: View by registerViewHolder(R.id.submit_button)
  /**
   * Builds a ViewHolder for the id, with the reified type giving the view class, and registers it
   * with the activity. The input and button fields above delegate to the result.
   */
  private inline fun <reified T : View> registerViewHolder(id: Int) = ViewHolder(this, id, T::class).also { registerViewHolder(it) }

  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.change_password)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)

    submitButton.setOnClickListener {
      val oldPassword = oldPasswordInput.text.toString()
      val newPassword = newPasswordInput.text.toString()
      val newPasswordConfirmation = confirmPasswordInput.text.toString()

      changePasswordClicked(oldPassword, newPassword, newPasswordConfirmation)
    }
  }

  private fun changePasswordClicked(
      oldPassword: String, newPassword: String, newPasswordConfirmation: String
  ) {
    // Checks run in order and only the first failure is reported. For example, a wrong old
    // password shows that error even if the new entries also differ.
    when {
      oldPassword != SettingsCompat.getPassword(this) -> showCurrentPasswordDoNotMatchError()
      newPassword != newPasswordConfirmation -> showNewPasswordDoNotMatchConfirmationError()
      !newPassword.matches(passwordRegex) -> showWrongPasswordFormatError()
      else -> performChangePassword(newPassword)
    }
  }

  private fun showCurrentPasswordDoNotMatchError() {
    val message = applicationContext.getString(R.string.your_current_password_dont_match)
    Dialogs.showMessageDialog(this@ChangePasswordActivity, message)
    // All three entries are cleared here because the old password failed; the other two errors
    // leave the old password field intact.
    oldPasswordInput.setText("")
    newPasswordInput.setText("")
    confirmPasswordInput.setText("")
  }

  private fun showNewPasswordDoNotMatchConfirmationError() {
    val message = applicationContext.getString(R.string.passwords_donot_match)
    Dialogs.showMessageDialog(this@ChangePasswordActivity, message)
    newPasswordInput.setText("")
    confirmPasswordInput.setText("")
  }

  private fun showWrongPasswordFormatError() {
    val message = applicationContext.getString(R.string.incorrect_password_format)
    Dialogs.showMessageDialog(this@ChangePasswordActivity, message)
    newPasswordInput.setText("")
    confirmPasswordInput.setText("")
  }

  private fun performChangePassword(newPassword: String) {
    val future = KekuApplication.keku.apiClient.execute(ChangePassword(newPassword)).displayProgressWithDialog(
        this@ChangePasswordActivity
    )
    // A weak reference lets the callback skip all UI work if the activity is gone before the
    // request finishes.
    val activityRef = weakRef(this@ChangePasswordActivity)
    // Callbacks run on guiThreadExecutor, so dialogs and settings writes happen on the UI thread.
    future.addCallback(object : ListenableFuture.Callback<Unit> {
      override fun onSuccess(result: Unit?) {
        // A missing result is handled like a failed request
        if (result == null) {
          onFailure(NullPointerException("Non-null result expected, but result was null"))
          return
        }
        // The new password is stored locally only after the server accepted it, so a failed
        // request leaves the saved password unchanged.
        activityRef.get()?.apply {
          SettingsCompat.setPassword(this, newPassword)
          showAppRestartDialog()
        }
      }

      override fun onFailure(error: Throwable) {
        activityRef.get()?.apply {
          // A KekuApiException means the server refused the change. Any other error, including the
          // null-result case above, gets the internet error dialog.
          if (error is KekuApiException) {
            val message = this.applicationContext.getString(R.string.couldnt_change_password)
            Dialogs.showMessageDialog(this, message)
          } else {
            Dialogs.showInternetErrorDialog(this)
          }
        }
      }
    }, guiThreadExecutor)
  }

  internal fun showAppRestartDialog() {
    val message = applicationContext.getString(R.string.password_changed_app_restart)
    // The restart and finish happen only when the dialog is cancelled.
    Dialogs.showMessageDialog(this, message).setOnCancelListener {
      KekuApplication.restart()
      finish()
    }
  }

  companion object {
    /**
     * Requires the whole input to be 8 to 24 characters drawn from letters, digits and !@#$%^&+=,
     * with at least one digit and one letter. For example, abcdefg1 matches, abcdefgh fails for
     * lacking a digit, and abc1 fails for being too short.
     */
    private val passwordRegex = Regex(
        "^(?=[A-Za-z\\d!@#\$%^&+=]{8,24}\$)" + // allow alpha-numeric characters and !@#$%^&+= special characters
            "(?=.*\\d)" + // contains digit
            "(?=.*[A-Za-z])" + // contains letter
            ".*$"
    )
  }
}
