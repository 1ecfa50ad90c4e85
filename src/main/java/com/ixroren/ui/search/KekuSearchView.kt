/*
 * Restyles the support SearchView's built-in icons when any of the three constructors runs: the
 * close and voice buttons found by id are dimmed to 54% opacity, and the magnifier icon is swapped
 * for a back drawable. Callers can attach a click handler to that same icon.
 */
package com.ixroren.ui.search

import android.content.Context
import android.support.v7.widget.SearchView
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import org.Keku.R

class KekuSearchView : SearchView {

  constructor(context: Context) : super(context) {
    applyStyle()
  }

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    applyStyle()
  }

  constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) :
      super(context, attrs, defStyleAttr) {
    applyStyle()
  }

  private fun applyStyle() {
    val searchCloseIcon = findViewById<ImageView>(R.id.search_close_btn)
    searchCloseIcon.alpha = 0.54f
    val searchMicIcon = findViewById<ImageView>(R.id.search_voice_btn)
    searchMicIcon.alpha = 0.54f
    findViewById<ImageView>(R.id.search_mag_icon).setImageResource(R.drawable.ic_back)
  }

  /**
   * Targets the magnifier view that applyStyle turned into a back icon.
   */
  fun setHintClickListener(clickListener: View.OnClickListener) {
    findViewById<ImageView>(R.id.search_mag_icon).setOnClickListener(clickListener)
  }
}
