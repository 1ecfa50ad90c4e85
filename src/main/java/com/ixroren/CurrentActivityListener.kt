/*
 * Callback for changes of the visible activity, where null means none is visible.
 */
package com.ixroren

import android.app.Activity

interface CurrentActivityListener {
	fun onCurrentActivityChanged(currentActivity: Activity?, previousActivity: Activity?)
}
