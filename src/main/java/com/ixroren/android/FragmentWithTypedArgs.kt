/*
 * Stores a typed argument object in the fragment's Bundle through a BundleCodec and decodes it on
 * each read, throwing when no arguments were set.
 */
package com.ixroren.android

import com.ixroren.utils.BundleCodec

abstract class FragmentWithTypedArgs<Args> : KekuFragment() {

    protected abstract val argumentsCodec: BundleCodec<Args>

    val typedArguments: Args get() = argumentsCodec.readBundle(arguments ?: throw IllegalArgumentException("no arguments provided"))

    fun setArguments(value: Args) {
        arguments = argumentsCodec.createBundle(value)
    }
}
