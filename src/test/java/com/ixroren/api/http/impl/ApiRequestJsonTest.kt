package com.ixroren.api.http.impl

import android.app.Application
import com.fasterxml.jackson.databind.JsonNode
import com.ixroren.api.http.request.v1.sybasemt.SendSMS
import com.ixroren.api.http.request.v1.user.ChangePassword
import com.ixroren.api.http.request.v2.user.VerifyPhoneNumber
import com.ixroren.api.http.request.v2rest.Login
import com.ixroren.api.type.SMSType
import com.ixroren.core.Credentials
import com.ixroren.infra.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The JSON the app sends: the command's own fields (also those annotated on constructor
 * parameters), its type, and the credentials in each API version's form.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApiRequestJsonTest {

    /**
     * ApiRequest wraps the command in a "commands" array; the command is its first element.
     */
    private fun commandJson(command: ApiCommand<*>): JsonNode =
            Json.serializeToTree<JsonNode>(ApiRequest(command))["commands"][0]

    @Test
    fun legacyRequests_carryCommandFields_v1SendsUsername_v2SendsLogin() {
        val v1 = commandJson(ApiCommand(ChangePassword("n3w"), Credentials("u", "p"), null, "+12125550100"))
        assertEquals("set-password", v1["type"].asText())
        assertEquals("n3w", v1["newpassword"].asText())
        assertEquals("u", v1["username"].asText())
        assertEquals("p", v1["password"].asText())
        assertEquals("+12125550100", v1["callerid"].asText())
        // With no device id given, device_id is sent as "undefined".
        assertEquals("undefined", v1["device_id"].asText())
        // v1 sends the login as "username" only, never as "login".
        assertFalse(v1.has("login"))

        val sms = commandJson(ApiCommand(SendSMS(to = "011442079460000", body = "Hi", type = SMSType.personal)))
        assertEquals("sms_send", sms["type"].asText())
        // The SMS type is sent by its enum name, under "smstype".
        assertEquals("personal", sms["smstype"].asText())

        val v2 = commandJson(ApiCommand(VerifyPhoneNumber.ViaSms("+12125550100"), Credentials("u", "p")))
        assertEquals("+12125550100", v2["full-callerid"].asText())
        assertEquals("u", v2["login"].asText())
        // v2 sends the login as "login" only, never as "username".
        assertFalse(v2.has("username"))
    }

    @Test
    fun restRequest_nestsCredentials() {
        // A v2rest request is serialized directly, with no "commands" envelope.
        val json = Json.serializeToTree<JsonNode>(Login(Credentials("u", "p")))

        assertEquals("login", json["type"].asText())
        assertEquals("u", json["credentials"]["login"].asText())
        assertEquals("p", json["credentials"]["password"].asText())
        // "payload" is an object even when the request carries no fields of its own.
        assertTrue(json["payload"].isObject)
        // The password appears only inside "credentials", never at top level.
        assertFalse(json.has("password"))
    }
}
