/*
 * Formats durations and past timestamps into short display strings, using the device's locale time
 * and date formats. Each getDisplayDate overload converts its input to a Joda LocalDateTime, and
 * the last one picks a wording from how many calendar days ago the time falls.
 */
package com.ixroren.ui.utils

import android.content.Context
import com.ixroren.api.type.KekuDateTime
import com.ixroren.utils.Duration
import org.Keku.R
import org.joda.time.DateTime
import org.joda.time.DateTimeConstants
import org.joda.time.Days
import org.joda.time.LocalDate
import org.joda.time.LocalDateTime

object DateUtils {

  /**
   * Formats as minutes and seconds without rolling into hours. For example, 125 s gives "02:05"
   * and 3700 s gives "61:40".
   */
  fun displayDuration(duration: Duration): String {
    val seconds = duration.toSeconds()
    val minutes = seconds / 60

    val extraSeconds = if (minutes != 0L) {
      seconds % 60
    } else {
      seconds
    }

    return String.format("%02d:%02d", minutes, extraSeconds)
  }

  fun getDisplayDate(context: Context, dateTime: KekuDateTime): String =
    getDisplayDate(context, dateTime.toLocalDateTime())

  fun getDisplayDate(context: Context, dateTime: DateTime): String =
    getDisplayDate(context, dateTime.toLocalDateTime())

  /**
   * Counts whole calendar days from the order's date to today's date. A day count below 1, which
   * includes future dates, shows the time only. A count of 1 shows the yesterday string. A count
   * of 2 to 6 shows the weekday name, and anything older shows the full locale date. All of these
   * are followed by the locale-formatted time.
   */
  fun getDisplayDate(context: Context, orderDateTime: LocalDateTime): String {
    val now = LocalDate.now()
    val daysBetween = Days.daysBetween(orderDateTime.toLocalDate(), now)
    val numDaysBetween = daysBetween.days
    val dayOfWeek = orderDateTime.dayOfWeek

    val timeFormat = android.text.format.DateFormat.getTimeFormat(context)
    val dateFormat = android.text.format.DateFormat.getDateFormat(context)
    val timeString = timeFormat.format(orderDateTime.toDate())

    return when {
      numDaysBetween < 1 -> timeString
      numDaysBetween == 1 -> "${context.getString(R.string.yesterday_capital)} $timeString"
      // For example, an order on a Monday viewed on Thursday is 3 days back, so it shows the
      // Monday string plus the time.
      numDaysBetween in 2..6 -> {
        val resourceId = when (dayOfWeek) {
          DateTimeConstants.MONDAY -> R.string.monday
          DateTimeConstants.TUESDAY -> R.string.tuesday
          DateTimeConstants.WEDNESDAY -> R.string.wednesday
          DateTimeConstants.THURSDAY -> R.string.thursday
          DateTimeConstants.FRIDAY -> R.string.friday
          DateTimeConstants.SATURDAY -> R.string.saturday
          DateTimeConstants.SUNDAY -> R.string.sunday
          else -> throw IllegalArgumentException("Unknown day of week $dayOfWeek")
        }
        val dayString = if (resourceId != 0) {
          context.getString(resourceId)
        } else {
          ""
        }
        "$dayString $timeString"
      }
      else -> "${dateFormat.format(orderDateTime.toDate())} $timeString"
    }
  }
}
