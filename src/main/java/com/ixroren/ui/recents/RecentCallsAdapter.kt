/*
 * Shows a list of recent calls in a RecyclerView, one row per RecentCallsEntry, each pairing a
 * call with its contact if there is one. Setting data swaps the whole list and rebinds every row.
 * Each view holder fills in the name, the direction icon, the avatar, the date and the call
 * button, and sets the click handlers. Tapping a row or its avatar opens the call detail screen
 * through the shared navigation. Long clicks on calls whose recording is ready are sent to
 * itemLongClicked.
 */
package com.ixroren.ui.recents

import android.support.annotation.DrawableRes
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.ixroren.android.AppCompatKekuActivity
import com.ixroren.android.tracking.PlayCallRecordingActions
import com.ixroren.android.tracking.TrackingSupportProvider
import com.ixroren.android.tracking.MainScreenTab
import com.ixroren.api.struct.RecentCall
import com.ixroren.api.type.CallType
import com.ixroren.api.type.RecordingState
import com.ixroren.ui.ImageLoadingParameters
import com.ixroren.ui.Navigation
import com.ixroren.ui.call.prompt.CallSelectorKekuPromptDialogFragment
import com.ixroren.ui.utils.DateUtils
import com.ixroren.ui.utils.castRequiredViewOrThrow
import com.ixroren.ui.utils.setVisible
import com.ixroren.utils.or
import io.reactivex.Observer
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import org.Keku.R

class RecentCallsAdapter(navigation: Navigation<out AppCompatKekuActivity>) : RecyclerView.Adapter<RecentCallsAdapter.RecentCallsViewHolder>() {

    @Suppress("UNCHECKED_CAST")
    private val navigation = navigation as Navigation<AppCompatKekuActivity>

    /**
     * Every view holder gets this same subject and emits the bound RecentCall into it. Subscribers
     * to itemLongClicked therefore receive long clicks from all rows.
     */
    private val itemLongClickedSubject = PublishSubject.create<com.ixroren.api.struct.RecentCall>()
    val itemLongClicked: Subject<com.ixroren.api.struct.RecentCall>
        get() = itemLongClickedSubject

    /**
     * Assigning a new list triggers notifyDataSetChanged, which rebinds all rows. Changing a list
     * in place does not notify the adapter.
     */
    var data: List<RecentCallsEntry> = emptyList()
        set(value) {
            field = value
            this.notifyDataSetChanged()
        }

    override fun onBindViewHolder(holder: RecentCallsViewHolder, position: Int) {
        val callEntry = data[position]
        holder.bind(callEntry)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentCallsViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return RecentCallsViewHolder(parent, inflater, itemLongClickedSubject)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * This is an inner class so that its click handlers can use the adapter's navigation.
     */
    inner class RecentCallsViewHolder(protected val view: View,
                                      val itemClicked: Observer<com.ixroren.api.struct.RecentCall>)
        : RecyclerView.ViewHolder(view) {
        private val displayNameView: TextView
        private val callTypeImageView: ImageView
        private val contactImageView: ImageView
        private val dateView: TextView
        private val callButton: ImageView

        constructor(parent: ViewGroup,
                    layoutInflater: LayoutInflater,
                    itemClicked: Observer<com.ixroren.api.struct.RecentCall>)
                : this(layoutInflater.inflate(R.layout.recents_list_element, parent, false), itemClicked)

        /**
         * The views are looked up once per holder, so bind only has to update them. The view and
         * itemView are the same object, because the view is passed to the ViewHolder constructor.
         */
        init {
            displayNameView = castRequiredViewOrThrow(R.id.name_text_view,
                    view.findViewById(R.id.name_text_view), TextView::class)
            callTypeImageView = castRequiredViewOrThrow(R.id.call_type_image_view,
                    view.findViewById(R.id.call_type_image_view), ImageView::class)
            contactImageView = castRequiredViewOrThrow(R.id.history_photo,
                    view.findViewById(R.id.history_photo), ImageView::class)
            dateView = castRequiredViewOrThrow(R.id.call_date_time,
                    itemView.findViewById(R.id.call_date_time), TextView::class)
            callButton = castRequiredViewOrThrow(R.id.call_button,
                    itemView.findViewById(R.id.call_button), ImageView::class)
        }

        fun bind(item: RecentCallsEntry) {
            val (call, contact) = item

            // For outgoing calls the other party is the destination. For incoming and missed calls
            // it is the caller.
            val destNumber = when (call.direction) {
                CallType.outgoing -> call.destNumber
                else -> call.fromNumber
            }

            val name = contact?.name or destNumber
            val isRecordReady = call.recordingState == RecordingState.Ready
            val isVoicemailReady = call.voicemailState == RecordingState.Ready

            // Avatar shows a play or voicemail icon when a recording is available, otherwise the contact photo
            val manager = Glide.with(contactImageView)
            // A ready call recording takes priority over a ready voicemail. The contact photo is
            // loaded only when neither is ready.
            val requestToLoadImage = when {
                isRecordReady -> manager.load(R.drawable.ic_play_circle_outline_pink_24dp)
                isVoicemailReady -> manager.load(R.drawable.ic_voicemail_outline_pink_24dp)
                else -> manager.load(contact?.id?.uri).apply(ImageLoadingParameters.contactListAvatars)
            }

            // The avatar's tap passes true when either recording is ready. The row's own tap
            // always passes false.
            val clickListener = View.OnClickListener {
                RecentCallDetailActivity.Contract.startRecentCallDetailActivity(navigation,
                        call.entryID,
                        isRecordReady || isVoicemailReady)
            }
            // The listener stays null unless the call recording is ready, and a ready voicemail
            // alone does not set it. Because holders are recycled, setting null clears a
            // long-click handler left over from an earlier row.
            var longClickListener: View.OnLongClickListener? = null
            if (isRecordReady) {
                longClickListener = View.OnLongClickListener {
                    itemClicked.onNext(call)
                    true
                }
            }

            // An empty name is shown as the localized "unknown number" text.
            displayNameView.text = if (name.isNotEmpty()) name
            else view.context.getString(R.string.unknown_number)

            // This when is an expression with no else, so it must cover every CallType. A new enum
            // value will fail to compile until a branch is added here.
            @DrawableRes val callTypeIcon = when (call.direction) {
                CallType.outgoing -> R.drawable.ic_call_made_green_24px
                CallType.incoming -> R.drawable.ic_call_received_black_24px
                CallType.missed -> R.drawable.ic_call_missed_red_24px
            }
            callTypeImageView.setImageResource(callTypeIcon)

            requestToLoadImage.into(contactImageView)
            contactImageView.setOnClickListener(clickListener)
            contactImageView.setOnLongClickListener(longClickListener)

            dateView.text = DateUtils.getDisplayDate(view.context, call.date)

            // Visibility is set in both branches, so a recycled row never keeps a call button from
            // an earlier entry with a number.
            if (destNumber.isNotEmpty()) {
                callButton.setVisible(true)
                callButton.setOnClickListener(View.OnClickListener {
                    // The dialog is shown with the fragment manager of the activity held by
                    // navigation.
                    val dialog = CallSelectorKekuPromptDialogFragment.newInstance(destNumber, MainScreenTab.Calls)
                    dialog.show(navigation.context.supportFragmentManager, dialog.tag)
                })
            } else {
                callButton.setVisible(false)
            }

            // Tapping the row first records a play-recording tap event from the recents screen,
            // then opens the detail screen.
            view.setOnClickListener(View.OnClickListener {
                val trackingSupport = TrackingSupportProvider.get()
                trackingSupport.trackEvent(
                        trackingSupport.events().tappedPlayCallRecording(PlayCallRecordingActions.Recents))

                RecentCallDetailActivity.Contract.startRecentCallDetailActivity(
                        navigation, call.entryID, false)
            })
            view.setOnLongClickListener(longClickListener)
        }
    }
}
