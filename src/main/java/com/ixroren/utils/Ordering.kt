package com.ixroren.utils

import java.util.Comparator

/** An enhanced [Comparator] that adds methods for convenience and simplified comparators. */
interface Ordering<T : Comparable<T>> : Comparator<T> {
  /**
   * On a tie the right argument is returned.
   */
  fun <U : T> max(left: U, right: U): U {
    return if (compare(left, right) <= 0) right else left
  }

  /**
   * On a tie the right argument is returned, mirroring max.
   */
  fun <U : T> min(left: U, right: U): U {
    return if (compare(left, right) >= 0) right else left
  }

  override fun reversed(): Ordering<T> {
    return object : Ordering<T> {
      override fun compare(lhs: T, rhs: T): Int {
        // Swapping the arguments inverts the order without negating, which would overflow on
        // Int.MIN_VALUE.
        return this@Ordering.compare(rhs, lhs)
      }
    }
  }

  companion object {
    inline fun <reified T : Comparable<T>> natural(): Ordering<T> {
      return object : Ordering<T> {
        override fun compare(lhs: T, rhs: T): Int {
          return lhs.compareTo(rhs)
        }
      }
    }

    /**
     * Returns a comparator that compares items according to their corresponding position in
     * [explicitOrdering], earlier items comparing greater. Items missing from [explicitOrdering]
     * throw an [IllegalArgumentException].
     */
    fun <T : Comparable<T>> explicit(vararg explicitOrdering: T): Ordering<T> {
      return object : Ordering<T> {
        private fun priority(item: T): Int {
          // Linear search per comparison, so cost grows with the ordering's length.
          val index = explicitOrdering.indexOf(item)
          if (index == -1) {
            throw IllegalArgumentException("Unordered item: $item")
          }
          // Earlier items get larger priorities: with three items, index 0 gives 3 and index 2
          // gives 1, so the first compares greatest.
          return explicitOrdering.size - index
        }

        override fun compare(lhs: T, rhs: T): Int {
          // Priorities lie between 1 and size, so the subtraction cannot overflow.
          return priority(lhs) - priority(rhs)
        }
      }
    }
  }
}
