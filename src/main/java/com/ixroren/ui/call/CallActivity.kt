package com.ixroren.ui.call

import android.os.PowerManager

/**
 * Releasing a wake lock that is not held throws, so the check makes repeated or early calls
 * harmless.
 */
private fun PowerManager.WakeLock.safeRelease() {
    if (isHeld) release()
}
