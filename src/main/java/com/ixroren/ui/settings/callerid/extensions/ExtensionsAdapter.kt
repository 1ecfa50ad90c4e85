/*
 * Shows a list of Extension values in a RecyclerView and reports taps as Rx streams. Assigning
 * data replaces the whole list and redraws every row. Each row shows its extension's displayed
 * name, and a tap on the row or on its remove icon pushes that extension into itemClicked or
 * removeClicked. The default fallback extension gets no visible remove icon, so it cannot be
 * reported for removal. ViewHolder is an inner class so its listeners can reach the adapter's
 * subjects.
 */
package com.ixroren.ui.settings.callerid.extensions

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.ixroren.api.type.Extension
import com.ixroren.ui.utils.castRequiredViewOrThrow
import com.ixroren.ui.utils.setVisible
import com.ixroren.utils.SystemService
import com.ixroren.utils.getSystemService

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import org.Keku.R

class ExtensionsAdapter: RecyclerView.Adapter<ExtensionsAdapter.ViewHolder>() {
  /**
   * A PublishSubject emits only to current subscribers, so a tap made before anyone subscribes is
   * dropped.
   */
  private val itemClickedSubject = PublishSubject.create<Extension>()
  private val removeClickedSubject = PublishSubject.create<Extension>()

  /**
   * Exposed as a plain Observable so callers can listen but cannot push events themselves.
   */
  val itemClicked: Observable<Extension>
    get() = itemClickedSubject

  val removeClicked: Observable<Extension>
    get() = removeClickedSubject

  var data: List<Extension> = emptyList()
    set(value) {
      field = value
      // With no diffing, any new list, even an equal one, rebinds every visible row.
      notifyDataSetChanged()
    }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    val layoutInflater = parent.context.getSystemService<LayoutInflater>(SystemService.LayoutInflater)
    return ViewHolder(parent, layoutInflater)
  }

  override fun getItemCount() = data.size

  /**
   * The position indexes data directly, so it must stay within getItemCount.
   */
  override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(data[position])

  inner class ViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
    private val extensionView = castRequiredViewOrThrow(R.id.extension_element_view,
      view.findViewById<View>(R.id.extension_element_view), TextView::class)
    private val extensionRemoveView = castRequiredViewOrThrow(R.id.extension_remove,
      view.findViewById<View>(R.id.extension_remove), ImageView::class)

    // Inflates with attachToRoot false because the RecyclerView adds the row view itself.
    constructor(parent: ViewGroup, layoutInflater: LayoutInflater) : this(layoutInflater.inflate(R.layout.extension_element, parent, false))

    fun bind(extension: Extension) {
      extensionView.text = extension.displayedName(view.context)

      // Set again on every bind so a recycled holder reports the extension it now shows.
      view.setOnClickListener { itemClickedSubject.onNext(extension) }

      // The default fallback extension cannot be removed
      val isDefaultExtension = extension == Extension.defaultFallbackExtension
      extensionRemoveView.setVisible(!isDefaultExtension)
      if (!isDefaultExtension) extensionRemoveView.setOnClickListener { removeClickedSubject.onNext(extension) }
    }

  }
}
