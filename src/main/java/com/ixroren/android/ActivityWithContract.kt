/*
 * Gives an activity a typed input, decoded once from its launching intent through the subclass's
 * contract, and a typed way to finish with an output encoded back into a result intent.
 */
package com.ixroren.android

import android.app.Activity
import android.content.Intent
import com.ixroren.utils.ActivityContract

abstract class ActivityWithContract<I: Any, O: Any> : AppCompatKekuActivity() {
    val input by lazy {
        val intent = intent
        contract.readInput(intent)
    }

    abstract protected val contract: ActivityContract<I, O>

    private fun finishWithResult(result: Intent) {
        setResult(Activity.RESULT_OK, result)
        log.debug("{} finished with result {}", javaClass.name, result)
        // Calls super.finish(), so any subclass override of finish is skipped here.
        super.finish()
    }

    open fun finishWithResult(result: O) {
        finishWithResult(contract.writeOutput(result))
    }
}
