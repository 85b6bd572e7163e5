/*
 * Drives AccountSheetModel through its sign-in steps with fake ports, one after another. The model
 * runs on Dispatchers.Unconfined, so its coroutines run on the calling thread up to their first
 * suspension, and step can be read right after each call. By default verify records each (email,
 * code) pair and returns a fixed Bound account, requestCode answers with one fixed CodeSent, and
 * no last login is remembered. Tests that need a pending answer pass a CompletableDeferred, whose
 * completion then resumes the model at once.
 */
package video.pose.app.ui.account

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import video.pose.app.account.AccountResult
import video.pose.app.account.AccountState
import video.pose.app.account.CodeSent

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AccountSheetModelTest {
    private val bound = AccountState.Bound("a@b.c", "acc", false, listOf("d1"), emptySet())
    /**
     * Its 30 and true show up as secondsLeft and labMode in the Code step asserted below.
     */
    private val sent = AccountResult.Ok(CodeSent(600, 30, true))
    private val verified = mutableListOf<Pair<String, String>>()

    private fun model(
        verify: suspend (String, String) -> AccountResult<AccountState.Bound> = { e, c -> verified += e to c; AccountResult.Ok(bound) },
        requestCode: suspend (String, String) -> AccountResult<CodeSent> = { _, _ -> sent },
        lastLogin: () -> Pair<String, String?>? = { null },
    ) = AccountSheetModel(
        CoroutineScope(Dispatchers.Unconfined),
        AccountSheetModel.Ports(
            requestCode = requestCode,
            verify = verify,
            signIn = { _, _ -> AccountResult.Unreachable },
            lastLogin = lastLogin,
        ),
    )

    @Test fun emailAndPastedCodeSignInWhileAUsernameGoesToThePasswordCard() {
        val m = model()
        // The input is trimmed to "ann", and a name like this goes to the password card with the
        // password field focused, not to a code.
        m.emailChanged("  ann ")
        m.sendCode()
        assertEquals(AccountSheetModel.Step.Password("ann", focusPassword = true), m.step.value)

        // Switches back to the code route before an email is entered.
        m.useCode()
        m.emailChanged("a@b.c")
        m.sendCode()
        assertEquals(AccountSheetModel.Step.Code("a@b.c", secondsLeft = 30, labMode = true), m.step.value)
        // Non-digits are dropped and only the first six digits are kept, so "123-456 7" is
        // verified as "123456", and a full code starts verifying with no separate submit.
        m.codeChanged("123-456 7")
        assertEquals(listOf("a@b.c" to "123456"), verified)
        assertEquals(AccountSheetModel.Step.Done(bound), m.step.value)
    }

    @Test fun refusedCodesClearTheCodeOrSendTheUserBackForANewOne() {
        var code = "invalid_code"
        // code is captured by the lambda, so changing it later changes what the next verify
        // refuses with.
        val m = model(verify = { _, _ -> AccountResult.Refused(400, code, attemptsLeft = 2) })
        m.emailChanged("a@b.c")
        m.sendCode()
        m.codeChanged("111111")
        val wrong = m.step.value as AccountSheetModel.Step.Code
        // An invalid code clears the typed code, and the error carries the 2 attempts left.
        assertEquals("", wrong.code)
        assertTrue(wrong.error!!.contains("2"))

        code = "code_expired"
        m.codeChanged("222222")
        // An expired code sends the user back to the email card, keeping the address and showing
        // an error.
        val back = m.step.value as AccountSheetModel.Step.Email
        assertEquals("a@b.c", back.email)
        assertTrue(back.error != null)
    }

    @Test fun aTapWhileARequestRunsIsIgnoredAndAFailureRestoresTheCard() {
        val answer = CompletableDeferred<AccountResult<CodeSent>>()
        var asked = 0
        val m = model(requestCode = { _, _ -> asked++; answer.await() })
        m.emailChanged("a@b.c")
        m.sendCode()
        // The second tap lands while the first request is Busy and is ignored, so requestCode runs
        // once.
        m.sendCode()
        assertEquals(1, asked)
        assertTrue(m.step.value is AccountSheetModel.Step.Busy)
        // A thrown failure puts back the email card for the same address, equal to a fresh Email
        // step for it.
        answer.completeExceptionally(IllegalStateException("socket"))
        assertEquals(AccountSheetModel.Step.Email("a@b.c"), m.step.value)
    }

    @Test fun theCodeCardsCountdownTickingWhileTheCodeIsCheckedKeepsItBusy() {
        val answer = CompletableDeferred<AccountResult<AccountState.Bound>>()
        val m = model(verify = { _, _ -> answer.await() })
        m.emailChanged("a@b.c")
        m.sendCode()
        m.codeChanged("123456")
        // A countdown tick while the code is being checked must not replace the Busy step.
        m.tick()
        assertTrue(m.step.value is AccountSheetModel.Step.Busy)
        answer.complete(AccountResult.Ok(bound))
        assertEquals(AccountSheetModel.Step.Done(bound), m.step.value)
    }

    @Test fun aRememberedPasswordLoginReopensThePasswordCard() {
        // A remembered "password" login reopens the password card for its identifier, unfocused; a
        // remembered "code" login starts at an empty email card instead.
        assertEquals(AccountSheetModel.Step.Password("ann"), model(lastLogin = { "password" to "ann" }).step.value)
        assertEquals(AccountSheetModel.Step.Email(""), model(lastLogin = { "code" to "ann" }).step.value)
    }
}
