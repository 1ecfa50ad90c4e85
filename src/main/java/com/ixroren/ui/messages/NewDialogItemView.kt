/*
 * Sealed base holder for the row views NewDialogContactsAdapter creates, keeping the inflated view
 * as root.
 */
package com.ixroren.ui.messages

import android.support.v7.widget.RecyclerView
import android.view.View

sealed class NewDialogItemView(val root: View) : RecyclerView.ViewHolder(root)
