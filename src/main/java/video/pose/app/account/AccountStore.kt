package video.pose.app.account

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import video.pose.app.chat.state.AccountCommitFence
import video.pose.app.data.KeystoreCrypto
import java.util.concurrent.CopyOnWriteArrayList

/** The signed-in account identity persisted across app restarts. */
class AccountStore(
    context: Context,
    private val wrap: (String) -> String = KeystoreCrypto::wrap,
    private val unwrap: (String) -> String = KeystoreCrypto::unwrap,
) {
    private val preferences = context.applicationContext
        .getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * load() runs during construction, so `preferences` must stay declared above this line; moving
     * it below leaves it unset when load() reads it.
     */
    private val _state = MutableStateFlow(load())

    /** The known account state; [AccountState.Unknown] before any snapshot lands. */
    val state: StateFlow<AccountState> = _state

    /** Monotonic count of local auth-identity changes. */
    private val _identityEpoch = MutableStateFlow(0L)
    val identityEpoch: StateFlow<Long> = _identityEpoch

    /**
     * Copy-on-write lets a listener be added while write() is iterating.
     */
    private val identityListeners = CopyOnWriteArrayList<() -> Unit>()

    /** "Changed" is auth IDENTITY, not materialized fields; cold start is the baseline, not a change. */
    fun onIdentityChanged(listener: () -> Unit) { identityListeners.add(listener) }

    /**
     * Persist a fresh snapshot. Returns whether the stored state changed; identity listeners run
     * only when the identity itself changed. `Unknown` is rejected.
     */
    fun write(state: AccountState): Boolean = synchronized(AccountCommitFence.monitor) {
        require(state != AccountState.Unknown) { "unknown is not written" }
        val oldState = _state.value
        // A change of materialized fields alone is not an identity change.
        if (oldState == state) return false
        val identityChanged = identityOf(oldState) != identityOf(state)
        if (identityChanged) {
            _identityEpoch.value = _identityEpoch.value + 1
            preferences.edit()
                .remove(DEVICE_HINT_RECORDED)
                .putLong(IDENTITY_SINCE, System.currentTimeMillis())
                .apply {
                    // Write-once origin: the identity held before the first recorded change.
                    apply {
                        // The origin is recorded only once, and only when the previous state was
                        // known. An Unbound origin is stored as an empty string, which
                        // identityOriginId reports as null.
                        if (oldState !is AccountState.Unknown && !preferences.contains(IDENTITY_ORIGIN))
                            putString(IDENTITY_ORIGIN, (oldState as? AccountState.Bound)?.accountId ?: "")
                    }
                    // Kotlin's scope `apply` wraps these edits, and commit() writes them
                    // synchronously, so the hint reset, start time and origin are on disk before
                    // the new state is published or any listener runs.
                    commit()
                }
        }
        // Publish while still holding `monitor`, before the listeners run.
        _state.value = state
        // Listeners run while `monitor` is held. runCatching keeps one throwing listener from
        // skipping the rest or aborting the field write.
        if (identityChanged) identityListeners.forEach { runCatching(it) }
        // Unlike the identity keys, the account fields are written asynchronously with apply(),
        // after listeners have already run.
        val edit = preferences.edit()
        when (state) {
            is AccountState.Bound -> edit
                .putBoolean(BOUND, true)
                .putString(EMAIL, state.email)
                .putString(NAME, state.name)
                .putString(ACCOUNT_ID, state.accountId)
                .putBoolean(HAS_PASSWORD, state.hasPassword)
                .putString(DEVICES, state.devices.joinToString(","))
                .putString(CAMERAS, state.cameras.joinToString(","))
                .putString(PAIRINGS, encoded(state.pairings))
                .putString(GOOGLE, state.google)
                .putString(OTHER_EMAILS, state.otherEmails.joinToString("\n"))
                .putString(USERNAME, state.username)
            // Sign-out keeps the identity keys, the last login and the Google client id.
            AccountState.Unbound -> edit
                .putBoolean(BOUND, false)
                .remove(EMAIL).remove(NAME).remove(ACCOUNT_ID).remove(HAS_PASSWORD).remove(DEVICES)
                .remove(CAMERAS).remove(PAIRINGS)
                .remove(GOOGLE).remove(OTHER_EMAILS).remove(USERNAME)
            // Unreachable: `require(state != Unknown)` above.
            AccountState.Unknown -> Unit
        }
        edit.apply()
        true
    }

    private fun load(): AccountState {
        // A missing `bound` key means no snapshot was ever written.
        if (!preferences.contains(BOUND)) return AccountState.Unknown
        if (!preferences.getBoolean(BOUND, false)) return AccountState.Unbound
        val email = preferences.getString(EMAIL, null)
        val accountId = preferences.getString(ACCOUNT_ID, null)
        // An unreadable pairing value gives Unknown on restart, not a Bound state with pairings
        // dropped. This covers the empty string that encoded() writes when encoding fails, a
        // missing JSON key, and an unwrap failure.
        val pairings = runCatching { decode(preferences.getString(PAIRINGS, null)) }.getOrNull()
        // The missing account id is checked first, so such data loads as Unbound even when the
        // pairings are corrupt.
        return if (accountId == null) {
            // A bound flag without an account id is treated as unbound.
            AccountState.Unbound
        } else if (pairings == null) AccountState.Unknown else
            AccountState.Bound(
                email = email,
                accountId = accountId,
                hasPassword = preferences.getBoolean(HAS_PASSWORD, false),
                devices = preferences.getString(DEVICES, null).orEmpty()
                    .split(",").filter { it.isNotEmpty() },
                cameras = preferences.getString(CAMERAS, null).orEmpty()
                    .split(",").filter { it.isNotEmpty() }.toSet(),
                pairings = pairings,
                name = preferences.getString(NAME, null),
                google = preferences.getString(GOOGLE, null),
                otherEmails = preferences.getString(OTHER_EMAILS, null).orEmpty()
                    .split("\n").filter { it.isNotEmpty() },
                username = preferences.getString(USERNAME, null),
            )
    }

    /** The stored Google client id. */
    var googleClientId: String?
        get() = preferences.getString(GOOGLE_CLIENT_ID, null)
        set(value) {
            val edit = preferences.edit()
            if (value == null) {
                edit.remove(GOOGLE_CLIENT_ID)
            } else {
                edit.putString(GOOGLE_CLIENT_ID, value)
            }
            edit.apply()
        }

    /** Remembered previous account login method and identifier. */
    val lastLogin: Pair<String, String?>?
        get() {
            // A stored method outside LOGIN_METHODS is treated as no remembered login.
            val method = preferences.getString(LAST_LOGIN, null)?.takeIf { it in LOGIN_METHODS } ?: return null
            return method to preferences.getString(LAST_IDENTIFIER, null)
        }

    fun rememberLogin(method: String, identifier: String?, held: Boolean = false) {
        require(method in LOGIN_METHODS)
        val edit = preferences.edit()
            .putString(LAST_LOGIN, method)
            .putBoolean(LAST_HELD, held)
        // A blank identifier is dropped rather than stored. Any other identifier is stored
        // trimmed, e.g. " a@b " becomes "a@b".
        if (identifier.isNullOrBlank()) {
            edit.remove(LAST_IDENTIFIER)
        } else {
            edit.putString(LAST_IDENTIFIER, identifier.trim())
        }
        edit.apply()
    }

    /** Clears the remembered login after sign-out unless it was marked as held. */
    fun forgetLastLoginAfterLogout() {
        if (!preferences.getBoolean(LAST_HELD, false)) forgetLastLogin()
    }

    /** When the current identity started; null = no identity start recorded yet. */
    val identitySinceMs: Long?
        get() = preferences.getLong(IDENTITY_SINCE, -1L).takeIf { it >= 0 }

    /**
     * The account id of the identity held before the first recorded identity change, written
     * once; null when none was recorded or it was not a bound account.
     */
    val identityOriginId: String?
        get() = preferences.getString(IDENTITY_ORIGIN, null)?.takeIf { it.isNotEmpty() }

    /** Whether the device hint was recorded for the current identity. */
    var deviceHintRecorded: Boolean
        get() = preferences.getBoolean(DEVICE_HINT_RECORDED, false)
        set(value) { preferences.edit().putBoolean(DEVICE_HINT_RECORDED, value).apply() }

    fun forgetLastLogin() {
        preferences.edit()
            .remove(LAST_LOGIN)
            .remove(LAST_IDENTIFIER)
            .remove(LAST_HELD)
            .apply()
    }

    /** Identity fingerprint for transition detection; materialized fields are deliberately ignored. */
    private fun identityOf(state: AccountState): String = when (state) {
        is AccountState.Bound -> "acc:${state.accountId}"
        AccountState.Unbound -> "unbound"
        // Unknown has its own fingerprint, so the first write after Unknown counts as an identity
        // change, bumping the epoch and running listeners.
        AccountState.Unknown -> "unknown"
    }

    /** Encodes the pairings, falling back to an empty string when encoding fails. */
    private fun encoded(pairings: List<AccountPairingOffer>): String =
        runCatching { encode(pairings) }.getOrDefault("")

    private fun encode(pairings: List<AccountPairingOffer>): String =
        JsonArray(pairings.map { pairing ->
            val qr = wrap(pairing.qr)
            // A blank result throws here; encoded() catches it and stores a fallback that load()
            // cannot parse.
            require(qr.isNotBlank()) { "pairing QR wrapper returned blank" }
            JsonObject(
                mapOf(
                    "peer" to JsonPrimitive(pairing.peer),
                    "exchangeId" to JsonPrimitive(pairing.exchangeId),
                    "host" to JsonPrimitive(pairing.host),
                    "qr" to JsonPrimitive(qr),
                )
            )
        }).toString()

    private fun decode(saved: String?): List<AccountPairingOffer> {
        // No stored value means no pairings; it is not an error.
        if (saved == null) return emptyList()
        return Json.parseToJsonElement(saved).jsonArray.map { element ->
            val json = element.jsonObject
            AccountPairingOffer(
                peer = json.getValue("peer").jsonPrimitive.content,
                exchangeId = json.getValue("exchangeId").jsonPrimitive.content,
                host = json.getValue("host").jsonPrimitive.boolean,
                qr = unwrap(json.getValue("qr").jsonPrimitive.content),
            )
        }
    }

    /**
     * These strings are the on-disk key names; renaming one orphans data already stored under it.
     */
    companion object {
        const val FILE = "pose-account"
        const val BOUND = "bound"
        const val EMAIL = "email"
        const val ACCOUNT_ID = "accountId"
        const val HAS_PASSWORD = "hasPassword"
        const val DEVICES = "devices"
        const val CAMERAS = "cameras"
        const val PAIRINGS = "pairings"
        const val NAME = "name"
        const val GOOGLE = "google"
        const val OTHER_EMAILS = "otherEmails"
        const val USERNAME = "username"
        const val GOOGLE_CLIENT_ID = "googleClientId"
        const val LAST_LOGIN = "lastLogin"
        const val LAST_IDENTIFIER = "lastIdentifier"
        const val LAST_HELD = "lastLoginHeld"
        const val IDENTITY_SINCE = "identitySinceMs"
        const val IDENTITY_ORIGIN = "identityOriginId"
        const val DEVICE_HINT_RECORDED = "deviceHintRecorded"
        val LOGIN_METHODS = setOf("code", "password", "google")
    }
}
