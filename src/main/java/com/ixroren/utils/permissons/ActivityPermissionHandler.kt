/*
 * Permission handling bound to the activity passed in at construction.
 */
package com.ixroren.utils.permissons

import android.app.Activity

class ActivityPermissionHandler(override val activity: Activity) : AbstractPermissionHandler()
