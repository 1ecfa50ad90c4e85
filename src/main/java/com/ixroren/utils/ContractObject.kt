/*
 * Implements the activity contract for one activity class by delegating all intent encoding and
 * decoding to an input codec and an output codec that subclasses supply. Input is written into an
 * intent through the input codec, and results are decoded from the returned intent through the
 * output codec. The start helpers build explicit intents aimed at activityClass. Launching for a
 * result goes through AsyncActivityApi and yields a future of the decoded output.
 */
package com.ixroren.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
import com.ixroren.android.ActivityWithContract
import com.ixroren.android.AppCompatKekuActivity
import com.ixroren.ui.Navigation
import com.ixroren.utils.concurrent.ListenableFuture
import kotlin.reflect.KClass

abstract class ContractObject<I : Any, O: Any, A : ActivityWithContract<I, O>>(private val activityClass: KClass<A>) : ActivityContract<I, O> {
    abstract protected fun getInputCodec(): IntentDataContract<I>
    abstract protected fun getOutputCodec(): IntentDataContract<O>

    override fun readInput(input: Intent): I = getInputCodec().decodeData(input)

    override fun writeInput(input: I, intent: Intent) {
        getInputCodec().fillData(intent, input)
    }

    override fun writeOutput(output: O): Intent = getOutputCodec().encodeData(output)

    override fun readOutput(data: Intent): O = getOutputCodec().decodeData(data)

     /**
      * Only builds the intent and does not start it.
      */
     fun startIntent(context: Context, input: I) : Intent {
         val intent = Intent(context, activityClass.java)
         writeInput(input, intent)
         // A non-Activity context has no task to join, so NEW_TASK is needed; SINGLE_TOP stops a
         // copy being stacked on a running top instance.
         if (context !is Activity) {
             intent.flags = intent.flags
                     .withFlag(FLAG_ACTIVITY_NEW_TASK)
                     .withFlag(FLAG_ACTIVITY_SINGLE_TOP)
         }
         return intent
    }

    protected fun startThisActivityForResult(context: AppCompatKekuActivity, input: I): ListenableFuture<O> =
        (context as AsyncActivityApi).startActivityForResult(Intent(context, activityClass.java), input, this)

    protected fun startThisActivity(context: Activity, input: I) {
        val intent = Intent(context, activityClass.java)
        writeInput(input, intent)
        context.startActivity(intent)
    }

    protected fun startThisActivity(navigation: Navigation<out Activity>, input: I) = startThisActivity(navigation.context, input)

    protected fun startThisActivityForResult(navigation: Navigation<out AppCompatKekuActivity>, input: I): ListenableFuture<O> = startThisActivityForResult(navigation.context, input)

}
