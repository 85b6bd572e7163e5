package video.pose.app.account

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import video.pose.app.ui.account.AccountService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * This phone's account: the stored state, the calls that change it on the server, and the sign-ins
 * that move the phone into another account. Every accepted reply is written to [store], so [state]
 * always shows what the server last said.
 */
class AccountSession(
    context: Context,
    private val client: AccountClient,
    val store: AccountStore = AccountStore(context),
    private val hint: () -> String? = { DeviceHint.hint(context) },
    /** Hands on the authenticated move of a sign-in, before its pending login is settled. */
    private val onMerge: suspend (AuthenticatedAnonymousMerge) -> Unit = {},
) {
    /** The server principal, with the identity epoch it was read under. */
    data class AuthenticatedPrincipalSnapshot(val principal: AccountServerPrincipal, val identityEpoch: Long)

    /** Logins that move the phone between accounts, kept across restarts. */
    private val continuity = AccountLoginContinuity(context)

    val state: StateFlow<AccountState> = store.state
    val identityEpoch: StateFlow<Long> = store.identityEpoch

    private val _googleClientId = MutableStateFlow(store.googleClientId)
    val googleClientId: StateFlow<String?> = _googleClientId.asStateFlow()

    private val _authenticatedPrincipal = MutableStateFlow<AuthenticatedPrincipalSnapshot?>(null)
    val authenticatedPrincipal: StateFlow<AuthenticatedPrincipalSnapshot?> = _authenticatedPrincipal.asStateFlow()

    init {
        continuity.bind(store)
        AccountService.session = this
    }

    suspend fun refresh() {
        val result = client.account()
        if (result is AccountResult.Ok) store.write(result.value)
    }

    /** A signed-in phone asks the server whether it still is. */
    suspend fun probeSignedOut() {
        if (state.value.loggedIn) refresh()
    }

    /** Sends this phone's hint once per identity; a phone the server moves back gets its account. */
    suspend fun recordHintIfNeeded() {
        if (store.deviceHintRecorded) return
        val value = hint() ?: return
        val result = client.deviceHint(value)
        if (result !is AccountResult.Ok) return
        store.deviceHintRecorded = true
        if (result.value != null) refresh()
    }

    suspend fun refreshProviders() {
        val result = client.providers()
        if (result is AccountResult.Ok) {
            store.googleClientId = result.value.googleClientId
            _googleClientId.value = result.value.googleClientId
        }
    }

    /** The principal last read for [deviceId], while the identity has not changed since. */
    fun currentAuthenticatedPrincipal(deviceId: String): AuthenticatedPrincipalSnapshot? =
        _authenticatedPrincipal.value?.takeIf {
            it.principal.deviceId == deviceId && it.identityEpoch == identityEpoch.value &&
                it.principal.accountId == (state.value as? AccountState.Bound)?.accountId
        }

    suspend fun refreshAuthenticatedPrincipal(deviceId: String) {
        val epoch = identityEpoch.value
        val result = client.principal()
        if (result is AccountResult.Ok && result.value.deviceId == deviceId && epoch == identityEpoch.value) {
            _authenticatedPrincipal.value = AuthenticatedPrincipalSnapshot(result.value, epoch)
        }
    }

    // Sign-in.

    suspend fun requestCode(email: String, lang: String): AccountResult<CodeSent> = client.requestCode(email, lang)

    suspend fun requestRecoveryCode(identifier: String, lang: String): AccountResult<CodeSent> =
        client.requestCode(identifier, lang, "password")

    suspend fun verify(email: String, code: String): AccountResult<AccountState.Bound> =
        login(LoginTarget.email(email), "code") { client.verify(email, code, it) }

    suspend fun signIn(identifier: String, password: String): AccountResult<AccountState.Bound> =
        login(LoginTarget.identifier(identifier), "password") { client.signInWithPassword(identifier, password, it) }

    suspend fun recover(identifier: String, code: String, password: String): AccountResult<AccountState.Bound> =
        login(LoginTarget.identifier(identifier), "recovery") { client.recoverPassword(identifier, code, password, it) }

    suspend fun register(username: String, password: String): AccountResult<AccountState.Bound> =
        login(LoginTarget.username(username), "register") { client.registerUsername(username, password, it) }

    suspend fun googleSignIn(idToken: String, code: String?, choice: String?): AccountResult<AccountState.Bound> =
        login(LoginTarget.SERVER_RESOLVED, "google") { client.googleSignIn(idToken, code, it, choice) }

    suspend fun requestGoogleCode(idToken: String, lang: String): AccountResult<CodeSent> =
        when (val source = client.principal()) {
            is AccountResult.Ok -> client.googleChallenge(idToken, lang, source.value)
            is AccountResult.Refused -> source
            AccountResult.NotEnrolled -> AccountResult.NotEnrolled
            AccountResult.Unreachable -> AccountResult.Unreachable
        }

    /**
     * Runs one sign-in against the principal the phone holds now. A reply that moved the phone to
     * another account carries a receipt: the pending login keeps it until the move is handed on.
     */
    private suspend fun login(
        target: LoginTarget,
        method: String,
        call: suspend (AccountServerPrincipal) -> AccountResult<AccountLoginReply>,
    ): AccountResult<AccountState.Bound> {
        val source = when (val captured = client.principal()) {
            is AccountResult.Ok -> captured.value
            is AccountResult.Refused -> return captured
            AccountResult.NotEnrolled -> return AccountResult.NotEnrolled
            AccountResult.Unreachable -> return AccountResult.Unreachable
        }
        val pending = continuity.begin(source, identityEpoch.value, target, method)
        val reply = when (val answer = call(source)) {
            is AccountResult.Ok -> answer.value
            is AccountResult.Refused -> { continuity.settle(pending); return answer }
            AccountResult.NotEnrolled -> { continuity.settle(pending); return AccountResult.NotEnrolled }
            AccountResult.Unreachable -> { continuity.settle(pending); return AccountResult.Unreachable }
        }
        val receipt = reply.continuity
        val held = if (receipt != null) continuity.retain(pending, receipt) else pending
        store.write(reply.account)
        if (receipt != null) {
            val destination = AccountServerPrincipal(receipt.deviceId, receipt.toAccountId, receipt.toBindingVersion)
            continuity.prepare(held, destination, identityEpoch.value)?.let { merge ->
                onMerge(merge)
                continuity.retire(merge)
            }
        }
        continuity.settle(held)
        return AccountResult.Ok(reply.account)
    }

    // The signed-in account.

    suspend fun signOut(reset: Boolean = false): AccountResult<Unit> =
        client.signOut(reset).written().also { if (it is AccountResult.Ok) store.forgetLastLoginAfterLogout() }

    suspend fun setName(name: String): AccountResult<Unit> =
        client.setName(name, (state.value as? AccountState.Bound)?.accountId).written()

    suspend fun setPassword(password: String, currentPassword: String?): AccountResult<Unit> =
        client.setPassword(password, currentPassword).written()

    suspend fun removePassword(): AccountResult<Unit> = client.removePassword().written()

    suspend fun setUsername(username: String, password: String?): AccountResult<Unit> =
        client.setUsername(username, password).written()

    suspend fun removeUsername(): AccountResult<Unit> = client.removeUsername().written()

    suspend fun requestConfirmCode(lang: String): AccountResult<CodeSent> = client.requestConfirmCode(lang)

    suspend fun resetAccount(code: String): AccountResult<Unit> = client.resetAccount(code).written()

    suspend fun closeAccount(code: String): AccountResult<Unit> = client.closeAccount(code).written()

    suspend fun removeDevice(deviceId: String): AccountResult<AccountState.Bound> =
        client.removeDevice(deviceId).also { if (it is AccountResult.Ok) store.write(it.value) }

    suspend fun linkGoogle(idToken: String): AccountResult<Unit> = client.linkGoogle(idToken).written()

    suspend fun unlinkGoogle(): AccountResult<Unit> = client.unlinkGoogle().written()

    suspend fun requestAddEmailCode(email: String, lang: String): AccountResult<CodeSent> =
        client.requestAddEmailCode(email, lang)

    suspend fun addEmail(email: String, code: String): AccountResult<Unit> = client.addEmail(email, code).written()

    suspend fun removeEmail(email: String): AccountResult<Unit> = client.removeEmail(email).written()

    /** Writes an accepted account to the store; the caller only learns whether it was accepted. */
    private fun AccountResult<AccountState.Bound>.written(): AccountResult<Unit> = when (this) {
        is AccountResult.Ok -> { store.write(value); AccountResult.Ok(Unit) }
        is AccountResult.Refused -> this
        AccountResult.NotEnrolled -> AccountResult.NotEnrolled
        AccountResult.Unreachable -> AccountResult.Unreachable
    }
}

private const val SIGNED_OUT: String = "signed_out"

/**
 * Waits for a non-blank credential, refreshes once and records the hint.
 * While the state is still [AccountState.Unknown], waits for the network to
 * drop and come back, then refreshes again if the state has not resolved.
 */
suspend fun AccountSession.refreshOnceEnrolled(
    credential: Flow<String?>,
    network: Flow<Boolean>,
) {
    // Null and blank values are skipped; this suspends until a non-blank one arrives.
    credential.first { !it.isNullOrBlank() }

    refresh()
    recordHintIfNeeded()

    while (state.value == AccountState.Unknown) {
        // A drop must come first; otherwise an online network would return at once and refresh
        // repeatedly.
        network.first { !it }
        network.first { it }

        if (state.value != AccountState.Unknown) {
            return
        }
        // Network is back but state hasn't resolved: fetch.
        refresh()
    }
}
