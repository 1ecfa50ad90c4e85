package com.ixroren.api

import com.ixroren.KekuApplication
import com.ixroren.api.http.request.v1.contact.DeleteContact
import com.ixroren.api.http.request.v1.contact.GetKekuUsersFromAddressBook
import com.ixroren.api.http.request.v1.contact.GetProfile
import com.ixroren.api.http.request.v1.contact.UploadContacts
import com.ixroren.api.http.request.v1.rates.GetRates
import com.ixroren.api.http.request.v1.sms.GetSMSStatus
import com.ixroren.api.http.request.v1.sybasemt.SendSMS
import com.ixroren.api.http.request.v1.user.ChangePassword
import com.ixroren.api.http.request.v1.user.SetAutoRechargeState
import com.ixroren.api.http.request.v1.user.SetBalanceNotificationState
import com.ixroren.api.http.request.v2.greetings.UploadGreeting
import com.ixroren.api.http.request.v2.messages.GetSMSList
import com.ixroren.api.http.request.v2.settings.GetAccountSettings
import com.ixroren.api.http.request.v2.settings.SetCallRecordingEnabled
import com.ixroren.api.http.request.v2.smartdial.GetAvailableSmartdialList
import com.ixroren.api.http.request.v2.smartdial.GetRegionList
import com.ixroren.api.http.request.v2.smartdial.GetSmartDial
import com.ixroren.api.http.request.v2.smartdial.SaveSmartDial
import com.ixroren.api.http.request.v2.user.EnterVerificationCode
import com.ixroren.api.http.request.v2.user.GetAccountBalance
import com.ixroren.api.http.request.v2.user.GetCallerIDList
import com.ixroren.api.http.request.v2.user.GetInvitationLink
import com.ixroren.api.http.request.v2.user.SetDefaultCallerId
import com.ixroren.api.http.request.v2.user.UpdateEmailAddressOnAccount
import com.ixroren.api.http.request.v2.user.VerifyPhoneNumber
import com.ixroren.api.http.request.v2.virtualnumbers.AddCallForwardingRule
import com.ixroren.api.http.request.v2.virtualnumbers.GetCallForwardingRuleList
import com.ixroren.api.http.request.v2.virtualnumbers.RemoveCallForwardingRule
import com.ixroren.api.http.request.v2rest.Login
import com.ixroren.api.type.AuthStatus
import com.ixroren.api.type.Extension
import com.ixroren.api.type.KekuError
import com.ixroren.api.type.SMSStatus
import com.ixroren.api.type.SMSType
import com.ixroren.core.Credentials
import com.ixroren.core.model.type.ContactId
import com.ixroren.core.model.type.CountryISO
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.stubserver.Media
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's own API client (KekuApplication.keku.apiClient) against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class KekuServerApiTest : ServerTestBase() {
    /**
     * Getters, so each test uses the application's current instance.
     */
    private val keku get() = KekuApplication.keku
    private val api get() = keku.apiClient

    @Test
    fun signUp_wrongCodeIsRefused_rightCodeCreatesAccountThatLogsIn() {
        val phone = "+12125550101"
        api.execute(VerifyPhoneNumber.ViaSms(phone)).await()
        val code = server.lastCodeSentTo(phone)!!
        // The wrong code always differs from the real one: "1111" when the real code is "0000",
        // else "0000".
        assertEquals(KekuError.WrongActivationCode, api.execute(EnterVerificationCode(phone, if (code == "0000") "1111" else "0000")).apiError())

        val credentials = api.execute(EnterVerificationCode(phone, code)).await().credentials
        // authenticateAndRememberAccount both logs in and stores the credentials, which
        // keku.credentials then returns.
        assertEquals(AuthStatus.AuthSuccess, keku.getAuthenticationManager().authenticateAndRememberAccount(credentials).await())
        assertEquals(credentials, keku.credentials)
    }

    @Test
    fun login_wrongPasswordFails_blockedAccountIsBlocked() {
        val credentials = signUp(server, "+12125550103")
        assertEquals(KekuError.WrongLoginPassword, api.execute(Login(Credentials(credentials.login, "wrong"))).apiError())
        // A wrong password gives AuthFailed, not an exception.
        assertEquals(AuthStatus.AuthFailed, keku.getAuthenticationManager().authenticateAndRememberAccount(Credentials(credentials.login, "wrong")).await())

        server.blockAccount(credentials.login)
        // The same valid credentials give UserBlocked once the server blocks the account.
        assertEquals(AuthStatus.UserBlocked, keku.getAuthenticationManager().authenticateAndRememberAccount(credentials).await())
    }

    @Test
    fun passwordChange_oldPasswordStopsWorking() {
        val credentials = signedIn(server, "+12125550104")
        api.execute(ChangePassword("n3w-pass")).await()
        assertEquals(KekuError.WrongLoginPassword, api.execute(Login(credentials)).apiError())
        api.execute(Login(Credentials(credentials.login, "n3w-pass"))).await()
    }

    @Test
    fun balanceAndSettings_newAccountHasNothing_writesAreReadBack() {
        signedIn(server, "+12125550105")
        val balance = api.execute(GetAccountBalance()).await()
        // A new account starts with "0.00" and no bonuses.
        assertEquals("0.00", balance.credit.toString(false))
        assertTrue(balance.bonuses.isEmpty())

        api.execute(SetCallRecordingEnabled(true)).await()
        api.execute(SetAutoRechargeState(10)).await()
        api.execute(SetBalanceNotificationState(false)).await()
        val settings = api.execute(GetAccountSettings()).await()
        assertEquals(true, settings.isCallRecordingEnabled)
        // The amount is set in whole units and read back in hundredths: 10 becomes 1000.
        assertEquals(1000, settings.autoRechargeAmount)
        assertFalse(settings.isBalanceNotificationEnabled)
    }

    @Test
    fun callerIds_defaultIsOwnVerifiedNumber() {
        signedIn(server, "+12125550106")
        // The verified number is the account's only caller id.
        api.execute(SetDefaultCallerId("+12125550106")).await()
        val callerId = api.execute(GetCallerIDList()).await().single()
        assertEquals("+12125550106", callerId.phoneNumber)
        assertTrue(callerId.isDefault && callerId.isVerified)
    }

    @Test
    fun profileAndEmail() {
        signedIn(server, "+12125550107")
        api.execute(UpdateEmailAddressOnAccount("me@example.com")).await()
        assertEquals(listOf("me@example.com"), api.execute(GetProfile()).await().emails.map { it.address })
    }

    @Test
    fun greetingsAndForwardingRules() {
        signedIn(server, "+12125550108")
        val recorded = File.createTempFile("greeting", ".wav").apply { writeBytes(Media.silentWav(4)) }
        val greeting = api.execute(UploadGreeting(recorded)).await()
        // The 4-second silent file is reported as 4 long.
        assertEquals(4, greeting.duration)
        val downloaded = api.downloadGreeting(greeting.fileId, File.createTempFile("download", ".wav")).await()
        // The download must be byte-for-byte the uploaded file.
        assertTrue(recorded.readBytes().contentEquals(downloaded.readBytes()))

        val own = PhoneNumber.parse("+12125550108").get()
        val ruleId = api.execute(AddCallForwardingRule(own, PhoneNumber.parse("+442079460000").get(), Extension.rootExtension,
            greeting.fileId, voicemailForwarding = true)).await()
        val rule = api.execute(GetCallForwardingRuleList(own)).await().single()
        assertEquals(ruleId, rule.id)
        // The rule carries the same greeting that was uploaded.
        assertEquals(greeting, rule.greeting)
        api.execute(RemoveCallForwardingRule(ruleId)).await()
        assertTrue(api.execute(GetCallForwardingRuleList(own)).await().isEmpty())
    }

    @Test
    fun contacts_kekuUsersAmongUploadedOnesAreFound() {
        // The first number only needs to exist as an account, so the uploaded contact "(212)
        // 555-0110" matches it.
        signUp(server, "+12125550110")
        signedIn(server, "+12125550109")
        api.execute(UploadContacts.upload(listOf(
            UploadContacts.ContactInfo("Ann", "Friend", null, ContactId(7), emptyList(), listOf(UploadContacts.Phone("(212) 555-0110"))),
            UploadContacts.ContactInfo("Bob", "Other", null, ContactId(8), emptyList(), listOf(UploadContacts.Phone("+4915112345678")))
        ))).await()
        // Only contact 7 (Ann) matches an account; Bob's number belongs to no one.
        assertEquals(setOf(ContactId(7)), api.execute(GetKekuUsersFromAddressBook()).await().keys)

        // Deleting by the id 7 removes the only match.
        api.execute(DeleteContact(com.ixroren.api.type.KekuUserId("7"))).await()
        assertTrue(api.execute(GetKekuUsersFromAddressBook()).await().isEmpty())
    }

    @Test
    fun sms_movesFromPendingToDelivered() {
        // A new account holds 0.00, so credit is added before sending.
        server.addCredit(signedIn(server, "+12125550111").login, "1.00")
        // The recipient is written with the 011 international prefix, not "+".
        val orderId = api.execute(SendSMS(to = "011442079460000", body = "Hello", type = SMSType.personal)).await()
        assertEquals(SMSStatus.Pending, api.execute(GetSMSStatus(listOf(orderId))).await().single().status)
        // The same query is made twice. The test server reports Pending first and Delivered on the
        // next query.
        assertEquals(SMSStatus.Delivered, api.execute(GetSMSStatus(listOf(orderId))).await().single().status)

        val sent = api.execute(GetSMSList()).await().single()
        assertEquals("Hello", sent.text)
        // The raw status text is lower case.
        assertEquals("delivered", sent.status.rawValue)
    }

    @Test
    fun ratesAndSmartdial() {
        signedIn(server, "+12125550112")
        val rates = api.execute(GetRates(listOf("011442079460000", "0118801712345678"))).await()
        assertEquals("1.50", rates[0].callPrice.toString())
        // The second destination has a rate but no SMS.
        assertFalse(rates[1].isSmsSupported)

        val region = api.execute(GetRegionList(CountryISO.US)).await().first { it.areaCode == "212" }
        val offered = api.execute(GetAvailableSmartdialList(region.areaCode, CountryISO.US)).await()
        // offered[2] below needs at least three numbers in the 212 region.
        assertEquals(region.sdCount, offered.size)
        val destination = PhoneNumber.parse("+442079460000").get()
        api.execute(SaveSmartDial(destination, CountryISO.US, offered[2].smartdial, "London")).await()
        val assigned = api.execute(GetSmartDial(CountryISO.US, destination)).await()
        // The assigned smartdial comes back as an E.164 string.
        assertEquals(offered[2].smartdial.e164String, assigned.smartdial)
        assertEquals("London", assigned.alias)
    }

    @Test
    fun invitationLink() {
        signedIn(server, "+12125550113")
        // The link is built on the address of the server the app is using.
        assertTrue(api.execute(GetInvitationLink()).await().url.startsWith(server.address))
    }
}
