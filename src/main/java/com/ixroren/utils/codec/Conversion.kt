/*
 * Pairs a forward mapping with its reverse; the companion invoke builds one from two lambdas and
 * calls each unchanged.
 */
package com.ixroren.utils.codec

interface Conversion<I, O> {

  fun convert(input: I): O
  fun reverseConvert(output: O): I

  companion object {
    operator fun <I, O> invoke(to: (I) -> O, from: (O) -> I): Conversion<I, O> {
      return object : Conversion<I, O> {
        override fun convert(input: I): O {
          return to(input)
        }

        override fun reverseConvert(output: O): I {
          return from(output)
        }
      }
    }

  }

}
