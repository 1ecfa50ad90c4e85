package com.ixroren.api.http.impl

import android.app.Application
import com.fasterxml.jackson.databind.JsonMappingException
import com.ixroren.api.http.KekuApiException
import com.ixroren.api.http.request.v1.rates.GetRates
import com.ixroren.api.http.request.v1.sms.GetSMSStatus
import com.ixroren.api.http.request.v1.user.ChangePassword
import com.ixroren.api.http.request.v2.user.GetAccountBalance
import com.ixroren.api.http.request.v2rest.Login
import com.ixroren.api.type.KekuError
import com.ixroren.api.type.SMSStatus
import com.ixroren.core.Credentials
import com.ixroren.core.model.type.OrderId
import java.io.IOException
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * How the request classes read the server's answers: the legacy "commands" envelope (data in a
 * "data" field or embedded in the command), the v2rest envelope, error codes and broken answers.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CommandResultParserTest {

    /**
     * parseResult throws KekuApiException directly, not wrapped as a future would wrap it.
     */
    private fun apiError(parse: () -> Any?): KekuError = try {
        parse()
        fail("expected a KekuApiException")
        // fail always throws; this throw lets the try branch type-check as KekuError.
        throw AssertionError()
    } catch (e: KekuApiException) {
        e.error
    }

    @Test
    fun rates_rowsFromDataField_unknownPricesAndNoLocalNumberAreNull() {
        // Each row holds number, call price, SMS price and local number. "unknown" or null prices
        // become null, and "-1" means no local number.
        val rates = GetRates(listOf("12125550100", "4420")).parseResult(
                """{"commands":{"status":"ok","data":[["12125550100","1.50",2,"-1"],["4420","unknown",null,"18005550100"]]}}""")

        assertEquals(listOf("12125550100", "4420"), rates.map { it.phoneNumber })
        // compareTo ignores scale, so "1.50" matches 1.5 here, where equals would not.
        assertEquals(0, rates[0].callPrice!!.amount.compareTo(BigDecimal("1.5")))
        assertEquals(0, rates[0].smsPrice!!.amount.compareTo(BigDecimal("2")))
        assertNull(rates[0].localNumber)
        assertNull(rates[1].callPrice)
        assertNull(rates[1].smsPrice)
        assertEquals("18005550100", rates[1].localNumber)
        // With no SMS price, sending an SMS to that number is not allowed.
        assertFalse(rates[1].allowsToSendSms)
    }

    @Test
    fun smsStatus_embeddedInFirstCommandOfArray_codesMapToStatuses() {
        // Here "commands" is an array and the data sits in its first command; ids and codes may
        // arrive as strings or numbers.
        val items = GetSMSStatus(listOf(OrderId("11"), OrderId("12"))).parseResult(
                """{"commands":[{"status":"ok","send_status":[["11",2],[12,"200"]]}]}""")

        // In this answer, code 2 maps to Delivered and "200" to NotEnoughCredit.
        assertEquals(listOf(GetSMSStatus.Item(OrderId("11"), SMSStatus.Delivered), GetSMSStatus.Item(OrderId("12"), SMSStatus.NotEnoughCredit)), items)
    }

    @Test
    fun unitCommand_okWithoutData_failedMapsNumericAndTextCodes() {
        ChangePassword("n3w").parseResult("""{"commands":{"status":"ok"}}""")

        // The code "615" arrives as a string; a code with no mapping, like "999", becomes
        // UnknownInternalError.
        assertEquals(KekuError.WrongLoginPassword, apiError { ChangePassword("n3w").parseResult("""{"commands":{"status":"failed","error":"615"}}""") })
        // Without a "commands" envelope, the status is read from the top level and a text code
        // from "errors".
        assertEquals(KekuError.LowBalance, apiError { ChangePassword("n3w").parseResult("""{"status":"failed","errors":"low_balance"}""") })
        assertEquals(KekuError.UnknownInternalError, apiError { ChangePassword("n3w").parseResult("""{"commands":{"status":"failed","error":"999"}}""") })
    }

    @Test
    fun dataFieldCommand_failureWinsAndMissingDataIsAnError() {
        // A "failed" status is reported even though a "data" field is present.
        assertEquals(KekuError.AccountIsBlocked,
                apiError { GetAccountBalance().parseResult("""{"commands":{"status":"failed","error":1001,"data":null}}""") })
        // An "ok" status without the data the command expects still counts as an error.
        assertEquals(KekuError.UnknownInternalError,
                apiError { GetAccountBalance().parseResult("""{"commands":{"status":"ok"}}""") })
    }

    @Test
    fun missingStatus_anErrorFails_noErrorIsOk() {
        // With no status at all, the presence of an error decides failure.
        assertEquals(KekuError.AccountIsBlocked,
                apiError { GetAccountBalance().parseResult("""{"commands":{"error":1001}}""") })
        assertEquals(listOf(GetSMSStatus.Item(OrderId("11"), SMSStatus.Delivered)),
                GetSMSStatus(listOf(OrderId("11"))).parseResult("""{"commands":[{"send_status":[["11",2]]}]}"""))
    }

    @Test
    fun malformedAnswers_failAsIOExceptions() {
        // The first answer is not JSON; the second has "commands" as a string instead of an
        // object.
        for (answer in listOf("<html>Bad gateway</html>", """{"commands":"oops"}""")) {
            try {
                ChangePassword("n3w").parseResult(answer)
                fail("no failure for $answer")
            } catch (e: IOException) {
                // Only the JSON case checks the exact class: JsonMappingException is an
                // IOException, while non-JSON may fail with another IOException subtype.
                if (answer.startsWith("{")) assertEquals(JsonMappingException::class.java, e.javaClass)
            }
        }
    }

    @Test
    fun api2Rest_payloadIsParsed_errorCodeThenMessageDecide_nullPayloadIsAnError() {
        val login = Login(Credentials("u", "p"))
        val result = login.parseResult("""{"payload":{"account":{"has_email":false},"gate_server":"wss://gate.example/ws",
            "turn_servers":[{"login":"tl","password":"tp","ip":"10.0.0.1","password_ttl":600}]}}""")

        assertEquals("wss://gate.example/ws", result.gateServer)
        assertFalse(result.account.isEmailVerified)
        assertEquals(listOf("10.0.0.1"), result.turnServers.map { it.host })

        // A known error code decides, whatever the message says.
        assertEquals(KekuError.WrongLoginPassword, apiError { login.parseResult("""{"error":{"message":"whatever","code":615}}""") })
        // With code 0, the message text decides the error.
        assertEquals(KekuError.AccountIsBlocked, apiError { login.parseResult("""{"error":{"message":"account is blocked","code":0}}""") })
        // A null payload is an error, not an empty result.
        assertEquals(KekuError.UnknownInternalError, apiError { login.parseResult("""{"payload":null}""") })
    }
}
