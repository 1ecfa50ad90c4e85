package com.ixroren.utils

import android.os.Parcel
import android.os.Parcelable

/**
 * Builds Parcelable creators for Shell subclasses from a codec and a constructor.
 */
object Parceler {
  fun <T : Any, U : Shell<T>> creator(
    codec: ParcelCodec<T>,
    constructor: (T) -> U
  ): Parcelable.Creator<U> {
    return object : Parcelable.Creator<U> {
      override fun createFromParcel(source: Parcel): U {
        val data = codec.readFromParcel(source)
        // The decoded data is handed to the constructor so the Shell subclass wraps it again.
        return constructor(data)
      }

      override fun newArray(size: Int): Array<U?> {
        // Arrays are created as Shell arrays because U's runtime class is unknown here.
        @Suppress("UNCHECKED_CAST")
        return arrayOfNulls<Shell<*>>(size) as Array<U?>
      }
    }
  }

  /**
   * A utility base class that wraps [T] as a [Parcelable] using the given [codec]. This has the
   * benefit that [T] does not have to be known to the operating system and only needs to be known
   * to the class that uses Parceler. Take for example the following code:
   * ```
   * class Data(val number: Int, val name: String)
   *
   * class DataParceler(override val data: Data) : Parceler.Shell<Data>(DataCodec) {
   *   companion object {
   *     @JvmField val CREATOR = Parceler.creator(DataCodec) { DataParceler(it) }
   *   }
   * }
   * ```
   */
  abstract class Shell<T>(private val codec: ParcelCodec<T>) : Parcelable {
    /**
     * Supplied by the subclass and written through the codec when parcelled.
     */
    abstract val data: T

    override fun writeToParcel(dest: Parcel, flags: Int) {
      codec.writeToParcel(data, dest, flags)
    }

    override fun describeContents(): Int {
      // Reports no special contents such as file descriptors.
      return 0
    }
  }
}
