/*
 * Keeps the characters the user typed in a separate raw buffer and redraws the visible text from a
 * mask after every edit. The three TextWatcher callbacks form one edit cycle, guarded by the
 * editingBefore, editingOnChanged and editingAfter flags. beforeTextChanged removes the affected
 * raw characters. onTextChanged inserts the filtered input and computes the caret.
 * afterTextChanged rebuilds the display with the watcher detached, places the caret and clears the
 * flags. Selection changes are pulled toward valid mask positions, and saved state holds the raw
 * text and hint mode rather than the displayed text.
 */
package com.ixroren.ui.utils

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.support.v7.widget.AppCompatEditText
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import com.ixroren.infra.createLogger
import com.ixroren.utils.or

import org.Keku.R

open class MaskedEditText : AppCompatEditText, TextWatcher {

    private val log by lazy { createLogger(MaskedEditText::class.java) }

    /**
     * Caret position worked out during an edit cycle and applied in afterTextChanged.
     */
    private var _selection = 0

    /**
     * False means the next onSelectionChanged must correct the selection; it is set true after one
     * correction so the setSelection that the correction calls does not repeat it.
     */
    private var selectionChanged: Boolean = false
    /**
     * Each flag is set on entering its callback, so nested text changes do not start a second
     * cycle; afterTextChanged clears all three.
     */
    private var editingBefore = false
    private var editingOnChanged = false
    private var editingAfter = false

    private var maskImpl: Mask? = null
    private lateinit var rawTextBuffer: RawText

    /**
     * Assigning a mask discards any raw text already typed, because initializeMaskState replaces
     * the buffer.
     */
    var mask: String? = null
        set(value) {
            field = value
            maskImpl = if (value != null) Mask(value) else null
            initializeMaskState()
        }

    private var initialized: Boolean = false
    /**
     * Set when an edit starts past lastValidMaskPosition; onTextChanged then adds nothing, so the
     * rebuild in afterTextChanged drops the typed characters.
     */
    private var ignore = false

    /**
     * Re-renders by feeding the raw text back through the watcher cycle as fresh input.
     */
    var hintMode: HintMode = HintMode.HideHint
        set(value) {
            field = value
            setText(rawText)
        }

    private var focusChangeListener: View.OnFocusChangeListener? = null

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int)
            : super(context, attrs, defStyle) {
        init()
        if (attrs != null) {
            val arr = context.obtainStyledAttributes(attrs, R.styleable.MaskedEditText)
            // The mask is assigned before hintMode because the hintMode setter reads rawText,
            // which needs the buffer created by initializeMaskState.
            mask = arr.getString(R.styleable.MaskedEditText_mask)
            // The attribute must match an enum constant name exactly, or valueOf throws; a missing
            // attribute gives HideHint.
            hintMode = HintMode.valueOf(arr.getString(R.styleable.MaskedEditText_hintMode).or(HintMode.HideHint.name))
            arr.recycle()
        }
        // Runs even when the mask setter already did, which clears raw text fed in by the hintMode
        // setter.
        initializeMaskState()
    }

    val isEmpty get() = rawTextBuffer.length == 0

    enum class HintMode {
        HideHint,
        KeepHint,
        ShowMaskAsKeptHint
    }

    override fun onSaveInstanceState(): Parcelable {
        val superState = super.onSaveInstanceState()

        return Bundle().apply {
            putParcelable("super", superState)
            putString("text", rawText)
            putString("hintMode", hintMode.name)
        }
    }

    /**
     * The state must be the Bundle built by onSaveInstanceState, or the cast fails; the saved raw
     * text is replayed through setText so the mask is applied again.
     */
    override fun onRestoreInstanceState(state: Parcelable) {
        val bundle = state as Bundle
        hintMode = HintMode.valueOf(bundle.getString("hintMode", HintMode.HideHint.name))
        super.onRestoreInstanceState(bundle.getParcelable<Parcelable?>("super"))
        val text = bundle.getString("text")
        setText(text)
        log.debug("onRestoreInstanceState: ${text!!}")
    }

    override fun setText(text: CharSequence?, type: TextView.BufferType) {
        super.setText(text, type)
    }

    /**
     * The listener is stored, not registered; the internal focus listener calls it before moving
     * the caret.
     */
    override fun setOnFocusChangeListener(listener: View.OnFocusChangeListener) {
        this.focusChangeListener = listener
    }

    private fun initializeMaskState() {
        initialized = false
        rawTextBuffer = RawText()
        _selection = maskImpl?.initialSelection ?: 0
        // With all three flags set, the text change made by resetText does not start an edit
        // cycle, and initialized stays false so onSelectionChanged leaves the selection alone.
        editingBefore = true
        editingOnChanged = true
        editingAfter = true
        resetText()
        editingBefore = false
        editingOnChanged = false
        editingAfter = false
        initialized = true

        // Replaces any earlier internal focus listener each time the mask state is reset.
        super.setOnFocusChangeListener { view, focused ->
            focusChangeListener?.onFocusChange(view, focused)
            if (hasFocus()) {
                selectionChanged = false
                setSelection(if (isEmpty) 0 else maskImpl?.lastValidPosition(rawTextBuffer).or(0))
            }
        }
    }

    val rawText: String
        get() = rawTextBuffer.text

    private fun init() {
        addTextChangedListener(this)
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int,
                                   after: Int) {
        if (!editingBefore) {
            editingBefore = true
            if (start > maskImpl?.lastValidMaskPosition.or(0)) ignore = true
            // When deleting, for example one character at display index 5 (start 5, count 1, after
            // 0), the range removed runs from erasingStart(5) to 6.
            val beforeReplaceStart = if (after == 0) // if is erasing
                maskImpl?.erasingStart(start).or(0)
            else // is adding
                start
            val rangeToNuke = maskImpl?.rawStringEditRange(beforeReplaceStart, start + count, rawTextBuffer)
            if (rangeToNuke != null && rangeToNuke.isValid()) {
                rawTextBuffer.removeCharsRange(rangeToNuke)
            }

            if (count > 0) { // is Selecting and erasing/replacing
                _selection = maskImpl?.previousValidPosition(start).or(0)
            }
        }
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (!editingOnChanged && editingBefore) {
            editingOnChanged = true
            // Returns with editingOnChanged already true, so afterTextChanged still rebuilds the
            // text.
            if (ignore) return
            maskImpl?.also { maskImpl ->
                if (count > 0) {
                    val startingPosOfInputToAdd = maskImpl.nextValidRawPosition(start)
                    val inputToAdd = s.subSequence(start, start + count).toString()
                    // The inserted slice is filtered and placed at the raw position mapped from
                    // start, capped by maxRawLength; append returns how many characters it took.
                    val addedCharCount = rawTextBuffer.append(inputToAdd.filterUserInput(), startingPosOfInputToAdd, maskImpl.maxRawLength)
                    if (initialized)
                        // If typing places 1 character at raw position 3, the caret goes to
                        // nextValidPosition(fixedCurrentPosition(4)).
                        _selection = maskImpl.nextValidPosition(maskImpl.fixedCurrentPosition(startingPosOfInputToAdd + addedCharCount))
                }
            }
        }
    }

    override fun afterTextChanged(s: Editable) {
        if (!editingAfter && editingBefore && editingOnChanged) {
            editingAfter = true
            // The watcher is detached so the rebuilt text does not start another cycle.
            removeTextChangedListener(this)
            resetText()
            addTextChangedListener(this)

            selectionChanged = false
            setSelection(if (isEmpty) 0 else _selection)

            editingBefore = false
            editingOnChanged = false
            editingAfter = false
            ignore = false

        }
    }

    /**
     * Picks the display: with KeepHint or ShowMaskAsKeptHint and typed text, a hint (the view hint
     * or the mask's maskHint) is drawn around the raw characters. An empty field with a hint shows
     * the hint alone, and any other case shows the masked text.
     */
    private fun resetText() {
        this.setText(
                when {
                    hintMode == HintMode.KeepHint && hint != null && !this.isEmpty -> {
                        maskImpl?.makeMaskedTextWithHint(hint, true, rawTextBuffer, currentHintTextColor)
                    }
                    hintMode == HintMode.ShowMaskAsKeptHint && !this.isEmpty ->
                        maskImpl?.run {
                            this@MaskedEditText.maskImpl?.makeMaskedTextWithHint(this@MaskedEditText.maskImpl?.maskHint, true, rawTextBuffer, currentHintTextColor)
                        }
                    hint != null && this.isEmpty -> makeHintString()
                    else ->
                        this@MaskedEditText.maskImpl?.makeMaskedText(rawTextBuffer)
                }
        )
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        var start = selStart
        var end = selEnd

        val text: CharSequence = getText().or("")
        if (initialized) {
            // The first change after a reset is snapped and clamped to 0..text.length; the
            // setSelection call re-enters this method, which then takes the other branch.
            if (!selectionChanged) {
                start = fixSelection(start)
                end = fixSelection(end)
                if (start > text.length) start = text.length
                if (start < 0) start = 0
                if (end > text.length) end = text.length
                if (end < 0) end = 0
                setSelection(start, end)
                selectionChanged = true
            } else {
                // Later changes are corrected only when start is past the last raw character, and
                // only if the corrected range still fits the text.
                if (start > rawTextBuffer.length - 1) {
                    val selecionStart = fixSelection(start)
                    val selectionEnd = fixSelection(end)
                    if (selecionStart >= 0 && selectionEnd < text.length) {
                        setSelection(selecionStart, selectionEnd)
                    }
                }
            }
        }
        super.onSelectionChanged(start, end)
    }

    /**
     * A position past lastValidPosition is clamped to it (for example 10 becomes 7 when the last
     * valid position is 7); any other position moves to nextValidPosition.
     */
    private fun fixSelection(selection: Int): Int {
        if (maskImpl == null) return selection
        val lastPosition = maskImpl?.lastValidPosition(rawTextBuffer).or(0)
        if (selection > lastPosition) {
            return lastPosition
        } else {
            return maskImpl?.nextValidPosition(selection).or(selection)
        }
    }

    private fun String.filterUserInput(): String {
        return maskImpl?.filterUserInput(this) ?: ""
    }

    private fun makeHintString(): CharSequence {
        val hintString = SpannableStringBuilder(hint)
        hintString.setSpan(
                ForegroundColorSpan(currentHintTextColor),
                0,
                hintString.length,
                0
        )
        return hintString
    }

    companion object {
        val SPACE = " "
    }
}
