package com.ixroren.ui.utils

/**
 * The unmasked input of a MaskedEditText.
 */
class RawText {
    var text: String = ""
        private set

    val length: Int get() = text.length

    operator fun get(position: Int): Char = text[position]

    /**
     * Removes the characters from range.start up to, not including, range.end.
     */
    fun removeCharsRange(range: Range) {
        // A start outside 1..length drops everything before the range; an end outside 0 until
        // length drops everything after. "12345" with 1..3 gives "145".
        val firstPart = if (range.start > 0 && range.start <= text.length) text.substring(0, range.start) else ""
        val lastPart = if (range.end >= 0 && range.end < text.length) text.substring(range.end) else ""
        text = firstPart + lastPart
    }

    /**
     * Inserts input at start, cut so the text stays within maxLength; returns how many characters
     * were inserted.
     */
    fun append(input: String, start: Int, maxLength: Int): Int {
        if (input.isEmpty()) return 0
        require(start in 0..text.length) { "Start position $start is outside the text (length ${text.length})" }
        // Never negative. With text of length 8, maxLength 10 and input "1234", only "12" goes in
        // and 2 is returned.
        val count = minOf(input.length, maxLength - text.length).coerceAtLeast(0)
        text = text.substring(0, start) + input.substring(0, count) + text.substring(start)
        return count
    }
}
