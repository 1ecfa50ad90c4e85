/*
 * Extension helpers for Android views: typed view lookup, padding, margin and visibility setters,
 * cursor-based text editing, and Rx bridges for text and query changes. Every typed lookup passes
 * through castViewOrThrow, which returns null for a missing view and throws for a wrong type;
 * castRequiredViewOrThrow also throws when the view is missing. The Rx helpers attach a listener
 * in Observable.create and detach it when the subscription is cancelled. bindTextWithEditor joins
 * two of these streams to keep an RxVar<String> and an EditText in sync in both directions.
 */
package com.ixroren.ui.utils

import android.app.Activity
import android.app.Dialog
import android.support.annotation.IdRes
import android.support.annotation.LayoutRes
import android.support.annotation.StringRes
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.ViewUtils
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.ixroren.android.RxLifecycleOwner
import com.ixroren.utils.Dimension
import com.ixroren.utils.guiThreadScheduler
import com.ixroren.utils.RxVar
import com.trello.rxlifecycle2.kotlin.bindToLifecycle
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.NoSuchElementException
import kotlin.reflect.KClass
import kotlin.reflect.full.cast

/**
 * The lookup runs only on the first read of the Lazy and its result is cached, so the view must
 * already be inflated by then.
 */
inline fun <reified T : View> View.view(@IdRes id: Int): Lazy<T> = lazy { castRequiredViewOrThrow(id, findViewById<View>(id), T::class) }

inline fun <reified T : View> View.optionalView(@IdRes id: Int): Lazy<T?> = lazy { castViewOrThrow(id, findViewById<View>(id), T::class) }

inline fun <reified T : View> View.findView(@IdRes id: Int): T = castRequiredViewOrThrow(id, findViewById<View>(id), T::class)

inline fun <reified T : View> View.findRequiredViewById(@IdRes id: Int): T = findView(id)

inline fun <reified T : View> View.findViewByIdOrThrow(@IdRes id: Int): T = findView(id)

inline fun <reified T : View> View.getRequiredViewById(@IdRes id: Int): T = findView(id)

inline fun <reified T : View> Activity.findView(@IdRes id: Int): T = castRequiredViewOrThrow(id, findViewById<View>(id), T::class)

inline fun <reified T : View> Dialog.findView(@IdRes id: Int): T = castRequiredViewOrThrow(id, findViewById<View>(id), T::class)

inline fun <reified T : View> Activity.findOptionalView(@IdRes id: Int): T? = castViewOrThrow(id, findViewById<View>(id), T::class)

inline fun <reified T : View> View.findOptionalView(@IdRes id: Int): T? = castViewOrThrow(id, findViewById<View>(id), T::class)

inline fun <reified T : View> Dialog.findOptionalView(@IdRes id: Int): T? = castViewOrThrow(id, findViewById<View>(id), T::class)

/**
 * A missing view throws "not found" from requireView. A view of the wrong type throws earlier,
 * inside castViewOrThrow.
 */
fun <T : View> castRequiredViewOrThrow(viewId: Int, view: View?, viewClass: KClass<T>): T {
    return requireView(viewId, castViewOrThrow(viewId, view, viewClass))
}

private fun <T : View> requireView(viewId: Int, view: T?): T {
    return view ?: throw NoSuchElementException("View with id $viewId not found")
}

// A missing view yields null; a view of the wrong type throws.
fun <T : View> castViewOrThrow(viewId: Int, view: View?, viewClass: KClass<T>): T? {
    return when {
        view == null -> null
        // isInstance also accepts subclasses, so asking for TextView matches an EditText.
        !viewClass.isInstance(view) -> throw NoSuchElementException("View with id $viewId is instance of ${view::class.java.name}, and not ${viewClass.java.name}")
        else -> viewClass.cast(view)
    }
}

fun ViewGroup.inflateChild(@LayoutRes layout: Int, attach: Boolean = false): View = LayoutInflater.from(context).inflate(layout, this, attach)

fun View.setPadding(padding: Int) = setPaddingRelative(padding, padding, padding, padding)

fun View.setPadding(padding: Dimension) = setPadding(padding.toPx(context))

/**
 * The view is re-enabled only if block returns normally; if block throws, the exception propagates
 * and the view stays disabled.
 */
fun <T> View.disableWhile(block: () -> T): T {
    this.isEnabled = false
    val result = block()
    this.isEnabled = true
    return result
}

fun View.setPaddingRelative(start: Dimension? = null, top: Dimension? = null, end: Dimension? = null, bottom: Dimension? = null) {
    val context = context
    // A null side becomes 0 and does not keep the current padding, so passing only top resets
    // start, end and bottom to 0.
    setPaddingRelative(start?.toPx(context) ?: 0, top?.toPx(context) ?: 0, end?.toPx(context) ?: 0, bottom?.toPx(context) ?: 0)
}


/**
 * Each subscriber adds its own TextWatcher, which is removed when that subscription is disposed.
 * Only afterTextChanged emits, passing the Editable it receives.
 */
val TextView.textChanges: Observable<Editable> get() = Observable.create<Editable> { emitter ->
    val listener = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            emitter.onNext(s)
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }
    addTextChangedListener(listener)
    emitter.setCancellable {
        removeTextChangedListener(listener)
    }
}

/**
 * Both directions are filtered on equality to break the feedback loop. Typing sets value,
 * observableValue echoes it back, and the output filter drops it because it matches the view text.
 * A programmatic value change updates the view, and the resulting text change is dropped by the
 * input filter.
 */
fun RxVar<String>.bindTextWithEditor(lifecycleOwner: RxLifecycleOwner, view: EditText): Disposable {

    // Editable is mapped to String before comparing or storing.
    val textInput = view.textChanges.bindToLifecycle(lifecycleOwner.rxLifecycle)
            .map(Editable::toString)
            .filter { it != value }
            .subscribe {
                value = it
            }

    // The scheduler switch happens before the filter reads view.text and before setTextKeepState
    // writes it.
    val textOutput = observableValue.bindToLifecycle(lifecycleOwner.rxLifecycle)
            .observeOn(guiThreadScheduler)
            .filter { it != view.text.toString() }
            .subscribe {
                view.setTextKeepState(it)
            }

    return CompositeDisposable(textInput, textOutput)
}


/**
 * SearchView holds a single query listener, so a second subscription replaces the first.
 * Cancelling either subscription clears whatever listener is set at that moment.
 */
fun SearchView.observeQueryChanges(): Observable<String> = Observable.create { emitter ->
    val queryListener = object : SearchView.OnQueryTextListener {
        override fun onQueryTextChange(newText: String): Boolean {
            emitter.onNext(newText)
            return true
        }

        // Returning false leaves submit handling to SearchView's default behaviour.
        override fun onQueryTextSubmit(query: String): Boolean = false
    }
    setOnQueryTextListener(queryListener)
    emitter.setCancellable { setOnQueryTextListener(null) }
}

/**
 * Passing null removes any validator bound to this EditText.
 */
fun EditText.setTextValidator(textValidator: TextValidator?) {
    if (textValidator == null) {
        ViewBoundTextValidator.unbind(this)
    } else {
        ViewBoundTextValidator.bind(textValidator, this)
    }
}

fun TextView.setHyperlinksClickable(clickable: Boolean) {
    setClickable(clickable)
    setLinksClickable(clickable)
    // Without LinkMovementMethod, links in the text do not react to taps.
    movementMethod = if (clickable) LinkMovementMethod.getInstance() else null
}

fun TextView.setHtmlText(@StringRes string: Int) {
    setHtmlText(context.getText(string))
}

fun TextView.setHtmlText(text: CharSequence) {
    isClickable = true
    linksClickable = true
    movementMethod = LinkMovementMethod.getInstance()
    setText(text)
}

fun View.getVisible(): Boolean = this.visibility == View.VISIBLE

fun View.setVisible(value: Boolean) {
    // false maps to GONE, not INVISIBLE, so the view also gives up its layout space.
    this.visibility = if (value) View.VISIBLE else View.GONE
}

/**
 * The JvmName annotations stop these accessors from clashing on the JVM with the getVisible and
 * setVisible functions above.
 */
var View.visible: Boolean
    @JvmName("visibleGet") get() = getVisible()
    @JvmName("visibleSet") set(value) = setVisible(value)

var View.isVisible: Boolean
    get() = getVisible()
    @JvmName("isVisibleSet") set(value) = setVisible(value)

fun View.isLayoutRtl(): Boolean = ViewUtils.isLayoutRtl(this)

fun View.setMargins(start: Int, top: Int, end: Int, bottom: Int) {
    val lp: ViewGroup.LayoutParams? = this.layoutParams
    // Start and end are converted to absolute left and right. With RTL layout, start=16 and end=0
    // give left=0 and right=16.
    val isRtl = isLayoutRtl()

    // LayoutParams without margins are left unchanged.
    if (lp is ViewGroup.MarginLayoutParams) {

        lp.setMargins(if (isRtl) end else start, top, if (isRtl) start else end, bottom)
    }
}

fun TextView.getTextString(): String {
    return text.toString()
}

fun TextView.erase() {
    val selectionStart = selectionStart
    val selectionEnd = selectionEnd
    
    // selectionStart and selectionEnd are -1 when there is no selection. A non-empty selection is
    // deleted; otherwise the last character of the whole text is removed, regardless of where the
    // cursor sits.
    if (selectionStart != -1 && selectionEnd != -1 && selectionStart != selectionEnd) {
        editableText.delete(selectionStart, selectionEnd)
    } else if (editableText.isNotEmpty()) {
        editableText.delete(editableText.length - 1, editableText.length)
    }
}

fun TextView.insertInput(input: String) {
    var insertPos = selectionStart
    // With no cursor, the input is appended. For example, with text "12" and selectionStart -1,
    // "3" is inserted at index 2.
    if (insertPos == -1) {
        insertPos = editableText.length
    }

    if (insertPos >= 0) {
        editableText.insert(insertPos, input)
    }
}

fun TextView.getInsertionPosition(): Int {
    val selectionStart = selectionStart
    // This follows the same rule as insertInput: -1 means the end of the text.
    return if (selectionStart == -1) {
        editableText.length
    } else {
        selectionStart
    }
}

/**
 * Unlike View.setMargins, these values are absolute left and right. The receiver is returned so
 * calls can be chained.
 */
fun <T : ViewGroup.MarginLayoutParams> T.withMargins(left: Int, top: Int, right: Int, bottom: Int): T {
    this.setMargins(left, top, right, bottom)
    return this
}

inline private fun <reified L : ViewGroup.LayoutParams> View.layoutParams(updater: (L) -> Unit) {
    val lp = layoutParams
    if (lp is L) {
        updater(lp)
        // The params are assigned back so the view receives the changed values.
        layoutParams = lp
    } else {
        throw IllegalArgumentException("Current LayoutParams is ${lp::class.java.name}, not ${L::class.java.name}")
    }
}

/**
 * An adapter with itemCount 0 or less counts as empty.
 */
fun RecyclerView.Adapter<*>.isEmpty() = (itemCount <= 0)
