package com.ixroren.service.db

import com.ixroren.api.struct.RecentCall
import com.ixroren.api.struct.SMS
import com.ixroren.api.type.CallType
import com.ixroren.api.type.Cents
import com.ixroren.api.type.KekuDateTime
import com.ixroren.api.type.KekuUserId
import com.ixroren.api.type.RecordingState
import com.ixroren.api.type.SMSStatus
import com.ixroren.core.model.type.CallId
import com.ixroren.core.model.type.ContactId
import com.ixroren.core.model.type.OrderId
import com.ixroren.core.model.type.PhoneNumber
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The contacts sync database (ContSyncDb) as the jobs use it: favourites, Keku ids of contacts,
 * sent messages and their status, the SMS and recent-calls caches, smartdial numbers, refresh stamps.
 */
@RunWith(RobolectricTestRunner::class)
class ContSyncDbHandlerTest {

    private lateinit var db: ContSyncDb

    @Before
    fun setUp() {
        // The tests assume an empty database at the start: single(), the favourites count and the
        // expiry check depend on it.
        db = ContSyncDbHandler.get(RuntimeEnvironment.getApplication())
    }

    @Test
    fun favouritesAreAddedOnceAndRemoved() {
        db.addContactToFavorites(ContactId(7))
        // Adding the same contact twice keeps one row, as the size check of 2 shows.
        db.addContactToFavorites(ContactId(7))
        db.addContactToFavorites(ContactId(9))

        assertEquals(setOf(ContactId(7), ContactId(9)), db.getFavorites().toSet())
        assertEquals(2, db.getFavorites().size)

        db.deleteContactFromFavorites(ContactId(7))

        assertFalse(db.isFavoriteContact(ContactId(7)))
        assertTrue(db.isFavoriteContact(ContactId(9)))
    }

    @Test
    fun contactsListIsReplacedAsAWhole() {
        db.overwriteContactsList(mapOf(ContactId(1) to KekuUserId("100"), ContactId(2) to KekuUserId("200")))
        // The second map replaces the whole list, so contact 1 is dropped, not merged.
        db.overwriteContactsList(mapOf(ContactId(2) to KekuUserId("201")))

        assertNull(db.getKekuId(ContactId(1)))
        assertEquals(KekuUserId("201"), db.getKekuId(ContactId(2)))
        // The lookup also works from the Keku id back to the contact.
        assertEquals(ContactId(2), db.getContactId(KekuUserId("201")))

        db.deleteContact(ContactId(2))
        assertNull(db.getKekuId(ContactId(2)))
    }

    @Test
    fun messageStatusIsUpdatedByOrderId() {
        // Dates are strings in "yyyy-MM-dd HH:mm:ss.SSS" form; the second message shows that a
        // null contact id and name are accepted.
        db.insertMessage("o1", "5", "Ann", "+12125550100", false, "2020-01-31 14:05:09.123", "0", "hello")
        db.insertMessage("o2", null, null, "+12125550101", true, "2020-02-01 10:00:00.000", "0", "hi")

        // The status is stored as the enum's toString; the new date given here also changes the
        // order.
        db.updateMessageStatus("o1", SMSStatus.Delivered.toString(), "2020-02-02 08:00:00.000")

        val sent = db.getMessageInfo(OrderId("o1"))!!
        assertEquals(SMSStatus.Delivered, sent.status)
        assertEquals("hello", sent.message)
        assertEquals("Ann", sent.contactName)
        assertFalse(sent.incoming)
        // newest first: o1 was moved to Feb 2nd by the update
        assertEquals(listOf(OrderId("o1"), OrderId("o2")), db.getMessages(listOf("o1", "o2")).map { it.orderId })
        // An unknown order id returns null rather than throwing.
        assertNull(db.getMessageInfo(OrderId("missing")))
    }

    @Test
    fun smsIsStoredReplacedAndRemoved() {
        val sms = SMS(
            id = OrderId("s1"),
            direction = SMS.Direction.outgoing,
            from = "+12125550100",
            to = PhoneNumber.parse("+442079460000").get(),
            text = "first",
            createdAt = KekuDateTime(1_000_000L),
            updatedAt = KekuDateTime(2_000_000L),
            status = SMS.Status.pending,
            cost = Cents.fromDouble(2.5),
            rate = Cents.fromDouble(5.0),
            destination = null
        )
        db.insertOrUpdateSms(sms)
        // The same id replaces the stored row, so only one SMS remains.
        db.insertOrUpdateSms(sms.copy(text = "edited", status = SMS.Status.delivered))

        val stored = db.getAllSms().single()
        assertEquals("edited", stored.text)
        assertEquals(SMS.Status.delivered, stored.status)
        assertEquals("+442079460000", stored.to!!.e164String)
        // Cents keep 2.5 exactly through storage, hence the zero delta.
        assertEquals(2.5, stored.cost.toDouble(), 0.0)
        assertEquals(2_000_000L, stored.updatedAt.millis)

        db.removeSms(OrderId("s1"))
        assertTrue(db.getAllSms().isEmpty())
    }

    private fun recentCall(id: Long, date: Long, from: String, to: String, direction: CallType) = RecentCall(
        entryID = CallId(id),
        date = KekuDateTime(date),
        fromNumber = from,
        destNumber = to,
        direction = direction,
        billingDuration = 60,
        cost = "1.50",
        rate = "1.50",
        destination = "United States",
        accessNumber = null,
        alias = null,
        recordingState = RecordingState.Ready,
        voicemailState = RecordingState.Unavailable
    )

    @Test
    fun recentCallsAreFoundByIdAndNumber() {
        db.insertRecentCall(recentCall(1, 1_000, "+12125550100", "+12125550199", CallType.incoming))
        db.insertRecentCall(recentCall(2, 2_000, "+12125550199", "+12125550100", CallType.outgoing))
        db.insertRecentCall(recentCall(3, 3_000, "+12125550100", "+12125550199", CallType.outgoing))

        // The update replaces the whole row for that id; the fields it repeats stay unchanged.
        db.updateRecentCall(CallId(1), recentCall(1, 1_000, "+12125550100", "+12125550199", CallType.missed))

        val call = db.findRecentCall(CallId(1))!!
        assertEquals(CallType.missed, call.direction)
        assertEquals(RecordingState.Ready, call.recordingState)
        assertNull(call.accessNumber)
        // incoming/missed match the caller, outgoing the destination; newest first
        assertEquals(listOf(CallId(2), CallId(1)), db.getRecentCallsForNumber("+12125550100").map { it.entryID })
        // Results come newest first, whatever the order of the ids passed in.
        assertEquals(listOf(CallId(3), CallId(1)), db.findRecentCalls(listOf(CallId(1), CallId(3))).map { it.entryID })
    }

    @Test
    fun smartdialNumberIsReplacedPerPhone() {
        db.insertSmartDialForPhone("12125550100", "13125550001")
        // A second number for the same phone replaces the first.
        db.insertSmartDialForPhone("12125550100", "13125550002")

        assertEquals("13125550002", db.getSmartDialNumber("12125550100"))
        // Looking up the smartdial number itself returns it, and the replaced number is no longer
        // found.
        assertEquals("13125550002", db.getSmartDialNumber("13125550002"))
        assertNull(db.getSmartDialNumber("13125550001"))

        db.deleteSmartDialsForPhoneNum("12125550100")
        assertNull(db.getSmartDialNumber("12125550100"))
    }

    @Test
    fun tableIsExpiredUntilItsTimestampIsStored() {
        // A table whose timestamp was never stored is always expired.
        assertTrue(db.isDataExpired("recent_calls", 5))

        db.updateTimeStamp("recent_calls")

        assertFalse(db.isDataExpired("recent_calls", 5))
        // Stamping one table leaves the others expired.
        assertTrue(db.isDataExpired("sms", 5))
    }
}
