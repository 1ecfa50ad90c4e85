package com.ixroren.ui.call.smartdial

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.telephony.ServiceState
import android.telephony.TelephonyManager
import android.widget.TextView
import com.ixroren.KekuApplication
import com.ixroren.android.tracking.MainScreenTab
import com.ixroren.api.ServerTestBase
import com.ixroren.api.signedIn
import com.ixroren.api.waitUntil
import com.ixroren.ui.call.prompt.CallSelectorKekuPromptDialogFragment
import com.ixroren.ui.main.MainActivity
import com.ixroren.ui.main.MainTab
import com.ixroren.utils.permissons.permissionsManager
import org.Keku.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Smartdial as the call prompt starts it ("Call using a local number") for a user in the US: the
 * server stand-in assigns an access number, the user confirms it and the phone dials it; or the
 * user chooses another one in CreateNewSmartdialActivity, region then number, and that one is dialed.
 */
@RunWith(RobolectricTestRunner::class)
class CreateNewSmartdialActivityTest : ServerTestBase() {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun RecyclerView.click(position: Int) {
        // Lays the list out at 480x800 so view holders for the first positions exist before the
        // click; idling then runs its effects.
        measure(0, 0)
        layout(0, 0, 480, 800)
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    /** Presses [button] of the local-number confirmation, once it shows [number]. */
    private fun confirm(number: String, button: Int) {
        // Waits for the newest dialog, so an earlier dialog that was already closed is not used.
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The message is passed as the failure text, so a mismatch shows what the dialog said.
        assertTrue(message, message.contains(number))
        dialog.getButton(button).performClick()
        idle()
    }

    private fun dialedBy(activity: Activity): String {
        var call: Intent? = null
        // Skips other started activities until an ACTION_CALL appears and returns its tel: URI.
        waitUntil { call = shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CALL }; call != null }
        return call!!.data.toString()
    }

    @Test
    fun theLocalNumberOfTheCallPrompt_isConfirmedAndDialed_orAnotherOneIsPicked() {
        val credentials = signedIn(server, "+14155550124")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE)
        val telephony = shadowOf(KekuApplication.context.getSystemService(TelephonyManager::class.java))
        // The network country "us" puts the user in the US.
        telephony.setNetworkCountryIso("us")
        // The telephony feature is enabled so the app can dial.
        shadowOf(KekuApplication.context.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        KekuApplication.context.permissionsManager.refreshGrantedPermissions()
        telephony.setServiceState(ServiceState())
        val main = Robolectric.buildActivity(MainActivity::class.java,
            MainActivity.openWithTab(KekuApplication.context, MainTab.Dialer)).setup().get()
        fun callUsingLocalNumber() {
            // A new prompt each time; last() picks it, as an earlier one may still be in the
            // fragment manager.
            CallSelectorKekuPromptDialogFragment.newInstance("+447700900123", MainScreenTab.Keypad).show(main.supportFragmentManager, null)
            idle()
            val prompt = main.supportFragmentManager.fragments.filterIsInstance<CallSelectorKekuPromptDialogFragment>().last()
            // Row 0 is the "Call using a local number" entry.
            prompt.dialog!!.findViewById<RecyclerView>(R.id.menu).click(0)
        }

        callUsingLocalNumber()
        waitUntil { server.account(credentials.login)!!.smartdials.isNotEmpty() }
        // Smartdials are keyed by the destination without its plus; first is the assigned access
        // number.
        val accessNumber = server.account(credentials.login)!!.smartdials.getValue("447700900123").first
        confirm(accessNumber, DialogInterface.BUTTON_POSITIVE)
        assertEquals("tel:$accessNumber", dialedBy(main))

        callUsingLocalNumber()
        // Declining the assigned number opens CreateNewSmartdialActivity instead of dialing.
        confirm(accessNumber, DialogInterface.BUTTON_NEGATIVE)
        val create = Robolectric.buildActivity(CreateNewSmartdialActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val regions = create.findViewById<RecyclerView>(R.id.region_view_list)
        waitUntil { regions.adapter!!.itemCount > 0 }
        // Regions come in the order the server gives, not sorted by name.
        assertEquals(listOf("New York", "New Jersey", "California"), (regions.adapter as RegionAdapter).data.map { it.name })
        // Row 1 is New Jersey.
        regions.click(1)
        val numbers = create.findViewById<RecyclerView>(R.id.smartdial_view_list)
        waitUntil { numbers.adapter!!.itemCount > 0 }
        // Read before the click, as the confirmation and the dialed URI must both show this
        // number.
        val picked = (numbers.adapter as SmartdialAdapter).data[0].e164String
        numbers.click(0)
        confirm(picked, DialogInterface.BUTTON_POSITIVE)
        assertEquals("tel:$picked", dialedBy(create))
        // The picked number replaces the earlier access number for this destination on the server.
        assertEquals(picked, server.account(credentials.login)!!.smartdials.getValue("447700900123").first)
    }
}
