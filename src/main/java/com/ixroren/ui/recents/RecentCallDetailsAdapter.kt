/*
 * Shows a list of recent calls as RecyclerView rows, each with the other party's number, a
 * direction icon, the display date, the billed duration and a recording icon. The adapter builds
 * holders from one row layout and hands each holder the call at its position. The holder fills its
 * views and sets click handlers that open the call detail screen through the shared navigation.
 * Tapping the row opens it with false, and tapping the recording icon, which is shown only when
 * the recording is ready, opens it with true.
 */
package com.ixroren.ui.recents

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.ixroren.android.AppCompatKekuActivity
import com.ixroren.api.struct.RecentCall
import com.ixroren.api.type.CallType
import com.ixroren.api.type.RecordingState
import com.ixroren.ui.Navigation
import com.ixroren.ui.utils.DateUtils
import com.ixroren.ui.utils.findRequiredViewById
import com.ixroren.ui.utils.setVisible
import com.ixroren.utils.Duration
import com.ixroren.utils.seconds

import org.Keku.R

class RecentCallDetailsAdapter(
    private val callList: List<RecentCall>,
    navigation: Navigation<out AppCompatKekuActivity>
) : RecyclerView.Adapter<RecentCallDetailsAdapter.RecentCallDetailViewHolder>() {

    /**
     * Kept for the click handlers set in bind, which run after binding has finished.
     */
    internal val navigation = navigation

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentCallDetailsAdapter.RecentCallDetailViewHolder {
        val ctx = parent.context
        val layoutInflater = LayoutInflater.from(ctx)
        return RecentCallDetailViewHolder(
            parent,
            layoutInflater
        )
    }

    override fun onBindViewHolder(holder: RecentCallDetailsAdapter.RecentCallDetailViewHolder, position: Int) {
        val sampleModel = callList[position]
        holder.bind(sampleModel)
    }

    override fun getItemCount(): Int {
        return this.callList.size
    }

    /**
     * Splits the duration into whole minutes and leftover seconds and leaves out any part that is
     * zero. For example, 125 seconds gives "2min(s) 5s", 120 gives "2min(s)", 45 gives "45s", and
     * 0 gives an empty string.
     */
    private fun renderCallDuration(callDuration: Duration) : String {

        val seconds : Long = callDuration.toSeconds()
        val minutes : Long = seconds / 60
        val remainder : Long = seconds % 60


        return  if(minutes > 0 && remainder > 0) "${minutes}min(s) ${remainder}s"
        else if(minutes > 0) "${minutes}min(s)"
        else if(remainder > 0) "${remainder}s"
        else ""
    }

    /**
     * Looks up its views once, when it is built. phoneTypeView gets the call date and
     * countryRateView gets the duration text.
     */
    inner class RecentCallDetailViewHolder(protected val view: View) : RecyclerView.ViewHolder(view) {

        val directionView : TextView = view.findRequiredViewById<TextView>(
            R.id.direction_text_view
        )
        val phoneTypeView : TextView = view.findRequiredViewById<TextView>(
            R.id.date_time_view
        )
        val countryRateView : TextView = view.findRequiredViewById<TextView>(
            R.id.duration_text_view
        )
        val callRecordingImageView : ImageView = view.findRequiredViewById<ImageView>(
            R.id.call_recording_image_view
        )
        val callDirectionImageView : ImageView = view.findRequiredViewById<ImageView>(
            R.id.call_direction_image_view
        )

        /**
         * Inflates with attachToRoot false because RecyclerView attaches the row itself.
         */
        constructor(parent: ViewGroup, layoutInflater: LayoutInflater) : this(
            layoutInflater.inflate(
                R.layout.recent_call_detail_list_element,
                parent,
                false
            )
        )

        /**
         * Holders are recycled, so both recording branches reset visibility and the listener. This
         * stops a reused row from keeping an earlier call's icon or handler.
         */
        fun bind(recentCall: RecentCall) {
            view.setOnClickListener {
                RecentCallDetailActivity.Contract.startRecentCallDetailActivity(navigation, recentCall.entryID, false)
            }

            // Outgoing calls show the number dialed, while incoming and missed calls show the
            // caller's number.
            directionView.text = if(recentCall.direction == CallType.outgoing) recentCall.destNumber else recentCall.fromNumber

            callDirectionImageView.setImageResource(
                when(recentCall.direction) {
                    CallType.outgoing -> R.drawable.ic_call_made_green_24px
                    CallType.incoming -> R.drawable.ic_call_received_black_24px
                    CallType.missed ->  R.drawable.ic_call_missed_red_24px
                }
            )

            phoneTypeView .text = DateUtils.getDisplayDate(view.context, recentCall.date)
            // billingDuration is read as a count of seconds before it is formatted.
            countryRateView.text = renderCallDuration(recentCall.billingDuration.seconds)
            if(recentCall.recordingState == RecordingState.Ready) {
                callRecordingImageView.setVisible(true)
                callRecordingImageView.setOnClickListener {
                    RecentCallDetailActivity.Contract.startRecentCallDetailActivity(navigation, recentCall.entryID, true)
                }
            }
            else{
                callRecordingImageView.setVisible(false)
                callRecordingImageView.setOnClickListener(null)
            }
        }
    }
}
