/*
 * Keeps a forwarding switch, a clickable details row and a number label in step with an RxVar
 * holding the optional forwarding number. bind subscribes to the variable on the GUI thread and
 * redraws on each value. The switch and the details row write back into the same variable through
 * a local helper. Switching on with nothing stored fills in the default number, and switching off
 * clears it. Tapping the row opens the phone number entry screen and stores the number it returns.
 * The caller must dispose the returned Disposable to stop the redraws.
 */
package com.ixroren.ui.settings.callerid.extensions

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView

import com.ixroren.android.AppCompatKekuActivity
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.ui.settings.EnterPhoneNumberActivity
import com.ixroren.ui.utils.castRequiredViewOrThrow
import com.ixroren.utils.Futures.addBoundGuiCallback
import com.ixroren.utils.Option
import com.ixroren.utils.RxVar
import com.ixroren.utils.guiThreadScheduler
import com.ixroren.utils.toOption

import io.reactivex.disposables.Disposable

import org.Keku.R

class ForwardingInputController(internal val activity: AppCompatKekuActivity, view: View) {
  private val forwardingSwitch = castRequiredViewOrThrow(R.id.forwarding_switch,
    view.findViewById<View>(R.id.forwarding_switch), Switch::class)
  private val forwardingDetailsView = castRequiredViewOrThrow(R.id.forwarding_details,
    view.findViewById<View>(R.id.forwarding_details), ViewGroup::class)
  internal val forwardNumberView = castRequiredViewOrThrow(R.id.forward_number,
    view.findViewById<View>(R.id.forward_number), TextView::class)
  /**
   * Maps a missing number to the extension_not_set text; otherwise the label shows the number in
   * E.164 form.
   */
  val phoneNumberPresenter: Context.(PhoneNumber?) -> CharSequence = { number ->
    number?.e164String ?: activity.getString(R.string.extension_not_set)
  }


  /**
   * Casts the view's context, so it throws ClassCastException unless the view belongs to an
   * AppCompatKekuActivity.
   */
  constructor(view: View) : this(view.context as AppCompatKekuActivity, view)

  /**
   * The switch state and the row's clickability both follow whether a number is set, so null
   * unchecks the switch and disables the row.
   */
  internal fun presentForwardingNumber(phoneNumber: PhoneNumber?) {
    forwardingSwitch.isChecked = phoneNumber != null
    forwardingDetailsView.isClickable = phoneNumber != null
    forwardNumberView.text = phoneNumberPresenter(activity, phoneNumber)
  }

  fun bind(currentForwardingNumber: RxVar<Option<PhoneNumber>>, defaultForwardingNumber: PhoneNumber): Disposable {
    fun setForwardingNumber(phoneNumber: PhoneNumber?) {
      val opt = phoneNumber.toOption()
      // Writes only when the option differs, so storing the number that is already held leaves the
      // variable untouched.
      if (currentForwardingNumber.value != opt) currentForwardingNumber.value = opt
      presentForwardingNumber(phoneNumber)
    }

    val disposable = currentForwardingNumber.observableValue
      .observeOn(guiThreadScheduler)
      .subscribe { presentForwardingNumber(it.nullable) }

    forwardingSwitch.setOnCheckedChangeListener { _, isChecked ->
      forwardingDetailsView.isClickable = isChecked
      // Turning the switch on by hand starts from the default number (turning it off cleared the
      // last one); a stored number that is being presented is kept.
      if (isChecked) {
        // For example, switching on while the variable holds no number stores
        // defaultForwardingNumber and shows it in the label.
        if (currentForwardingNumber.value.nullable == null) setForwardingNumber(defaultForwardingNumber)
      } else if (!isChecked) {
        setForwardingNumber(null)
      }
    }
    forwardingDetailsView.setOnClickListener { _ ->
      val phoneNumberValue = PhoneNumber.parse(forwardNumberView.text.toString()).orNull()
      EnterPhoneNumberActivity.Contract.startEnterPhoneNumberActivity(activity.navigation, phoneNumberValue)
        .addBoundGuiCallback(this) { _, number -> setForwardingNumber(number) }
    }
    return disposable
  }

}
