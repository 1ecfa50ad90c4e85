package com.ixroren.utils

import android.os.Bundle
import android.os.Parcel

/** Reads and writes values of [T] to a [Parcel]. */
interface ParcelCodec<T> {
  /** Gives the data from [parcel]. */
  fun readFromParcel(parcel: Parcel): T

  /** Writes [value] into [parcel]. */
  fun writeToParcel(value: T, parcel: Parcel, flags: Int)

  companion object {
    /** Converts a [bundleCodec] into [ParcelCodec]. */
    fun <T : Any> fromBundleCodec(bundleCodec: BundleCodec<T>): ParcelCodec<T> {
      return object : ParcelCodec<T> {
        override fun writeToParcel(value: T, parcel: Parcel, flags: Int) {
          // The value round-trips through a Bundle so any BundleCodec can serve as a ParcelCodec.
          val bundle = Bundle()
          bundleCodec.writeBundle(value, bundle)
          parcel.writeBundle(bundle)
        }

        override fun readFromParcel(parcel: Parcel): T {
          // Uses the app class loader; the bundle must be non-null or the read fails.
          val bundle = parcel.readBundle(ParcelCodec::class.java.classLoader)
          return bundleCodec.readBundle(bundle!!)
        }
      }
    }
  }
}
