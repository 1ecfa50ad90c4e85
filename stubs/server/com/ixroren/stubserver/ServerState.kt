// Stand-in of the app's own Keku server (not rebuilt): the accounts and everything kept for them in
// memory (caller ids, balance, settings, forwarding rules, greetings, contacts, SMS, calls, smartdial
// numbers), the sign-up codes it issued and the web sessions of logged-in accounts.
package com.ixroren.stubserver

import com.fasterxml.jackson.databind.JsonNode
import java.math.BigDecimal
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicLong

/** An error the server answers with: its numeric code where the app knows one, and its message. */
class ApiError(val code: Int?, override val message: String) : Exception(message) {
    companion object {
        val WrongLoginPassword = ApiError(615, "wrong login or password")
        val AccountIsBlocked = ApiError(1001, "account is blocked")
        val BadPhoneNumber = ApiError(null, "bad phone number")
        val NotVerifiedCallerId = ApiError(null, "callerid-not-verified")
        val NotRegisteredCallerId = ApiError(null, "callerid-not-registered")
        val WrongActivationCode = ApiError(710, "wrong-activation-code")
        val ActivationCodeInvalidated = ApiError(712, "failed")
        val VerificationRateLimited = ApiError(702, "failed")
        val InvalidEmail = ApiError(null, "Invalid email address")
        val LowBalance = ApiError(null, "low_balance")
        val ResourceNotFound = ApiError(603, "resource not found")
        val ResourceUnavailable = ApiError(602, "resource unavailable")
        fun unknownCommand(type: String) = ApiError(null, "unknown command $type")
        fun missingField(name: String) = ApiError(null, "missing field $name")
    }
}

/** A code the server "sent" to a phone, by SMS or by a phone call. */
data class IssuedCode(val phone: String, val code: String, val channel: String, val issuedAt: Long)

class CallerIdRecord(val phone: String, var verified: Boolean, var lastUsed: Long? = null, val virtual: Boolean = false)

class Bonus(val id: Long, val amount: BigDecimal, var spent: BigDecimal, val createdAt: Long, val expiresAt: Long, val description: String) {
    val remaining: BigDecimal get() = amount - spent
    fun expired(now: Long) = now > expiresAt
}

class OwnedPlan(val plan: PlanEntry, val expiresAt: Long, var minutesLeft: Long, val autorenew: Boolean)

class ForwardingRule(val id: Long, val srcPhone: String, var forwardPhone: String?, var extension: String?,
                     var greetingFileId: String?, var voicemail: Boolean, var voicemailGreetingFileId: String?)

class StoredGreeting(val fileId: String, val owner: String, val bytes: ByteArray, val mimeType: String, val durationSeconds: Int)

class StoredSms(val id: Long, val direction: String, val from: String, val to: String, val text: String,
                val createdAt: Long, var updatedAt: Long, var status: String, val costCents: BigDecimal,
                val rateCents: BigDecimal, val destination: String?, var statusPolled: Boolean = false)

class CallRecord(val entryId: Long, val direction: String, val from: String, val to: String, val date: Long,
                 val billingSeconds: Int, val costCents: BigDecimal, val rateCents: BigDecimal?, val destination: String,
                 var recording: String, var voicemail: String, var voicemailSeconds: Int = 0) {
    /** The minutes a call is billed for: each started one. */
    val billedMinutes: Int get() = (billingSeconds + 59) / 60
    /** A recording's preview: its first 10 seconds. */
    val previewSeconds: Int get() = minOf(billingSeconds, 10)
}

class Account(val number: Long, val login: String, var password: String, phone: String) {
    /** The id the app keeps for a Keku user: "8891" and the account number, the form PhoneNumberUtils passes on as is. */
    val userId: String get() = "8891$number"
    var blocked = false
    var email: String? = null
    val callerIds = mutableListOf(CallerIdRecord(phone, verified = true))
    var defaultCallerId: String = phone
    var credits: BigDecimal = BigDecimal("0.00")
    /** Completed credit payments: (time, dollars), oldest first. */
    val payments = mutableListOf<Pair<Long, BigDecimal>>()
    val bonuses = mutableListOf<Bonus>()
    val plans = mutableListOf<OwnedPlan>()
    var autoRechargeAmount = 0
    var balanceNotification = true
    var connectingNotification = true
    var callRecordingEnabled: Boolean? = false
    val fullRecordingsAccess: Boolean get() = false
    val forwardingRules = mutableListOf<ForwardingRule>()
    /** Uploaded address book: contact id → the contact's JSON as sent (fn, ln, co, id, e, p, cid). */
    val contacts = linkedMapOf<Long, JsonNode>()
    val sms = mutableListOf<StoredSms>()
    val calls = mutableListOf<CallRecord>()
    /** Saved smartdial numbers: destination digits → (smartdial number, label, country). */
    val smartdials = linkedMapOf<String, Triple<String, String, String>>()
    val deviceTokens = linkedMapOf<String, Pair<String, Int>>()

    val phone: String get() = callerIds.first().phone

    fun hasCallerId(phone: String) = callerIds.any { digitsOf(it.phone) == digitsOf(phone) }

    /** What can still be spent: the credits plus the unexpired bonuses left. */
    fun available(now: Long): BigDecimal =
        bonuses.filterNot { it.expired(now) }.fold(credits) { sum, bonus -> sum + bonus.remaining }

    /** Takes [dollars] from the unexpired bonuses first, then from the credits. */
    fun charge(dollars: BigDecimal, now: Long) {
        var left = dollars
        for (bonus in bonuses.filterNot { it.expired(now) }) {
            val taken = left.min(bonus.remaining)
            bonus.spent += taken
            left -= taken
        }
        credits -= left
    }
}

class ServerState {
    private val random = SecureRandom()
    private val ids = AtomicLong(1000)

    val accounts = linkedMapOf<String, Account>()
    val issuedCodes = mutableListOf<IssuedCode>()
    /** Pending sign-up codes by phone digits, with the wrong attempts made against each. */
    private val pendingCodes = mutableMapOf<String, Pair<IssuedCode, Int>>()
    /** Web session tokens (the login cookie) → account login. */
    val sessions = mutableMapOf<String, String>()
    /** One-time tokens of authenticated purchase pages → (account login, target page). */
    val pageTokens = mutableMapOf<String, Pair<String, String>>()
    val greetings = mutableMapOf<String, StoredGreeting>()

    fun nextId(): Long = ids.incrementAndGet()

    fun randomString(length: Int, alphabet: String = "abcdefghijkmnpqrstuvwxyz23456789"): String =
        (1..length).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")

    fun accountByPhone(phone: String): Account? = accounts.values.firstOrNull { it.hasCallerId(phone) }

    fun accountByUserId(userId: String): Account? = accounts.values.firstOrNull { it.userId == userId }

    /** The account these credentials open, or the error a wrong or blocked one gets. */
    fun authenticate(login: String?, password: String?): Account {
        val account = accounts[login ?: throw ApiError.WrongLoginPassword]
        if (account == null || account.password != password) throw ApiError.WrongLoginPassword
        if (account.blocked) throw ApiError.AccountIsBlocked
        return account
    }

    /** Issues a new four-digit code to [phone] by "sms" or "call", replacing one still pending. */
    fun issueCode(phone: String, channel: String, now: Long): IssuedCode {
        val code = IssuedCode(normalizePhone(phone), "%04d".format(random.nextInt(10000)), channel, now)
        issuedCodes += code
        pendingCodes[digitsOf(phone)] = code to 0
        return code
    }

    /**
     * Checks [code] against the one pending for [phone]; three wrong tries invalidate it. A right
     * code is used up and returns the phone in E.164 form.
     */
    fun checkCode(phone: String, code: String): String {
        val (issued, wrongTries) = pendingCodes[digitsOf(phone)] ?: throw ApiError.ActivationCodeInvalidated
        if (issued.code != code.trim()) {
            if (wrongTries + 1 >= 3) pendingCodes.remove(digitsOf(phone)) else pendingCodes[digitsOf(phone)] = issued to wrongTries + 1
            throw ApiError.WrongActivationCode
        }
        pendingCodes.remove(digitsOf(phone))
        return issued.phone
    }

    /** A new account for a verified [phone], with no credit and no bonus. */
    fun createAccount(phone: String): Account {
        val number = nextId()
        val account = Account(number, digitsOf(phone), randomString(10), phone)
        accounts[account.login] = account
        return account
    }

    fun newSession(account: Account): String = randomString(32).also { sessions[it] = account.login }

    companion object {
        const val DAY = 24L * 3600 * 1000
    }
}

/** "+" and the digits of a phone number, or the bad-number error when it can't be one. */
fun normalizePhone(phone: String): String {
    val digits = digitsOf(phone)
    if (digits.length < 8 || digits.length > 15 || phone.any { it.isLetter() }) throw ApiError.BadPhoneNumber
    return "+$digits"
}
