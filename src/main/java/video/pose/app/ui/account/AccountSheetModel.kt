/*
 * Drives the account sheet as a state machine: one MutableStateFlow holds the current Step, and
 * every UI handler reads the visible step, checks that it is the right card, and either swaps in a
 * new step at once or hands a suspend call on Ports to busy. busy shows a Busy wrapper around the
 * step the tap came from and launches the call in the given scope. When the call finishes, its
 * result replaces Busy: the next card, the same card with an error, or Done. Ports holds every
 * network and storage call, and all but three have defaults on AccountService, so tests can swap
 * any of them.
 */
package video.pose.app.ui.account

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import video.pose.app.account.AccountResult
import video.pose.app.account.AccountState
import video.pose.app.account.CodeSent
import video.pose.app.account.GoogleIdTokens
import video.pose.app.ui.AppLanguage
import video.pose.app.ui.t

/**
 * State machine behind the account sheet: which step the user is on, what a tap does to it, and
 * which call through [Ports] that tap makes.
 */
class AccountSheetModel(
    private val scope: CoroutineScope,
    private val ports: Ports,
) {
    /**
     * Every call the sheet makes, gathered in one place so a test can substitute them.
     */
    class Ports(
        val requestCode: suspend (email: String, lang: String) -> AccountResult<CodeSent>,
        val verify: suspend (email: String, code: String) -> AccountResult<AccountState.Bound>,
        val signIn: suspend (identifier: String, password: String) -> AccountResult<AccountState.Bound>,
        val requestRecoveryCode: suspend (identifier: String, lang: String) -> AccountResult<CodeSent> =
            AccountService::passwordRecoveryCodeCall,
        val recover: suspend (identifier: String, code: String, password: String) -> AccountResult<AccountState.Bound> =
            AccountService::passwordRecoverCall,
        val googleToken: suspend () -> GoogleIdTokens.Outcome = { GoogleIdTokens.Outcome.Unsupported },
        val googleSignIn: suspend (identityToken: String, code: String?, choice: String?) -> AccountResult<AccountState.Bound> =
            AccountService::googleSignIn,
        val requestGoogleCode: suspend (ticket: String, lang: String) -> AccountResult<CodeSent> =
            { ticket, lang -> AccountService.emailCodeCall(googleTicket = ticket, lang = lang) },
        /** `(lastMethod, lastIdentifier)` of the last sign-in on this device, or null. */
        val lastLogin: () -> Pair<String, String?>? = AccountService::lastLogin,
        /** Called with the method and identifier after a successful sign-in. */
        val rememberLogin: (method: String, identifier: String?) -> Unit = { _, _ -> },
        val register: suspend (username: String, password: String) -> AccountResult<AccountState.Bound> =
            AccountService::registerCall,
    )

    /** A Google identity token. Its `toString` hides the value so it never ends up in a log. */
    class HeldToken(val value: String) {
        // Prints an ellipsis in place of the value, so a Step that holds this token can be logged
        // without exposing it.
        override fun toString() = "HeldToken(\u2026)"
        // Equality is by value, so two Step copies that carry the same token compare equal, as
        // data classes need; hashCode follows the same value.
        override fun equals(other: Any?) = other is HeldToken && other.value == value
        override fun hashCode() = value.hashCode()
    }

    /**
     * Each card is an immutable data class, and handlers change it with copy. Busy wraps the card
     * under a running request, and Done ends the flow: no handler accepts Done, so once it is
     * reached every later tap does nothing.
     */
    sealed interface Step {
        /**
         * focusEmail asks the UI to focus the address field. It is set when the user is sent back
         * to fix the address, for example after a Google conflict or after choosing the typed
         * address.
         */
        data class Email(val email: String = "", val error: String? = null, val googleError: String? = null, val focusEmail: Boolean = false) : Step
        /**
         * secondsLeft is the resend cooldown taken from the server's resendAfterSec, and tick
         * lowers it. labMode is copied from CodeSent on each send.
         */
        data class Code(val email: String, val code: String = "", val secondsLeft: Int = 0, val labMode: Boolean = false, val error: String? = null) : Step
        /**
         * focusPassword is set when a username typed on the e-mail card moves the user here, and
         * it is cleared on any identifier edit or failed sign-in.
         */
        data class Password(val identifier: String = "", val password: String = "", val error: String? = null, val focusPassword: Boolean = false) : Step
        /** `Register`: a new account from username and password. */
        data class Register(val username: String = "", val password: String = "", val error: String? = null) : Step
        /** `Recover`: the identifier a recovery code is sent to. */
        data class Recover(val identifier: String = "", val error: String? = null) : Step
        /** [sentTo]: masked target for identifiers that are not e-mail addresses — display-only,
         *  resend keeps using [identifier]. */
        data class RecoverCode(
            val identifier: String, val code: String = "", val password: String = "",
            val secondsLeft: Int = 0, val labMode: Boolean = false, val error: String? = null,
            val sentTo: String? = null,
        ) : Step
        /** Google sign-in that must be confirmed with a code sent to [email]. */
        data class GoogleCode(
            val email: String, val token: HeldToken, val code: String = "",
            val secondsLeft: Int = 0, val labMode: Boolean = false, val error: String? = null,
        ) : Step

        /** `GoogleChoice`: choose between the Google account and the typed address. */
        data class GoogleChoice(
            val googleAccount: String,
            val email: String,
            val token: HeldToken,
            val error: String? = null,
        ) : Step

        /**
         * from is the card to restore or show. google marks a request started from the Google
         * button, so the UI can tell it apart from other requests.
         */
        data class Busy(val from: Step, val google: Boolean = false) : Step
        /**
         * Carries the bound account, and nothing moves the model out of it.
         */
        data class Done(val bound: AccountState.Bound) : Step
    }

    /**
     * The job of the last launched request. busy ignores new taps while it is active, so only one
     * request runs at a time.
     */
    private var request: Job? = null
    /**
     * Seeded from the last login on this device. The initializer runs after the constructor
     * property ports is assigned, so firstStep can call it.
     */
    internal val _step = MutableStateFlow<Step>(firstStep())
    val step: StateFlow<Step> = _step

    /** Whether Google sign-in is unavailable. */
    private val _googleUnsupported = MutableStateFlow(false)
    /**
     * Set to true only in google(), and nothing resets it.
     */
    val googleUnsupported: StateFlow<Boolean> = _googleUnsupported

    /** The step the user is actually looking at — collapses [Step.Busy] to what it hides. */
    private val shown: Step get() = _step.value.let { (it as? Step.Busy)?.from ?: it }

    private fun firstStep(): Step {
        val (method, ident) = ports.lastLogin() ?: return Step.Email()
        return if (method == "password") Step.Password(ident.orEmpty())
        else Step.Email(ident.orEmpty().takeIf { it.contains('@') }.orEmpty())
    }

    /**
     * Handles the main text field, whatever card shows it. Each edit clears that card's error. A
     * card without such a field ignores the edit. Because it reads shown, an edit made during a
     * request is applied to the card under Busy.
     */
    fun emailChanged(value: String) {
        val s = shown
        _step.value = when (s) {
            is Step.Email -> s.copy(email = value, error = null, googleError = null)
            is Step.Password -> s.copy(identifier = value, error = null, focusPassword = false)
            is Step.Recover -> s.copy(identifier = value, error = null)
            is Step.Register -> s.copy(username = value, error = null)
            else -> return
        }
    }

    /**
     * The identifier field is the same field as the address, so it reuses the same handling.
     */
    fun identifierChanged(value: String) = emailChanged(value)
    /**
     * Edits the password on the three cards that have one and clears their error. Other cards are
     * left unchanged.
     */
    fun passwordChanged(value: String) {
        val s = shown
        _step.value = when (s) {
            is Step.Password -> s.copy(password = value, error = null)
            is Step.RecoverCode -> s.copy(password = value, error = null)
            is Step.Register -> s.copy(password = value, error = null)
            else -> return
        }
    }

    fun codeChanged(value: String) {
        // Keeps digits only and caps them at CODE_DIGITS. For example, "12-34 567" becomes
        // "123456".
        val digits = value.filter { it.isDigit() }.take(CODE_DIGITS)
        when (val s = shown) {
            is Step.Code -> {
                _step.value = s.copy(code = digits, error = null)
                // A full code submits by itself, with no extra tap needed. The recovery card does
                // not do this, because it still needs a new password.
                if (digits.length == CODE_DIGITS) verify()
            }
            is Step.RecoverCode -> _step.value = s.copy(code = digits, error = null)
            is Step.GoogleCode -> {
                _step.value = s.copy(code = digits, error = null)
                // Same auto-submit for the Google confirmation code.
                if (digits.length == CODE_DIGITS) verifyGoogle()
            }
            else -> Unit
        }
    }

    /** Google sign-in, offered from the e-mail and password cards only. */
    fun google() {
        // Any other card makes the tap do nothing.
        val origin = shown.takeIf { it is Step.Email || it is Step.Password } ?: return
        val card = origin as? Step.Email
            ?: Step.Email((origin as Step.Password).identifier.takeIf { it.contains('@') }.orEmpty())
        // google = true marks this Busy as Google's own, while the token is being fetched and the
        // challenge is running.
        busy(origin, google = true) {
            when (val outcome = ports.googleToken()) {
                is GoogleIdTokens.Outcome.Token ->
                    googleChallenge(card, HeldToken(outcome.idToken), card.email.trim())
                // A cancelled picker puts the user back on the exact card they started from,
                // without an error.
                GoogleIdTokens.Outcome.Cancelled -> origin
                GoogleIdTokens.Outcome.NoAccount -> card.copy(googleError = t("No Google account on this phone.", "此手机上没有 Google 帐号。"))
                // The phone has no workable provider: the button goes for the rest of the model's life.
                GoogleIdTokens.Outcome.Unsupported -> {
                    // Once set, this flag stays true for the rest of the model's life.
                    _googleUnsupported.value = true
                    card.copy(googleError = t("Google sign-in is not available on this phone.", "此手机不支持 Google 登录。"))
                }
                GoogleIdTokens.Outcome.Failed -> card.copy(googleError = googleFailed())
            }
        }
    }

    /**
     * Asks the server to send an e-mail code for the Google identity; if none is needed, signs in
     * directly.
     */
    private suspend fun googleChallenge(from: Step.Email, token: HeldToken, email: String): Step =
        when (val prep = ports.requestGoogleCode(token.value, lang())) {
            is AccountResult.Ok -> Step.GoogleCode(
                email, token, labMode = prep.value.labMode,
                secondsLeft = prep.value.resendAfterSec,
            )
            else -> when {
                // The server refused the code request because no code is needed for this identity,
                // so the token is used to sign in at once, with no code and no choice. An error
                // from that sign-in lands on the same e-mail card.
                code(prep) == "google_email_code_not_needed" -> {
                    when (val race = ports.googleSignIn(token.value, null, null)) {
                        is AccountResult.Ok -> done(race.value, "google")
                        else -> from.copy(googleError = accountErrorCopy(race, googleStep = true))
                    }
                }
                else -> from.copy(googleError = accountErrorCopy(prep, googleStep = true))
            }
        }

    /**
     * Back to the e-mail card with the refused address (or the card's own one if none is given)
     * and the refusal shown, with the e-mail field focused.
     */
    private fun conflict(card: Step.Email, email: String, result: AccountResult<*>): Step.Email =
        card.copy(
            email = ((result as? AccountResult.Refused)?.email ?: email).ifBlank { card.email },
            googleError = accountErrorCopy(result, googleStep = true),
            focusEmail = true,
        )

    /**
     * Signs in with the Google identity, sending "google" as the choice. Any other choice flows
     * through chooseEmailAccount and makes no call.
     */
    fun chooseGoogleAccount() {
        val s = shown as? Step.GoogleChoice ?: return
        // The three codes listed below drop the choice and its token and go to a fresh e-mail
        // card. Any other refusal stays on the choice card with the error.
        busy(s) {
            when (val bound = ports.googleSignIn(s.token.value, null, "google")) {
                is AccountResult.Ok -> done(bound.value, "google")
                else -> when (code(bound)) {
                    "google_token_invalid", "code_expired", "too_many_attempts" ->
                        Step.Email(googleError = accountErrorCopy(bound, googleStep = true))
                    else -> s.copy(error = accountErrorCopy(bound, googleStep = true))
                }
            }
        }
    }

    /**
     * Makes no request, and the held token is dropped with the choice card.
     */
    fun chooseEmailAccount() {
        // Back to the entry card with the typed address focused.
        val s = shown as? Step.GoogleChoice ?: return
        _step.value = Step.Email(email = s.email, focusEmail = true)
    }

    /**
     * The same length guard as verify, so a tap with a partial code does nothing.
     */
    fun verifyGoogle() {
        val s = shown as? Step.GoogleCode ?: return
        if (s.code.length != CODE_DIGITS) return
        busy(s) {
            // The code is sent with a null choice. A "google_account_choice" refusal then leads to
            // the choice card, whose tap repeats the call with the choice "google".
            when (val bound = ports.googleSignIn(s.token.value, s.code, null)) {
                is AccountResult.Ok -> done(bound.value, "google")
                else -> when (code(bound)) {
                    "google_conflict" -> conflict(Step.Email(), s.email, bound)
                    "invalid_code" -> s.copy(code = "", error = accountErrorCopy(bound))
                    "google_account_choice" -> {
                        // code() gives a non-null code only for Refused, so this cast holds in
                        // this branch.
                        val refused = bound as AccountResult.Refused
                        val googleAccount = refused.googleAccount
                        // With no Google account to offer, the choice card cannot be built, so the
                        // user goes back to the e-mail card with the generic Google failure text.
                        if (googleAccount != null) {
                            Step.GoogleChoice(googleAccount, refused.email ?: s.email, s.token)
                        } else {
                            Step.Email(googleError = googleFailed())
                        }
                    }
                    "code_expired", "too_many_attempts", "google_token_invalid" ->
                        Step.Email(
                            googleError = accountErrorCopy(
                                bound,
                                googleStep = code(bound) != "too_many_attempts",
                            ),
                        )
                    else -> s.copy(error = accountErrorCopy(bound, googleStep = true))
                }
            }
        }
    }

    /**
     * The cooldown must be at zero. Until it is, the tap is ignored.
     */
    fun resendGoogleCode() {
        val s = shown as? Step.GoogleCode ?: return
        if (s.secondsLeft > 0) return
        // On success the entered code and any error are cleared, and the cooldown restarts from
        // the server's value.
        busy(s) {
            when (val sent = ports.requestGoogleCode(s.token.value, lang())) {
                is AccountResult.Ok -> s.copy(
                    code = "", secondsLeft = sent.value.resendAfterSec, labMode = sent.value.labMode,
                    error = null,
                )
                else -> s.copy(error = accountErrorCopy(sent, googleStep = true))
            }
        }
    }

    fun sendCode() {
        val s = shown as? Step.Email ?: return
        if (s.email.isBlank()) return
        // Without an '@' the input is a username: go to the password card.
        if (!s.email.contains('@')) {
            _step.value = Step.Password(s.email.trim(), focusPassword = true)
            return
        }
        // The address is sent as typed. Only the username branch above trims it.
        busy(s) {
            when (val sent = ports.requestCode(s.email, lang())) {
                is AccountResult.Ok -> Step.Code(
                    s.email, secondsLeft = sent.value.resendAfterSec, labMode = sent.value.labMode,
                )
                else -> s.copy(error = accountErrorCopy(sent))
            }
        }
    }

    /**
     * A successful resend builds a new Code step, so the entered digits and any error are dropped.
     */
    fun resendCode() {
        val s = shown as? Step.Code ?: return
        if (s.secondsLeft > 0) return
        busy(s) {
            when (val sent = ports.requestCode(s.email, lang())) {
                is AccountResult.Ok -> Step.Code(
                    s.email, secondsLeft = sent.value.resendAfterSec, labMode = sent.value.labMode,
                )
                else -> s.copy(error = accountErrorCopy(sent))
            }
        }
    }

    /**
     * Works the same way from codeChanged and from an explicit tap, because of this guard.
     */
    fun verify() {
        val s = shown as? Step.Code ?: return
        if (s.code.length != CODE_DIGITS) return
        // A wrong code clears the digits so the user can type again. An expired code or too many
        // attempts sends the user back to the e-mail card with the address kept.
        busy(s) {
            when (val bound = ports.verify(s.email, s.code)) {
                is AccountResult.Ok -> done(bound.value, "code")
                else -> when (code(bound)) {
                    "invalid_code" -> s.copy(code = "", error = accountErrorCopy(bound))
                    "code_expired", "too_many_attempts" ->
                        Step.Email(s.email, error = accountErrorCopy(bound))
                    else -> s.copy(error = accountErrorCopy(bound))
                }
            }
        }
    }

    /**
     * Needs a non-blank identifier and a non-empty password. The identifier is trimmed before the
     * call, but the password is sent exactly as typed.
     */
    fun signIn() {
        val s = shown as? Step.Password ?: return
        if (s.identifier.isBlank() || s.password.isEmpty()) return
        busy(s) {
            when (val bound = ports.signIn(s.identifier.trim(), s.password)) {
                is AccountResult.Ok -> done(bound.value, "password", s.identifier)
                else -> s.copy(error = accountErrorCopy(bound, true), focusPassword = false)
            }
        }
    }

    /**
     * The identifier moves over as it is, untrimmed, and the recovery card trims it when it sends.
     */
    fun forgotPassword() {
        (shown as? Step.Password)?.let { _step.value = Step.Recover(it.identifier) }
    }

    /**
     * The trimmed identifier is stored in RecoverCode, so later resends and the recover call use
     * that trimmed value.
     */
    fun sendRecoveryCode() {
        val s = shown as? Step.Recover ?: return
        if (s.identifier.isBlank()) return
        busy(s) {
            when (val sent = ports.requestRecoveryCode(s.identifier.trim(), lang())) {
                is AccountResult.Ok -> Step.RecoverCode(
                    identifier = s.identifier.trim(), labMode = sent.value.labMode,
                    secondsLeft = sent.value.resendAfterSec, sentTo = maskedTarget(s.identifier, sent.value),
                )
                else -> s.copy(error = accountErrorCopy(sent))
            }
        }
    }

    // The masked target is only shown for identifiers that are not e-mail addresses.
    private fun maskedTarget(identifier: String, sent: CodeSent) =
        sent.sentTo.takeIf { !identifier.contains('@') }

    /**
     * The same cooldown rule as resendCode. If the new response has no masked target, the earlier
     * sentTo is kept.
     */
    fun resendRecoveryCode() {
        val s = shown as? Step.RecoverCode ?: return
        if (s.secondsLeft > 0) return
        busy(s) {
            when (val sent = ports.requestRecoveryCode(s.identifier, lang())) {
                is AccountResult.Ok -> s.copy(
                    code = "", labMode = sent.value.labMode, secondsLeft = sent.value.resendAfterSec,
                    error = null,
                    sentTo = maskedTarget(s.identifier, sent.value) ?: s.sentTo,
                )
                else -> s.copy(error = accountErrorCopy(sent))
            }
        }
    }

    /**
     * Needs a full code and a password of at least PASSWORD_MIN characters. Otherwise the tap does
     * nothing.
     */
    fun recover() {
        val s = shown as? Step.RecoverCode ?: return
        if (s.code.length != CODE_DIGITS || s.password.length < PASSWORD_MIN) return
        // A success is remembered as a "password" login under the recovery identifier. An expired
        // code or too many attempts goes back to the Recover card with the error.
        busy(s) {
            when (val bound = ports.recover(s.identifier, s.code, s.password)) {
                is AccountResult.Ok -> done(bound.value, "password", s.identifier)
                else -> when (code(bound)) {
                    "invalid_code" -> s.copy(code = "", error = accountErrorCopy(bound))
                    "code_expired", "too_many_attempts" ->
                        Step.Recover(s.identifier, accountErrorCopy(bound))
                    else -> s.copy(error = accountErrorCopy(bound))
                }
            }
        }
    }

    /** Opens registration; a typed username (no '@') is carried over. */
    fun register() {
        (shown as? Step.Password)?.let {
            _step.value = Step.Register(username = it.identifier.takeUnless { id -> id.contains('@') }.orEmpty().trim())
        }
    }

    /**
     * The same rules as recover: a non-blank username and at least PASSWORD_MIN characters. The
     * username is trimmed for the call and again by done.
     */
    fun createAccount() {
        val s = shown as? Step.Register ?: return
        if (s.username.isBlank() || s.password.length < PASSWORD_MIN) return
        busy(s) {
            when (val bound = ports.register(s.username.trim(), s.password)) {
                is AccountResult.Ok -> done(bound.value, "password", s.username)
                else -> s.copy(error = accountErrorCopy(bound))
            }
        }
    }

    /**
     * Returns to the password card with whatever the user typed on the recovery or registration
     * card.
     */
    fun backToPassword() {
        when (val s = shown) {
            is Step.Recover -> _step.value = Step.Password(s.identifier)
            is Step.Register -> _step.value = Step.Password(s.username)
            else -> Unit
        }
    }

    /**
     * The typed text is carried over as the identifier even when it is not an address.
     */
    fun usePassword() {
        (shown as? Step.Email)?.let {
            _step.value = Step.Password(it.email)
        }
    }

    /**
     * The identifier is kept only when it contains '@'. Otherwise the e-mail card opens empty.
     */
    fun useCode() {
        (shown as? Step.Password)?.let {
            _step.value = Step.Email(email = it.identifier.takeIf { id -> id.contains('@') } ?: "")
        }
    }

    /**
     * Leaves a code card for the card that asked for it, keeping the address or identifier so the
     * user can correct it.
     */
    fun changeEmail() {
        when (val s = shown) {
            is Step.Code -> _step.value = Step.Email(s.email)
            is Step.RecoverCode -> _step.value = Step.Recover(s.identifier)
            else -> Unit
        }
    }

    /**
     * Drops the held token and both Google cards in favour of a fresh, empty e-mail card.
     */
    fun cancelChallenge() {
        if (shown is Step.GoogleCode || shown is Step.GoogleChoice) _step.value = Step.Email()
    }

    /**
     * Lowers the cooldown by one per call and stops at zero, which unlocks resend. It reads
     * _step.value rather than shown, so the count does not move while a request is running.
     */
    fun tick() {
        when (val s = _step.value) {
            is Step.Code -> if (s.secondsLeft > 0) _step.value = s.copy(secondsLeft = s.secondsLeft - 1)
            is Step.RecoverCode -> if (s.secondsLeft > 0) _step.value = s.copy(secondsLeft = s.secondsLeft - 1)
            is Step.GoogleCode -> if (s.secondsLeft > 0) _step.value = s.copy(secondsLeft = s.secondsLeft - 1)
            else -> Unit
        }
    }

    /**
     * Records the method and the trimmed identifier, then returns Done. Code and Google sign-ins
     * pass no identifier, so null is recorded for them.
     */
    private fun done(
        bound: AccountState.Bound,
        method: String,
        identifier: String? = null,
    ): Step {
        // Best effort: failing to remember the login must not fail the sign-in.
        runCatching {
            // runCatching also swallows whatever rememberLogin throws, and Done is returned either
            // way.
            ports.rememberLogin(method, identifier?.trim())
        }
        return Step.Done(bound)
    }

    /**
     * Runs one request for the card from. While work runs, the step is Busy(from), and when it
     * ends the step becomes whatever work returns.
     */
    private fun busy(from: Step, google: Boolean = false, work: suspend () -> Step) {
        // A tap made while a request is still running is ignored.
        if (request?.isActive == true) return
        // Shown before launch, so the UI switches to Busy even if the scope is slow to start the
        // coroutine.
        _step.value = Step.Busy(from, google = google)
        request = scope.launch {
            _step.value = try {
                work()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the scope can finish cancelling. The assignment is
                // then skipped, and the step keeps the Busy value set above.
                throw e
            } catch (_: Throwable) {
                // Any other exception restores the card the tap came from, with its fields
                // unchanged.
                from
            }
        }
    }

    /** Language the service should answer in. */
    private fun lang() = AppLanguage.lang

    /**
     * Only a Refused result carries a code. Every other result gives null, so the when blocks
     * above fall to their else branch.
     */
    internal fun code(result: AccountResult<*>): String? =
        (result as? AccountResult.Refused)?.code

    /**
     * Both limits are enforced only in this model's guards.
     */
    private companion object {
        /**
         * Caps the digits kept by codeChanged, and verify, verifyGoogle and recover require
         * exactly this length.
         */
        const val CODE_DIGITS = 6
        /**
         * The minimum new-password length that recover and createAccount require before they send.
         */
        const val PASSWORD_MIN = 8
    }
}
