// Part of the replacement backend (stubs/server): devices, tokens, accounts, principals and email codes.
package video.pose.stubs.server

import kotlinx.serialization.json.JsonObject

internal class Device(val id: String, val spki: String, val token: String, var account: Account, var addedAt: Long) {
    /** Raised each time the device moves to another account. */
    var binding = 1L
    var hint: String? = null
    val protocols = mutableSetOf<String>()
    val principal get() = obj("deviceId" to id, "accountId" to account.id, "bindingVersion" to binding)
}

internal class Account(val id: String = hex(8)) {
    var email: String? = null
    var name: String? = null
    var username: String? = null
    var password: String? = null
    val otherEmails = mutableListOf<String>()
    val cameras = linkedSetOf<String>()
    var closed = false
    val loggedIn get() = email != null || username != null
}

/**
 * Devices and their tokens, accounts, principals and email codes.
 * `/account/providers` names the Google client id from the system property `pose.google.client`
 * (default `1-standin.apps.googleusercontent.com`; blank names none), read at each request; Google's
 * sign-in service is not rebuilt here, so
 * `/account/google/...` refuses every ID token as a server that can't reach Google to verify it
 * (`google_unavailable`).
 */
internal class Accounts(private val b: PoseBackend) {
    private val devices = linkedMapOf<String, Device>()
    private val tokens = mutableMapOf<String, Device>()
    private val accounts = mutableListOf<Account>()
    private val codes = mutableMapOf<String, Code>()
    private val receipts = mutableListOf<JsonObject>()

    private class Code(val code: String, val expires: Long, var attempts: Int = 5)

    /** The continuity receipt [id], when [account] is the account it moved a device to. */
    fun receipt(id: String, account: String) = receipts.firstOrNull { it.s("receiptId") == id && it.s("toAccountId") == account }

    fun byToken(token: String?): Device? = token?.let(tokens::get)
    fun device(id: String): Device? = devices[id]
    fun devicesOf(a: Account) = devices.values.filter { it.account === a }

    private fun fresh() = Account().also { accounts += it }
    private fun byEmail(e: String) = accounts.firstOrNull { !it.closed && (it.email.equals(e, true) || it.otherEmails.any { o -> o.equals(e, true) }) }
    private fun byUsername(u: String) = accounts.firstOrNull { !it.closed && it.username.equals(u, true) }

    fun json(a: Account, current: Device?) = obj(
        "accountId" to a.id,
        "hasPassword" to (a.password != null),
        "devices" to devicesOf(a).map { obj("deviceId" to it.id, "addedAt" to it.addedAt, "current" to (it === current)) },
        "cameras" to a.cameras.toList(),
        "pairings" to b.pairingOffers(a, current),
        "email" to a.email,
        "name" to a.name,
        "username" to a.username,
        "otherEmails" to (a.otherEmails.toList().takeIf { it.isNotEmpty() } ?: Omit),
    )

    /** Moves [d] to [to] under a higher binding version. */
    private fun move(d: Device, to: Account) {
        d.account = to
        d.binding++
        d.addedAt = now()
    }

    private fun sendCode(to: String, purpose: String): JsonObject {
        val code = digits(6)
        codes["$purpose:${to.lowercase()}"] = Code(code, now() + 600_000)
        b.deliver(to, purpose, code)
        return obj("sent" to true, "expiresInSec" to 600, "resendAfterSec" to 30, "delivery" to "log", "sentTo" to to)
    }

    private fun checkCode(to: String, purpose: String, code: String) {
        val key = "$purpose:${to.lowercase()}"
        val c = codes[key] ?: throw Fail(400, "code_expired")
        if (c.expires < now()) { codes.remove(key); throw Fail(400, "code_expired") }
        if (c.code != code.trim()) {
            if (--c.attempts <= 0) { codes.remove(key); throw Fail(429, "too_many_attempts") }
            throw Fail(400, "invalid_code", obj("attemptsLeft" to c.attempts))
        }
        codes.remove(key)
    }

    private fun email(identifier: String): String {
        val id = identifier.trim()
        if ('@' in id) return id.takeIf { EMAIL.matches(it) } ?: throw Fail(400, "invalid_email")
        val a = byUsername(id) ?: throw Fail(404, "unknown_username")
        return a.email ?: throw Fail(400, "no_email")
    }

    private fun Call.expect(key: String = "expectedPrincipal") {
        if (body.o(key) != device.principal) throw Fail(409, "principal_changed", obj("principal" to device.principal))
    }

    /** Binds the caller to [target] (or makes its own account [target] when null): the login reply. */
    private fun Call.login(target: Account?, created: Boolean?, setUp: (Account) -> Unit = {}): JsonObject {
        val d = device
        val from = d.principal
        var receipt: JsonObject? = null
        when {
            target == null || target === d.account -> setUp(d.account)
            d.account.loggedIn -> throw Fail(409, "already_bound")
            else -> {
                move(d, target)
                receipt = obj(
                    "receiptId" to "acr_" + hex(16), "deviceId" to d.id,
                    "fromAccountId" to from.s("accountId"), "toAccountId" to target.id,
                    "fromBindingVersion" to from.l("bindingVersion"), "toBindingVersion" to d.binding,
                ).also { receipts += it }
            }
        }
        return obj("account" to json(d.account, d), "created" to (created ?: Omit), "continuity" to (receipt ?: Omit))
    }

    private fun Call.account() = obj("account" to json(device.account, device))
    private fun Call.bound() = obj("bound" to true, "account" to json(device.account, device))

    private fun password(p: String) = p.takeIf { it.length in 8..128 } ?: throw Fail(400, "weak_password")
    private fun username(u: String) = u.trim().takeIf { USERNAME.matches(it) } ?: throw Fail(400, "invalid_username")

    init {
        b.on("GET", "/health") { obj("ok" to true, "now" to now()) }
        b.on("POST", "/devices") {
            val owner = body.s("owner")
            val spki = body.s("publicKeySpki")
            val known = devices[owner]
            if (known != null) {
                if (known.spki != spki) throw Fail(409, "owner_claimed")
                return@on reply(201, obj("owner" to owner, "publicKeySpki" to spki, "token" to known.token))
            }
            val d = Device(owner, spki, "pt_" + hex(24), fresh(), now())
            devices[owner] = d
            tokens[d.token] = d
            reply(201, obj("owner" to owner, "publicKeySpki" to spki, "token" to d.token))
        }
        b.on("GET", "/account") { bound() }
        b.on("GET", "/account/principal") { obj("principal" to device.principal) }
        b.on("GET", "/account/providers") {
            val google = System.getProperty("pose.google.client", "1-standin.apps.googleusercontent.com").ifBlank { null }
            obj("google" to google?.let { obj("clientId" to it) }, "methods" to listOf("email", "password", "username"), "username" to true)
        }
        b.on("POST", "/account/email/code") { sendCode(email(body.s("identifier")), body.s("purpose")) }
        b.on("POST", "/account/email/verify") {
            expect()
            val email = email(body.s("identifier"))
            checkCode(email, "sign-in", body.s("code"))
            val existing = byEmail(email)
            login(existing, existing == null) { if (it.email == null) it.email = email }
        }
        b.on("POST", "/account/password/sign-in") {
            expect()
            val id = body.s("identifier").trim()
            val a = (if ('@' in id) byEmail(id) else byUsername(id) ?: throw Fail(404, "unknown_username"))
            if (a?.password == null || a.password != body.s("password")) throw Fail(400, "wrong_password")
            login(a, null)
        }
        b.on("POST", "/account/password/recover") {
            expect()
            val email = email(body.s("identifier"))
            checkCode(email, "password", body.s("code"))
            val pw = password(body.s("password"))
            val a = byEmail(email) ?: throw Fail(400, "invalid_identifier")
            a.password = pw
            login(a, false)
        }
        b.on("POST", "/account/continuity/resolve") {
            expect()
            val source = body.o("source")
            val r = receipts.lastOrNull {
                it.s("deviceId") == source.s("deviceId") && it.s("fromAccountId") == source.s("accountId") &&
                    it.l("fromBindingVersion") == source.l("bindingVersion") && it.s("toAccountId") == device.account.id &&
                    it.l("toBindingVersion") == device.binding
            } ?: throw Fail(404, "unknown_receipt")
            obj("account" to json(device.account, device), "continuity" to r)
        }
        b.on("POST", "/account/password") {
            val a = device.account
            val pw = password(body.s("password"))
            if (a.password != null) {
                val current = body.so("currentPassword") ?: throw Fail(400, "current_password_required")
                if (current != a.password) throw Fail(400, "wrong_password")
            }
            a.password = pw
            obj("hasPassword" to true, "account" to json(a, device))
        }
        b.on("DELETE", "/account/password") {
            val a = device.account
            if (a.email == null) throw Fail(409, "last_sign_in_method")
            a.password = null
            a.username = null
            obj("hasPassword" to false, "account" to json(a, device))
        }
        b.on("POST", "/account/username") {
            val a = device.account
            val name = username(body.s("username"))
            if (byUsername(name).let { it != null && it !== a }) throw Fail(409, "username_taken")
            body.so("password")?.let { a.password = password(it) }
            if (a.password == null) throw Fail(400, "password_required")
            a.username = name
            account()
        }
        b.on("DELETE", "/account/username") {
            val a = device.account
            if (a.email == null) throw Fail(409, "last_sign_in_method")
            a.username = null
            account()
        }
        b.on("POST", "/account/username/register") {
            expect()
            if (device.account.loggedIn) throw Fail(409, "already_bound")
            val name = username(body.s("username"))
            if (byUsername(name) != null) throw Fail(409, "username_taken")
            val pw = password(body.s("password"))
            login(null, true) { it.username = name; it.password = pw }
        }
        b.on("POST", "/account/sign-out") {
            if (!device.account.loggedIn) throw Fail(409, "not_bound")
            move(device, fresh())
            account()
        }
        b.on("POST", "/account/name") {
            body.so("account")?.let { if (it != device.account.id) throw Fail(409, "account_changed") }
            device.account.name = body.s("name").trim().takeIf { it.isNotEmpty() }
            account()
        }
        b.on("POST", "/account/confirm/code") {
            val email = device.account.email ?: throw Fail(400, "no_email")
            sendCode(email, "confirm")
            obj("expires_in" to 600, "expires_at" to now() / 1000 + 600)
        }
        b.on("POST", "/account/reset") {
            val a = device.account
            checkCode(a.email ?: throw Fail(409, "not_bound"), "confirm", body.s("code"))
            b.resetAccount(a.id)
            obj("reset" to true, "account" to json(a, device))
        }
        b.on("POST", "/account/close") {
            val a = device.account
            checkCode(a.email ?: throw Fail(409, "not_bound"), "confirm", body.s("code"))
            a.closed = true
            b.resetAccount(a.id)
            devicesOf(a).forEach { move(it, fresh()) }
            obj("closed" to true, "account" to json(device.account, device))
        }
        b.on("POST", "/account/devices/remove") {
            val other = devices[body.s("deviceId")]?.takeIf { it.account === device.account } ?: throw Fail(404, "unknown_device")
            move(other, fresh())
            bound()
        }
        b.on("POST", "/account/devices/hint") {
            val hint = body.s("hint")
            val d = device
            val previous = devices.values.lastOrNull { it !== d && it.hint == hint && it.account.loggedIn }
            d.hint = hint
            var succeeded: String? = null
            if (previous != null && !d.account.loggedIn) {
                move(d, previous.account)
                succeeded = previous.account.email ?: previous.account.username
            }
            obj("bound" to true, "account" to json(d.account, d), "succeeded" to succeeded)
        }
        for (path in listOf("sign-in", "challenge", "link", "unlink")) {
            b.on("POST", "/account/google/$path") { throw Fail(400, "google_unavailable") }
        }
        b.on("POST", "/account/email/add/code") {
            val email = body.s("email").trim().takeIf { EMAIL.matches(it) } ?: throw Fail(400, "invalid_email")
            if (byEmail(email) != null) throw Fail(409, "email_taken")
            sendCode(email, "add")
        }
        b.on("POST", "/account/email/add") {
            val email = body.s("email").trim()
            checkCode(email, "add", body.s("code"))
            val a = device.account
            if (a.email == null) a.email = email else a.otherEmails += email
            bound()
        }
        b.on("POST", "/account/email/remove") {
            val a = device.account
            val email = body.s("email")
            if (a.otherEmails.removeIf { it.equals(email, true) }) return@on bound()
            if (!a.email.equals(email, true)) throw Fail(404, "unknown_email")
            if (a.otherEmails.isEmpty() && a.username == null) throw Fail(409, "last_sign_in_method")
            a.email = a.otherEmails.removeFirstOrNull()
            bound()
        }
    }

    companion object {
        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        private val USERNAME = Regex("^[\\p{L}\\p{N}_]{2,20}$")
    }
}
