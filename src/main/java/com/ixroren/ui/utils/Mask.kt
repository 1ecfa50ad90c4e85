/*
 * Maps between a digit-entry mask and the raw digits typed into it, so an edit field can show
 * formatted text and move the cursor past fixed characters. The constructor builds two lookup
 * tables once, and every other method reads them. Raw text is filtered by filterUserInput, laid
 * out by makeMaskedText or makeMaskedTextWithHint, and edited through rawStringEditRange. The
 * position helpers convert cursor indices between mask and raw coordinates and skip literal
 * characters.
 */
package com.ixroren.ui.utils

import android.support.annotation.ColorInt
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan

class Mask(val maskDef: String) {

    enum class CharType(val charRepresentation: Char, val allowedChars: String, val hintReplacementString: String) {
        OptionalNumber('.', Numbers, ""),
        RequiredNumber('#', Numbers, "#");

        companion object {
            @JvmStatic
            fun forChar(c: Char): CharType? {
                // Returns null for any character that is not a placeholder, so callers treat it as
                // a literal.
                return CharType.values().firstOrNull { c == it.charRepresentation }
            }

            @JvmStatic
            fun makeMaskHint(maskDef: String) = maskDef.map {  forChar(it)?.hintReplacementString ?: it.toString() }.joinToString("")
        }
    }

    data class CharMapping(val pos: Int, val type: CharType)

    val rawToMask: Array<CharMapping>
    /**
     * Indexed by mask position and holding the raw index, or null for a literal; rawToMask is the
     * inverse and holds only placeholders, so for "##-##" maskToRaw is [0,1,null,2,3] and
     * rawToMask points to 0,1,3,4.
     */
    val maskToRaw: Array<CharMapping?>

    val lastValidMaskPosition: Int
    val maxRawLength: Int

    /**
     * The mask position of the first placeholder, or 0 when the mask has none.
     */
    val initialSelection: Int
        get() = if (rawToMask.isEmpty()) 0 else rawToMask[0].pos

    val maskHint: String get() = CharType.makeMaskHint(maskDef)


    init {
        var maskToOriginal = IntArray(maskDef.length)
        var lastMaskElement = 0
        var specialChars = ""

        maskToRaw = Array(maskDef.length) {
            val char = maskDef[it]
            val charType = CharType.forChar(char)

            if (charType != null) {
                val mapping = CharMapping(lastMaskElement, charType)
                // Records the mask position of each placeholder in order; only the first
                // lastMaskElement entries are used afterwards.
                maskToOriginal[lastMaskElement] = it
                lastMaskElement++
                mapping
            } else {
                if (!specialChars.contains(char))
                    specialChars += char

                null
            }
        }

        if (specialChars.indexOf(' ') < 0)
            specialChars += MaskedEditText.SPACE

        specialChars.toCharArray()
        rawToMask = Array(lastMaskElement) {
            val maskPosition = maskToOriginal[it]
            val mapping = maskToRaw[maskPosition]!!
            CharMapping(maskPosition, mapping.type)
        }

        lastValidMaskPosition = maskToRaw.indices.reversed().first { maskToRaw[it] != null }

        val previousValidPosition = previousValidPosition(maskDef.length - 1)
        // For "##-##" the last placeholder holds raw index 3, which gives 4.
        maxRawLength = maskToRaw[previousValidPosition]!!.pos + 1
    }

    fun filterUserInput(userInput: String): String {
        val filtered = StringBuilder()
        userInput.forEachIndexed { i, c ->
            if (i < rawToMask.size && rawToMask[i].type.allowedChars.contains(c)) {
                filtered.append(c)
            }
        }
        return filtered.toString()
    }

    fun makeMaskedText(rawText: RawText): String {
        // Output stops at the next unfilled slot, so trailing literals appear early: raw "12"
        // under "##-##" gives "12-".
        val maskedTextLength = if (rawText.length < rawToMask.size) rawToMask[rawText.length].pos else maskDef.length
        val str = CharArray(maskedTextLength)
        for (i in str.indices) {
            val mapping = maskToRaw[i]
            if (mapping == null) {
                str[i] = maskDef[i]
            } else {
                str[i] = rawText[mapping.pos]
            }
        }
        return String(str)
    }

    fun makeMaskedTextWithHint(hint: CharSequence?, keepHint: Boolean, rawText: RawText, @ColorInt currentHintTextColor: Int): CharSequence {
        val hintChars = hint?.map { it }.orEmpty()

        val firstMaskChar = rawToMask[0]
        var maskedTextWithHint = SpannableStringBuilder()
        maskDef.forEachIndexed { index: Int, maskChar: Char ->
            val textMaskChar = maskToRaw[index]
            if (textMaskChar != null) {
                if (textMaskChar.pos < rawText.length) {
                    maskedTextWithHint.append(rawText[textMaskChar.pos])
                } else if (hintChars.size > index) {
                    maskedTextWithHint.append(hintChars[index])
                }
            } else {
                maskedTextWithHint.append(maskChar)
            }
            val start = index
            val end = index + 1

            val showHint = rawText.length < rawToMask.size &&
                    index >= rawToMask[rawText.length].pos &&
                    start < (maskedTextWithHint.length - 1)
            // With keepHint, only positions at or beyond the next unfilled slot are coloured;
            // otherwise everything from the first placeholder onward is.
            if (keepHint && showHint || !keepHint && index >= firstMaskChar.pos) {
                maskedTextWithHint.setSpan(ForegroundColorSpan(currentHintTextColor), start, end, 0)
            }
        }
        return maskedTextWithHint
    }

    fun rawStringEditRange(start: Int, end: Int, rawText: RawText): Range {
        val range = Range()

        var currentStart = start
        // The check for -1 treats start as unset until the first placeholder inside the selection
        // is reached.
        while (currentStart <= end && currentStart < maskDef.length) {
            val mapping = maskToRaw[currentStart]
            if (mapping != null) {
                if (range.start == -1)
                    range.start = mapping.pos
                range.end = mapping.pos
            }
            currentStart++
        }

        if (end == maskDef.length)
            range.end = rawText.length

        // A non-empty selection that covers only literals plus one slot is widened backwards;
        // deleting "-" in "##-##" (2..3) gives range 1..2.
        if (range.start == range.end && start < end) {

            val paired = previousValidPosition(range.start - 1)
            if (paired < range.start)
                range.start = paired
        }
        return range
    }

    fun nextValidPosition(currentPosition: Int): Int {
        var newCurrentPosition = currentPosition
        while (newCurrentPosition < lastValidMaskPosition && maskToRaw[newCurrentPosition] == null) {
            newCurrentPosition++
        }
        // Positions past the last placeholder map to lastValidMaskPosition + 1, the end of input.
        return if (newCurrentPosition > lastValidMaskPosition) lastValidMaskPosition + 1 else newCurrentPosition
    }

    fun nextValidRawPosition(currentPosition: Int): Int {
        val mapping = maskToRaw[nextValidPosition(currentPosition)]
        // Gives -1 when the position reached has no placeholder.
        return mapping?.pos ?: -1
    }

    fun fixedCurrentPosition(expectedCurrentPosition: Int): Int {
        // Converts a raw index to its mask position, so the cursor lands on a digit slot rather
        // than a literal.
        return if (expectedCurrentPosition < rawToMask.size) rawToMask[expectedCurrentPosition].pos else lastValidMaskPosition + 1
    }

    fun erasingStart(start: Int): Int {
        var i = start
        // Index 0 is never tested; if no placeholder is found above it, the start position is
        // returned unchanged.
        while (i > 0) {
            if (maskToRaw[i] != null)
                return i
            i--
        }
        return start
    }

    fun lastValidPosition(rawText: RawText): Int {
        // When full, the cursor goes just after the last filled slot; otherwise it goes to the
        // next unfilled placeholder.
        return if (rawText.length == maxRawLength)
            rawToMask[rawText.length - 1].pos + 1
        else
            nextValidPosition(rawToMask[rawText.length].pos)
    }

    fun previousValidPosition(currentPosition: Int): Int {
        var newCurrentPosition = currentPosition
        while (newCurrentPosition >= 0 && maskToRaw[newCurrentPosition] == null) {
            newCurrentPosition--
            if (newCurrentPosition < 0) return nextValidPosition(0)
        }
        return newCurrentPosition
    }

    companion object {
        private const val Numbers = "0123456789"
    }
}
