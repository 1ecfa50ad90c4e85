/*
 * Lists the twelve keypad keys, each with its character, tone number and button image. dtmfString
 * holds the character as a string and is computed once per constant.
 */
package com.ixroren.ui.call

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.annotation.DrawableRes
import android.support.v4.content.ContextCompat

import org.Keku.R

enum class DtmfKey(val char: Char, val dtmfTone: Int, @DrawableRes val buttonImage: Int) {
    Asterisk('*', 10, R.drawable.dasterik_key),
    Pound('#', 11, R.drawable.dpound_key),
    Zero('0', 0, R.drawable.d0_key),
    One('1', 1, R.drawable.d1_key),
    Two('2', 2, R.drawable.d2_key),
    Three('3', 3, R.drawable.d3_key),
    Four('4', 4, R.drawable.d4_key),
    Five('5', 5, R.drawable.d5_key),
    Six('6', 6, R.drawable.d6_key),
    Seven('7', 7, R.drawable.d7_key),
    Eight('8', 8, R.drawable.d8_key),
    Nine('9', 9, R.drawable.d9_key);

    fun getDrawable(context: Context): Drawable? = ContextCompat.getDrawable(context, buttonImage)

    val dtmfString = char.toString()

    companion object {
        // Finds the key by its character; first throws NoSuchElementException for a character that
        // is not in the table.
        fun fromChar(char: Char) = values().first { it.char == char }
    }
}
