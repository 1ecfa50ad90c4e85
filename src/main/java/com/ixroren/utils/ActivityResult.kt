package com.ixroren.utils

import android.content.Intent

/**
 * A convenience wrapper for the result [data] of a child activity.
 *
 * @property data an Intent, which can return result data to the caller (various data can be attached to Intent "extras")
 */
data class ActivityResult(val data: Intent?)
