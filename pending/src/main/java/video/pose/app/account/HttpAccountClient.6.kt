package video.pose.app.account

import kotlin.text.Charsets
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import video.pose.app.chat.ChatEnvelope

/**
 * Account client over HTTP. Every reply is checked field by field: unknown or
 * missing keys and malformed values are rejected with [IllegalArgumentException].
 */
class HttpAccountClient {

    internal fun decodeState(text: String): AccountState {
        val root = objectOf(text)
        // An unbound reply may carry only "bound"; any account data alongside it is rejected.
        if (!boolean(root, "bound")) {
            require(root.keys == setOf("bound")) { "fields" }
            return AccountState.Unbound
        }
        require(root.keys == setOf("bound", "account")) { "fields" }
        return decodeAccount(objectField(root, "account"))
    }

    internal fun decodeBound(text: String): AccountState.Bound {
        val root = objectOf(text)
        require(root.keys == setOf("bound", "account")) { "fields" }
        // Callers of this method need a bound account, so "bound": false is an error here rather
        // than Unbound.
        require(boolean(root, "bound")) { "bound" }
        return decodeAccount(objectField(root, "account"))
    }

    private fun decodeAccount(account: JsonObject): AccountState.Bound {
        // All required keys must be present; anything beyond them must be a known optional key.
        require(
            account.keys.containsAll(ACCOUNT_KEYS) &&
                (account.keys - ACCOUNT_KEYS).all { it in OPTIONAL_ACCOUNT_KEYS }
        ) { "fields" }
        val google = if ("google" in account) {
            text(account, "google").also { require(it.isNotBlank()) { "google" } }
        } else {
            null
        }
        val otherEmails = if ("otherEmails" in account) {
            array(account, "otherEmails")
                .map { element -> text(element).also { require(it.isNotBlank()) } }
                .also { require(it.isNotEmpty() && it.toSet().size == it.size) { "otherEmails" } }
        } else {
            emptyList()
        }
        val devices = array(account, "devices").map { element ->
            val device = element as? JsonObject ?: throw IllegalArgumentException("devices")
            require(device.keys == setOf("deviceId", "addedAt", "current")) { "fields" }
            // addedAt and current are only type-checked; each device is reduced to its deviceId.
            long(device, "addedAt")
            boolean(device, "current")
            text(device, "deviceId")
        }
        val pairings = array(account, "pairings").map { element ->
            val pairing = element as? JsonObject ?: throw IllegalArgumentException("pairings")
            require(pairing.keys == setOf("peer", "exchangeId", "role", "qr")) { "fields" }
            val role = text(pairing, "role")
            // Role maps to the host flag; any other role string fails the whole reply.
            val host = when (role) {
                "host" -> true
                "scanner" -> false
                else -> throw IllegalArgumentException("role $role")
            }
            val qr = text(pairing, "qr")
            // Only pairing links with this exact scheme and prefix are accepted.
            require(qr.startsWith("posevideo://pair-v2?d=")) { "qr" }
            AccountPairingOffer(text(pairing, "peer"), text(pairing, "exchangeId"), host, qr)
        }
        val username = textOrNull(account, "username")?.also {
            // A username must be non-blank and must not contain '@'.
            require(!it.isBlank() && !it.contains('@')) { "username" }
        }
        val email = textOrNull(account, "email")
        val accountId = text(account, "accountId")
        val hasPassword = boolean(account, "hasPassword")
        // Duplicate camera ids collapse into one entry.
        val cameras = array(account, "cameras").map { text(it) }.toSet()
        val name = textOrNull(account, "name")
        return AccountState.Bound(
            email, accountId, hasPassword, devices, cameras, pairings, name, google, otherEmails, username,
        )
    }

    private fun boundedIdentity(value: String): String {
        // The limit counts UTF-8 bytes, not characters: 200 three-byte characters make 600 bytes
        // and are rejected.
        require(value.isNotBlank() && value.toByteArray(Charsets.UTF_8).size <= 512)
        require(ChatEnvelope.isWellFormedUtf16(value))
        return value
    }

    // Versions must stay below 2^53 so they survive a JSON number exactly.
    private fun bindingVersion(value: JsonObject, key: String): Long =
        long(value, key).also { require(it in 1L until 9007199254740992L) }

    private fun decodePrincipal(value: JsonObject): AccountServerPrincipal {
        require(value.keys == setOf("deviceId", "accountId", "bindingVersion"))
        return AccountServerPrincipal(
            boundedIdentity(text(value, "deviceId")),
            boundedIdentity(text(value, "accountId")),
            bindingVersion(value, "bindingVersion"),
        )
    }

    private fun decodeReceipt(value: JsonObject): AccountContinuityReceipt {
        require(
            value.keys == setOf(
                "receiptId", "deviceId", "fromAccountId", "toAccountId", "fromBindingVersion", "toBindingVersion",
            )
        )
        return AccountContinuityReceipt(
            boundedIdentity(text(value, "receiptId")),
            boundedIdentity(text(value, "deviceId")),
            boundedIdentity(text(value, "fromAccountId")),
            boundedIdentity(text(value, "toAccountId")),
            bindingVersion(value, "fromBindingVersion"),
            bindingVersion(value, "toBindingVersion"),
        )
    }

    private fun validateReceipt(
        receipt: AccountContinuityReceipt,
        source: AccountServerPrincipal,
        account: AccountState.Bound,
    ) {
        // The receipt must chain from the caller's principal (same device, account and binding
        // version) to the returned account. It must show a strictly higher binding version and a
        // different account id, and the device must be listed in that logged-in account.
        require(
            receipt.deviceId == source.deviceId &&
                receipt.fromAccountId == source.accountId &&
                receipt.fromBindingVersion == source.bindingVersion &&
                receipt.toBindingVersion > receipt.fromBindingVersion &&
                receipt.toAccountId == account.accountId &&
                receipt.toAccountId != receipt.fromAccountId &&
                account.loggedIn &&
                receipt.deviceId in account.devices
        )
    }

    private fun decodeLogin(
        body: String,
        created: Boolean,
        source: AccountServerPrincipal
    ): AccountLoginReply {
        // Accepted top-level keys are "account", plus "created" only when a new account is
        // expected, plus an optional "continuity".
        val keys = buildSet { add("account"); if (created) add("created") }
        val root = objectOf(body).also {
            require(it.keys == keys || it.keys == keys + "continuity")
        }; if (created) boolean(root, "created")
        val account = decodeAccount(objectField(root, "account"))
        require(source.deviceId in account.devices)
        require(account.loggedIn)
        val receipt = root.takeIf { "continuity" in it }?.let { decodeReceipt(objectField(it, "continuity")) }
        // Without a continuity receipt the login must land on the same account the caller already
        // held; switching accounts requires a receipt that passes validateReceipt.
        if (receipt != null) validateReceipt(receipt, source, account) else {
            require(account.accountId == source.accountId) { "missing authenticated move proof" }
        }
        return AccountLoginReply(account, receipt)
    }

    internal fun decodeCodeSent(text: String): CodeSent {
        val root = objectOf(text)
        val base = setOf("sent", "expiresInSec", "resendAfterSec", "delivery")
        require(root.keys == base || root.keys == base + "sentTo") { "fields" }
        require(boolean(root, "sent")) { "sent" }
        val sentTo = if ("sentTo" in root) {
            text(root, "sentTo").also {
                // sentTo, when present, must be non-blank, at most 320 characters, and contain
                // '@'.
                require(it.isNotBlank() && it.length <= 320 && it.contains('@')) { "sentTo" }
            }
        } else {
            null
        }
        val expiresInSec = number(root, "expiresInSec")
        val resendAfterSec = number(root, "resendAfterSec")
        val delivery = text(root, "delivery")
        // Only "mail" and "log" are accepted; "log" sets the logged flag.
        val logged = when (delivery) {
            "mail" -> false
            "log" -> true
            else -> throw IllegalArgumentException("delivery $delivery")
        }
        return CodeSent(expiresInSec, resendAfterSec, logged, sentTo)
    }

    private fun decodePassword(text: String, expected: Boolean): AccountState.Bound {
        val root = fields(text, setOf("hasPassword", "account"))
        require(boolean(root, "hasPassword") == expected) { "hasPassword" }
        val bound = decodeAccount(objectField(root, "account"))
        // Removing the password must also leave no username; setting one may keep it.
        require(bound.hasPassword == expected && (expected || bound.username == null)) { "account" }
        return bound
    }

    @Serializable
    private data class AddEmailBody(val email: String, val code: String)

    companion object {
        private val ACCOUNT_KEYS = setOf("accountId", "hasPassword", "devices", "pairings", "cameras")
        private val OPTIONAL_ACCOUNT_KEYS = setOf("email", "name", "username", "google", "otherEmails")
    }
}
