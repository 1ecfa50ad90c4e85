/*
 * Run a block only when the device API level is at least, or below, a given version. The first
 * pair returns the block's result or null. The also variants return the receiver so calls can be
 * chained.
 */
package com.ixroren.utils

import android.os.Build

inline fun <T> onVersion(version: Int, block: () -> T): T? {
  // The bound is inclusive: with version 21, a device on SDK 21 runs the block.
  return if (Build.VERSION.SDK_INT >= version) block() else null
}

inline fun <T> onVersionBelow(version: Int, block: () -> T): T? {
  return if (Build.VERSION.SDK_INT < version) block() else null
}

inline fun <T : Any> T.alsoOnVersion(version: Int, block: (T) -> Any): T {
  if (Build.VERSION.SDK_INT >= version) block(this)
  return this
}

inline fun <T : Any> T.alsoOnVersionBelow(version: Int, block: (T) -> Any): T {
  if (Build.VERSION.SDK_INT < version) block(this)
  return this
}
