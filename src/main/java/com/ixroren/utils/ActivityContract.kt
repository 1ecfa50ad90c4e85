/*
 * Defines how an activity's input and result travel in Intents. The caller writes input into an
 * Intent and reads output back from the result data, while the activity reads its input and writes
 * its output. The companion factories build contracts from IntentDataContract codecs, or reuse the
 * output half of another contract.
 */
package com.ixroren.utils

import android.content.Intent

interface ActivityContract<I : Any, O : Any> {
  fun readInput(input: Intent): I
  /**
   * Fills an Intent the caller supplies, while writeOutput creates and returns its own Intent.
   */
  fun writeInput(input: I, intent: Intent): Unit
  fun readOutput(data: Intent): O
  fun writeOutput(output: O): Intent

  companion object {
    inline operator fun <reified I : Any, O : Any> invoke(
      inputCodec: IntentDataContract<I>,
      outputCodec: IntentDataContract<O>
    ): ActivityContract<I, O> = object : ActivityContract<I, O> {
      override fun readInput(input: Intent): I = inputCodec.decodeData(input)
      override fun writeInput(input: I, intent: Intent) { inputCodec.fillData(intent, input) }
      override fun writeOutput(output: O): Intent = outputCodec.encodeData(output)
      override fun readOutput(data: Intent): O = outputCodec.decodeData(data)
    }

    inline operator fun <reified I : Any, O : Any> invoke(
      inputCodec: IntentDataContract<I>,
      outputContract: ActivityContract<*, O>
    ): ActivityContract<I, O> = object : ActivityContract<I, O> {
      override fun readInput(input: Intent): I = inputCodec.decodeData(input)
      override fun writeInput(input: I, intent: Intent) { inputCodec.fillData(intent, input) }
      override fun writeOutput(output: O): Intent = outputContract.writeOutput(output)
      override fun readOutput(data: Intent): O = outputContract.readOutput(data)
    }
  }
}
