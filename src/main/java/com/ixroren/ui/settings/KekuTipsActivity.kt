package com.ixroren.ui.settings

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import com.ixroren.android.AppCompatKekuActivity

import org.Keku.R

/**
 * Tips on using Keku for cheap calls and SMS, with the version of the app.
 */
class KekuTipsActivity : AppCompatKekuActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.keku_tips)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val tipsList = findViewById<ListView>(R.id.tips_list_view)
        tipsList.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, resources.getStringArray(R.array.keku_tips))

        // The lookup is for the app's own package, so it is found. Flags 0 asks for no extra
        // package data.
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName
        findViewById<TextView>(R.id.app_version_view).text = getString(R.string.app_version, versionName)
    }
}
