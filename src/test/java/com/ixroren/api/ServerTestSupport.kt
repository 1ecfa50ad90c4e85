package com.ixroren.api

import android.os.Looper
import com.ixroren.KekuApplication
import com.ixroren.api.http.KekuApiException
import com.ixroren.api.http.request.v2.user.EnterVerificationCode
import com.ixroren.api.http.request.v2.user.VerifyPhoneNumber
import com.ixroren.api.type.AuthStatus
import com.ixroren.api.type.KekuError
import com.ixroren.core.Credentials
import com.ixroren.settings.Settings
import com.ixroren.stubserver.KekuServer
import com.ixroren.utils.concurrent.ListenableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Shadows.shadowOf

/**
 * Base of the tests against the server stand-in: one [server] runs for the tests of the class, and
 * the app is pointed at it before each test.
 */
abstract class ServerTestBase {
    /**
     * The app reads the server address from Settings, so it is set before every test.
     */
    @Before
    fun pointAppAtServer() = useServer(server)

    companion object {
        lateinit var server: KekuServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Started once per class; the lateinit field is set here before any test runs.
            server = KekuServer().start()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.close()
    }
}

/** Points the running app at [server] (Settings.serverAddress), as the start run does. */
fun useServer(server: KekuServer) {
    Settings(KekuApplication.context).serverAddress = server.address
}

/**
 * get throws a TimeoutException after 15 s, so a stuck request fails the test instead of hanging.
 */
fun <T> ListenableFuture<T>.await(): T = get(15, TimeUnit.SECONDS)

/** The KekuError the future failed with. */
fun ListenableFuture<*>.apiError(): KekuError = try {
    await()
    fail("expected a KekuApiException")
    // fail always throws, but Kotlin sees it as returning Unit; this throw makes the try branch
    // type-check as KekuError.
    throw AssertionError()
} catch (e: ExecutionException) {
    (e.cause as? KekuApiException)?.error ?: throw e
}

/** Signs up [phone] through the app's client with the code the server "sent" by SMS. */
fun signUp(server: KekuServer, phone: String): Credentials {
    val api = KekuApplication.keku.apiClient
    api.execute(VerifyPhoneNumber.ViaSms(phone)).await()
    // The code is read from the server rather than from an SMS.
    val result = api.execute(EnterVerificationCode(phone, server.lastCodeSentTo(phone)!!)).await()
    assertEquals(phone, result.phoneNumber)
    return result.credentials
}

/** Signs up [phone] as [signUp] does and signs the app in with it, as the app does after sign-up. */
fun signedIn(server: KekuServer, phone: String): Credentials = signUp(server, phone).also {
    assertEquals(AuthStatus.AuthSuccess, KekuApplication.keku.getAuthenticationManager().authenticateAndRememberAccount(it).await())
}

/** Waits up to 15 s for [condition], running what the app posted to its main thread meanwhile. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!condition()) {
        // Under Robolectric, work posted to the main looper runs only when it is idled, so
        // callbacks would never arrive while this thread waits.
        shadowOf(Looper.getMainLooper()).idle()
        // The deadline is checked only after a failed check, so the condition is always evaluated
        // at least once.
        if (System.currentTimeMillis() > end) fail("condition not met within 15 s")
        Thread.sleep(50)
    }
}
