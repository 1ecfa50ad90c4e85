/*
 * Shows the SMS tab as a list of dialogs kept in step with a view model, opening a dialog screen
 * either from a tapped row or from a number picked for a new dialog. The refresh flag and the
 * dialog list each arrive through their own UI binding, and the shared empty-state helper is
 * driven by both. Pull-to-refresh asks the view model to reload, and the results come back through
 * those same bindings.
 */
package com.ixroren.ui.messages

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ixroren.api.struct.SMS
import com.ixroren.ui.UiContext
import com.ixroren.ui.main.MainTab
import com.ixroren.ui.main.MainTabFragment
import com.ixroren.ui.utils.applyGoogleColorsTheme
import com.ixroren.ui.utils.castRequiredViewOrThrow
import com.ixroren.ui.utils.visible
import com.ixroren.utils.Futures.addBoundGuiCallback

import org.Keku.R

class SMSDialogsListFragment : MainTabFragment(MainTab.SMS) {

    /**
     * Fetched once per fragment instance, so every view created by this fragment binds to the same
     * view model.
     */
    private val viewModel = UiContext.viewModelFactory.getSMSDialogsViewModel()

    /**
     * The adapter resolves contacts through the view model's lookup function rather than holding
     * contact data itself.
     */
    private val dialogsAdapter = DialogsAdapter(viewModel::findContact)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.sms_dialogs_list_activity, container, false)

        val emptyListView = castRequiredViewOrThrow(R.id.texting_description_txt,
            view.findViewById<View>(R.id.texting_description_txt), TextView::class)

        val messageListView = castRequiredViewOrThrow(R.id.dialogs_list_view,
            view.findViewById<View>(R.id.dialogs_list_view), RecyclerView::class)
        val refreshLayout = castRequiredViewOrThrow(R.id.refresh_layout,
            view.findViewById<View>(R.id.refresh_layout), SwipeRefreshLayout::class)
        val newDialogFab = castRequiredViewOrThrow(R.id.new_dialog_fab,
            view.findViewById<View>(R.id.new_dialog_fab), View::class)

        messageListView.adapter = dialogsAdapter
        messageListView.layoutManager = LinearLayoutManager(context)
        refreshLayout.applyGoogleColorsTheme()

        // The empty text appears only when the list is empty and no refresh is running. For
        // example, an empty list during the first load keeps the list view (and spinner) visible
        // instead of showing the empty text.
        fun redrawEmptyState(isRefreshing: Boolean, isEmpty: Boolean) {
            val showEmpty = isEmpty && !isRefreshing
            emptyListView.visible = showEmpty
            messageListView.visible = !showEmpty
        }

        // Each binding reads the other stream's current value, so a change to either input
        // recomputes the empty state with both.
        viewModel.isRefreshing.uiBind { isRefreshing ->
            refreshLayout.isRefreshing = isRefreshing
            redrawEmptyState(isRefreshing, viewModel.dialogs.value.isEmpty())
        }

        viewModel.dialogs.uiBind { dialogs ->
            dialogsAdapter.dialogsList = dialogs
            redrawEmptyState(viewModel.isRefreshing.value, dialogs.isEmpty())
        }

        // A contacts update leaves the dialog list unchanged, so every row is redrawn to pick up
        // new lookups.
        viewModel.contactsUpdated.uiSubscribe {
            dialogsAdapter.notifyDataSetChanged()
        }

        dialogsAdapter.itemClicked.uiSubscribe { dialog ->
            SMSDialogActivity.startSmsDialogActivity(navigation, dialog.opponent)
        }

        // The new data comes back through the two bindings above, not from this call.
        refreshLayout.setOnRefreshListener {
            viewModel.refresh()
        }

        newDialogFab.setOnClickListener {
            // The fragment is held weakly; the callback runs on the GUI thread only while it is still alive
            NewDialogActivity.pickNumberForNewSmsDialog(navigation).addBoundGuiCallback(this@SMSDialogsListFragment) { _, number ->
                SMSDialogActivity.startSmsDialogActivity(navigation, SMS.Opponent(number))
            }
        }

        return view
    }
}
