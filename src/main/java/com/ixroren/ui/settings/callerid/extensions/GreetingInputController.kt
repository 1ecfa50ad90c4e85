/*
 * Shows which greeting is selected in a settings row and lets the user pick another. The
 * constructor finds the details row, the summary text and the title under the given root. bind
 * subscribes to an RxVar holding an optional greeting, rendering its summary on the GUI thread,
 * and makes a row click open the greeting screen, whose result is written back into that RxVar.
 * The companion factories set the title and the wording for the no-greeting case.
 */
package com.ixroren.ui.settings.callerid.extensions

import com.ixroren.utils.guiThreadExecutor
import com.ixroren.utils.guiThreadScheduler
import com.ixroren.ui.utils.castRequiredViewOrThrow
import com.ixroren.infra.logger
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ixroren.android.AppCompatKekuActivity
import com.ixroren.api.struct.Greeting
import com.ixroren.utils.Option
import com.ixroren.utils.RxVar
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.toOption

import io.reactivex.disposables.Disposable

import org.Keku.R

class GreetingInputController(private val activity: AppCompatKekuActivity,
                              view: View) {

  private val log by this.logger()

  private val greetingDetailsView: ViewGroup = castRequiredViewOrThrow(R.id.greeting_details,
    view.findViewById(R.id.greeting_details), ViewGroup::class)
  private val selectedGreetingView: TextView = castRequiredViewOrThrow(R.id.greeting_selected,
    view.findViewById(R.id.greeting_selected), TextView::class)

  private val greetingTitle: TextView = castRequiredViewOrThrow(R.id.greeting_title,
    view.findViewById(R.id.greeting_title), TextView::class)

  var title: CharSequence?
    get() = greetingTitle.text
    set(value) {
      greetingTitle.text = value
    }

  /**
   * Runs with the activity as receiver, so getString uses its resources. Replace it before calling
   * bind so the first render already uses the new wording.
   */
  var greetingPresenter: Context.(Greeting?) -> CharSequence = { greeting ->
    if (greeting != null)
      getString(R.string.greetings_custom)
    else
      getString(R.string.greetings_none)
  }

  private fun renderGreeting(greeting: Greeting?) {
    selectedGreetingView.text = greetingPresenter(activity, greeting)
  }

  /**
   * Disposing the returned subscription stops re-rendering, but the click listener stays attached
   * to the details row.
   */
  fun bind(actualGreeting: RxVar<Option<Greeting>>) : Disposable {
    val greetingObservable = actualGreeting.observableValue
    val observer = greetingObservable
      .observeOn(guiThreadScheduler)
      .subscribe { option -> renderGreeting(option.nullable) }

    greetingDetailsView.setOnClickListener {
      // The result is written back into the same variable, which re-renders the summary through
      // the subscription above; a null result (the greeting was deleted) means no greeting.
      GreetingActivity.Contract.startGreetingActivity(activity.navigation, actualGreeting.value.nullable)
        .addCallback(object : ListenableFuture.Callback<Greeting> {
          override fun onSuccess(result: Greeting?) {
            actualGreeting.value = result.toOption()
          }

          // On failure the selection is left unchanged and only logged.
          override fun onFailure(error: Throwable) = log.error("Failure: ", error)
        }, guiThreadExecutor)
    }

    return observer
  }

  companion object {
    fun forCallGreeting(root: View): GreetingInputController {
      // The cast throws ClassCastException if the root's context is not an AppCompatKekuActivity.
      val activity = root.context as AppCompatKekuActivity
      return GreetingInputController(activity, root)
    }

    fun forVoicemailGreeting(root: View): GreetingInputController {
      val activity = root.context as AppCompatKekuActivity
      val controller = GreetingInputController(activity, root)

      controller.title = root.context.getString(R.string.voicemail_greetings_title)
      // The null case reads as the default greeting here, not as no greeting.
      controller.greetingPresenter = { greeting ->
        if (greeting != null)
          getString(R.string.greetings_custom)
        else
          getString(R.string.greetings_default)
      }

      return controller
    }
  }

}
