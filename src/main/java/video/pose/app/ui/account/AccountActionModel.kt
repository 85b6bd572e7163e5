package video.pose.app.ui.account

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import video.pose.app.account.AccountResult
import video.pose.app.account.CodeSent
import video.pose.app.ui.AppLanguage

/**
 * The mechanics of the two destructive account actions: resetting the whole
 * catalogue and closing the account. Both follow the same shape:
 * explain → email a six-digit code → type it → resend.
 *
 * A plain state machine over injectable ports.
 *
 * [reset]/[close] receive the code the user actually typed. The server may say
 * this account has already been removed, which is a success state (the
 * objective of the operation is satisfied) rather than an error.
 */
class AccountActionModel(
    private val scope: CoroutineScope,
    val action: Action,
    private val ports: Ports,
) {
    enum class Action { RESET, CLOSE }

    sealed interface Step {
        /** Explain what leaves with the account, then ask. */
        data class Explain(val error: String? = null) : Step

        /** An email is on its way; type + resend. */
        data class Code(
            val code: String = "",
            val secondsLeft: Int = 0,
            val labMode: Boolean = false,
            val error: String? = null,
        ) : Step

        /** Terminal. */
        data class Done(val outcome: Outcome) : Step

        /** The single in-flight state every transition funnels through. */
        data class Busy(val from: Step) : Step
    }

    enum class Outcome { RESET, CLOSED, ALREADY_OUT }

    /** What reaches out of the panel into the account layer. */
    class Ports(
        val requestConfirmCode: suspend (language: String) -> AccountResult<CodeSent>,
        val reset: suspend (code: String) -> AccountResult<Unit>,
        val close: suspend (code: String) -> AccountResult<Unit>,
    )

    private val _step = MutableStateFlow<Step>(Step.Explain())
    val step: StateFlow<Step> = _step

    /**
     * While a request runs, this sees through Busy to the step it started from, so input and
     * guards act on that step.
     */
    private val shown: Step get() = (_step.value as? Step.Busy)?.from ?: _step.value
    private var request: Job? = null

    fun sendCode() {
        val from = shown as? Step.Explain ?: return
        busy(from) {
            when (val r = ports.requestConfirmCode(language())) {
                is AccountResult.Ok -> Step.Code(
                    secondsLeft = r.value.resendAfterSec,
                    labMode = r.value.labMode,
                )
                else -> {
                    // not_bound means the account is already removed, which counts as success.
                    if (code(r) == "not_bound") Step.Done(Outcome.ALREADY_OUT)
                    else from.copy(error = accountErrorCopy(r))
                }
            }
        }
    }

    /**
     * Collapses paste junk: six digits is what was sent, so anything else
     * cannot be it and is thrown away as it is typed.
     */
    fun codeChanged(value: String) {
        val from = shown as? Step.Code ?: return
        // For example, "12 34-56 7" becomes "123456".
        _step.value = from.copy(code = value.filter(Char::isDigit).take(CODE_DIGITS), error = null)
    }

    fun confirm() {
        val from = shown as? Step.Code ?: return
        // Confirm does nothing until exactly six digits are present.
        if (from.code.length != CODE_DIGITS) return
        busy(from) {
            val r = if (action == Action.RESET) ports.reset(from.code) else ports.close(from.code)
            // An expired code or too many attempts sends the user back to Explain for a fresh
            // code. A wrong code clears what was typed. Other refusals keep the code on screen.
            when (r) {
                is AccountResult.Ok -> Step.Done(
                    if (action == Action.RESET) Outcome.RESET else Outcome.CLOSED,
                )
                else -> when (code(r)) {
                    "not_bound" -> Step.Done(Outcome.ALREADY_OUT)
                    "code_expired",
                    "too_many_attempts",
                    -> Step.Explain(accountErrorCopy(r))
                    "invalid_code" -> from.copy(code = "", error = accountErrorCopy(r))
                    else -> from.copy(error = accountErrorCopy(r))
                }
            }
        }
    }

    fun resendCode() {
        val from = shown as? Step.Code ?: return
        // Resend stays blocked until the countdown reaches zero.
        if (from.secondsLeft > 0) return
        busy(from) {
            // A new code restarts the countdown and drops the old input and error.
            when (val r = ports.requestConfirmCode(language())) {
                is AccountResult.Ok -> from.copy(
                    code = "",
                    secondsLeft = r.value.resendAfterSec,
                    labMode = r.value.labMode,
                    error = null,
                )
                else -> {
                    if (code(r) == "not_bound") Step.Done(Outcome.ALREADY_OUT)
                    else from.copy(error = accountErrorCopy(r))
                }
            }
        }
    }

    fun tick() {
        val from = _step.value as? Step.Code ?: return
        // Each tick takes off one second and stops at zero.
        if (from.secondsLeft > 0) _step.value = from.copy(secondsLeft = from.secondsLeft - 1)
    }

    private fun busy(from: Step, work: suspend () -> Step) {
        // Only one request at a time: a second call while one is running is ignored, and the
        // screen stays on the current Busy.
        if (request?.isActive == true) return
        _step.value = Step.Busy(from)
        request = scope.launch {
            val next = try {
                work()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other failure counts as unreachable and is shown on the step the request
                // started from.
                when (from) {
                    is Step.Explain -> from.copy(error = accountErrorCopy(AccountResult.Unreachable))
                    is Step.Code -> from.copy(error = accountErrorCopy(AccountResult.Unreachable))
                    is Step.Done, is Step.Busy -> from
                }
            }
            // The result always replaces Busy, so every transition leaves the in-flight state.
            _step.value = next
        }
    }

    private fun language(): String = AppLanguage.lang

    /** Only a refusal carries a code worth reading. */
    private fun code(r: AccountResult<*>): String? = (r as? AccountResult.Refused)?.code

    private companion object {
        const val CODE_DIGITS = 6
    }
}
