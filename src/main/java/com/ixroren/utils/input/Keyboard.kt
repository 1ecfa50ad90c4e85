/*
 * Shows and hides the soft keyboard through the input method service, and supplies an
 * editor-action listener that filters IME action codes before passing them to a callback. show
 * asks at once, while showLater queues the same request on the view.
 */
package com.ixroren.utils.input

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.ixroren.infra.createLogger
import com.ixroren.utils.SystemService
import com.ixroren.utils.getSystemService
import kotlin.jvm.JvmStatic

object Keyboard {
    private val log = createLogger(Keyboard::class.java)

    @JvmStatic
    fun hide(activity: Activity?) {
        if (activity == null) {
            return
        }

        val imService = activity.getSystemService(SystemService.InputMethodManager)
        val focusedView = activity.currentFocus
        // Hiding needs the focused view's window token; with no focus, no service or no token the
        // call only logs.
        if (focusedView != null && imService != null && focusedView.windowToken != null) {
            imService.hideSoftInputFromWindow(focusedView.windowToken, 0)
        } else {
            log.debug("Tried to hide keyboard, but there was no focused view")
        }
    }

    @JvmStatic
    fun show(activity: Activity, viewToFocus: View) {
        val imService = activity.getSystemService(SystemService.InputMethodManager)
        imService?.showSoftInput(viewToFocus, 0)
    }

    @JvmStatic
    fun showLater(activity: Activity, viewToFocus: View) {
        // Posting runs show on a later pass of the view's message queue instead of during this
        // call.
        viewToFocus.post { show(activity, viewToFocus) }
    }

    abstract class ActionListener : TextView.OnEditorActionListener {
        private val expectedActions =
                setOf(
                        EditorInfo.IME_NULL,
                        EditorInfo.IME_ACTION_NONE,
                        EditorInfo.IME_ACTION_GO,
                        EditorInfo.IME_ACTION_SEARCH,
                        EditorInfo.IME_ACTION_SEND,
                        EditorInfo.IME_ACTION_NEXT,
                        EditorInfo.IME_ACTION_DONE)

        final override fun onEditorAction(v: TextView?, actionID: Int, event: KeyEvent?): Boolean {
            // Unlisted action codes return false without calling onAction, so the event stays
            // unhandled; for listed codes the subclass result decides.
            return expectedActions.contains(actionID) && onAction(v, actionID)
        }

        protected abstract fun onAction(textView: TextView?, actionID: Int): Boolean

        companion object {
            fun create(action: (Int) -> Boolean): ActionListener =
                    object : ActionListener() {
                        override fun onAction(textView: TextView?, actionID: Int) = action(actionID)
                    }

            /**
             * Lets callers write ActionListener with a no-argument block, which handles every
             * listed action by returning true.
             */
            operator fun invoke(action: () -> Unit) = create { action(); true }
        }
    }
}
