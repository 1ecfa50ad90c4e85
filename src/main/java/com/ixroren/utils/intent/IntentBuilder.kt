/*
 * Builds a chooser intent that lists only the apps able to handle a query intent, with each app
 * getting its own copy of the source intent aimed at its package. The package manager resolves the
 * query intent. The first copy becomes the chooser's main target, and the other copies go in as
 * initial intents. If there is no package manager, or no app matches, a plain chooser over the
 * source intent is returned instead.
 */
package com.ixroren.utils.intent

import android.content.Context
import android.content.Intent
import android.os.Parcelable
import java.util.Stack

object IntentBuilder {
    fun createOnlyChooserIntent(
        context: Context,
        queryIntent: Intent,
        source: Intent,
        chooserTitle: CharSequence
    ): Intent {
        val intentList = Stack<Intent>()
        val pm = context.packageManager
        if (pm == null) {
            return Intent.createChooser(source, chooserTitle)
        }

        // One targeted copy is added per resolved activity, so two activities from the same
        // package give two copies with that package.
        val appInfoList = pm.queryIntentActivities(queryIntent, 0)
        appInfoList.forEach {
            val targetIntent = Intent(source)
            targetIntent.`package` = it.activityInfo.packageName
            intentList.add(targetIntent)
        }

        if (intentList.isEmpty()) {
            return Intent.createChooser(source, chooserTitle)
        } else {
            // removeAt(0) takes the earliest added copy, so the chooser keeps the order the query
            // returned.
            val chooserIntent = Intent.createChooser(intentList.removeAt(0), chooserTitle)
            val extraIntents = intentList.toTypedArray<Parcelable>()
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents)
            return chooserIntent
        }
    }
}
