/*
 * Shows one plan as a row. The text is an HTML string with the plan name in bold, followed by a
 * status in brackets chosen from the minutes left, the days left and auto-renewal. renderEmpty
 * puts the no-plans text in the same view instead.
 */
package com.ixroren.ui.account

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ixroren.api.struct.AccountBalance
import com.ixroren.ui.utils.html.toHtml
import com.ixroren.ui.utils.view

import org.Keku.R
import org.joda.time.Days
import org.joda.time.LocalDateTime

class PlanItemViewHolder private constructor(val root: View): RecyclerView.ViewHolder(root) {
    private val descriptionView: TextView by root.view(R.id.plan_description)

    /**
     * Inflated with attachToRoot false, because RecyclerView attaches the row itself.
     */
    constructor(parent: ViewGroup): this(LayoutInflater.from(parent.context).inflate(R.layout.plan_item_view, parent, false))

    fun bind(plan: AccountBalance.Plan) {
        descriptionView.text = renderDescription(root.context, plan).toHtml(root.context)
    }

    fun renderEmpty() {
        descriptionView.text = root.context.getString(R.string.no_plans_description)
    }

    private fun renderDescription(context: Context, plan: AccountBalance.Plan): String {
        val minutesLeft = plan.minutesLeft
        // Counts whole days from now to expiry, rounded down. For example, 36 hours left gives 1,
        // under 24 hours gives 0, and a past date gives a negative number.
        val daysLeft = Days.daysBetween(
                LocalDateTime.now(),
                plan.expirationDate.toLocalDateTime()
        ).days

        // Order matters. Any minute count of zero or more wins. The day text shows only when
        // minutes are negative and at least one whole day is left. Otherwise a today message is
        // shown.
        val extraInfo = when {
            // The Int value picks the plural form, and minutesLeft itself fills the format.
            minutesLeft >= 0 -> context.resources.getQuantityString(R.plurals.minutes_left, minutesLeft.toInt(), minutesLeft)
            daysLeft > 0 -> if (plan.isAutorenewing) {
                    context.resources.getQuantityString(R.plurals.days_left_until_renewal, daysLeft, daysLeft)
                } else {
                    context.resources.getQuantityString(R.plurals.days_left, daysLeft, daysLeft)
                }
            else -> {
                if (plan.isAutorenewing) {
                    context.getString(R.string.will_renew_today)
                } else {
                    context.getString(R.string.expires_today)
                }
            }
        }
        return "<b>${plan.name}</b> ($extraInfo)"
    }
}
