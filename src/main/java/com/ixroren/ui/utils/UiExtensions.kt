/*
 * Small extensions for the action bar and the swipe-to-refresh layout.
 */
@file:JvmName("UiExtensions")

package com.ixroren.ui.utils

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.ActionBar

import com.ixroren.infra.createLogger
import com.ixroren.utils.withFlag

val log = createLogger("UiExtensions")

/**
 * Derives the new display options from the current ones through withFlag for home-as-up and
 * show-home, enables the home button, and returns the same bar for chaining.
 */
fun ActionBar.enableHomeAsUp(): ActionBar {
    return apply {
        displayOptions = displayOptions.withFlag(ActionBar.DISPLAY_HOME_AS_UP)
                .withFlag(ActionBar.DISPLAY_SHOW_HOME)
        setHomeButtonEnabled(true)
    }
}

fun SwipeRefreshLayout.applyGoogleColorsTheme() {
    setColorSchemeResources(android.R.color.holo_blue_bright,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light)
}
