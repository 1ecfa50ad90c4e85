/*
 * Pairs a fixed left value with each argument: left "a" and argument 1 give Pair("a", 1).
 */
package com.ixroren.utils.Futures

private class FuturesZipLambda(val left: Any?) : (Any?) -> Pair<Any?, Any?> {

    override fun invoke(p1: Any?): Pair<Any?, Any?> =
            Pair(left, p1)

}
