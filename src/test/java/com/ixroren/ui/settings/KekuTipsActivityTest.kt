package com.ixroren.ui.settings

import android.widget.ListView
import android.widget.TextView
import com.ixroren.ui.appIntents
import org.Keku.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KekuTipsActivityTest {

    @Test
    fun listsTheTipsAndTheVersion() {
        val activity = Robolectric.buildActivity(KekuTipsActivity::class.java, appIntents.openKekuTipsActivity()).setup().get()
        val tips = activity.resources.getStringArray(R.array.keku_tips)
        val list = activity.findViewById<ListView>(R.id.tips_list_view)
        // The list shows R.array.keku_tips in order; the count and the first item check it.
        assertEquals(tips.size, list.adapter.count)
        assertEquals(tips[0], list.adapter.getItem(0))
        assertEquals("Version 1.0", activity.findViewById<TextView>(R.id.app_version_view).text.toString())
    }
}
