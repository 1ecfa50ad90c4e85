/*
 * Pairs each call-quality level with the indicator drawable and description text that the call
 * screen shows for it; CallQualityMeter emits these levels.
 */
package com.ixroren.ui.call

import android.support.annotation.DrawableRes
import android.support.annotation.StringRes

import org.Keku.R

enum class CallQuality(@DrawableRes val icon: Int, @StringRes val description: Int) {
    Unknown(R.drawable.indicator_gray_mdpi, R.string.empty_string),
    Poor(R.drawable.indicator_red_mdpi, R.string.network_quality_poor),
    Average(R.drawable.indicator_yellow_mdpi, R.string.network_quality_average),
    Good(R.drawable.indicator_green_mdpi, R.string.network_quality_good)
}
