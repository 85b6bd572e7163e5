/*
 * Calls the account page's top-level helpers directly, without composing any UI.
 * requestLogoutCheck, resetPhone, savePassword and saveName are fed MutableState holders and
 * AccountSettings built from lambdas. Each test then reads back the holders the helper wrote, to
 * see which alert, confirmation or error resulted.
 */
package video.pose.app.ui.settings

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import video.pose.app.account.AccountResult
import video.pose.app.account.PhoneReset

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AccountPageRulesTest {
    /**
     * These three flags are shared by the tests and written by requestLogoutCheck and resetPhone.
     */
    private val recordingAlert = mutableStateOf(false)
    private val retryAlert = mutableStateOf(false)
    private val confirming = mutableStateOf(false)

    @Test fun logOutAsksOnlyWhenNoCameraRecordsOrIsUnknown() = runBlocking {
        // Returns the flags as recording, retry, confirming, so each case is checked with a single
        // comparison.
        suspend fun check(facts: PhoneReset.Facts): Triple<Boolean, Boolean, Boolean> {
            // All three flags are reset before every call, so a flag left up by the previous case
            // cannot make the next one pass.
            recordingAlert.value = false; retryAlert.value = false; confirming.value = false
            requestLogoutCheck(AccountSettings(onCheckLogout = { facts }), recordingAlert, retryAlert, confirming)
            return Triple(recordingAlert.value, retryAlert.value, confirming.value)
        }
        // Recording wins over unknown: with both lists filled, only the recording alert is raised.
        assertEquals(Triple(true, false, false), check(PhoneReset.Facts(recording = listOf("a"), unknown = listOf("b"))))
        // With only unknown cameras, the retry alert opens instead of the confirmation.
        assertEquals(Triple(false, true, false), check(PhoneReset.Facts(unknown = listOf("b"))))
        // Empty facts mean nothing blocks, so only the confirmation opens.
        assertEquals(Triple(false, false, true), check(PhoneReset.Facts()))
    }

    @Test fun resetOutcomeSetsItsAlertOrProblemAndAlwaysEndsTheWait() = runBlocking {
        val problem = mutableStateOf<String?>(null)
        val resetting = mutableStateOf(true)
        // Records which callback resetPhone chose: true for onResetPhone, false for onLogoutPhone.
        var destructive: Boolean? = null
        val account = AccountSettings(
            onResetPhone = { destructive = true; PhoneReset.Outcome.Recording },
            onLogoutPhone = { destructive = false; PhoneReset.Outcome.Failed(AccountResult.Unreachable) },
        )
        // A first argument of true routes to onResetPhone. Its Recording outcome raises the
        // recording alert, sets no problem text and clears resetting.
        resetPhone(true, account, recordingAlert, retryAlert, problem, resetting)
        assertEquals(true, destructive)
        assertTrue(recordingAlert.value)
        assertNull(problem.value)
        assertFalse(resetting.value)

        // resetting is put back to true, so the second call is seen to end the wait again.
        resetting.value = true
        // false routes to onLogoutPhone. The recording alert was left true by the first call, so
        // the assertion below shows that resetPhone lowers it for a Failed outcome while filling
        // in a problem message.
        resetPhone(false, account, recordingAlert, retryAlert, problem, resetting)
        assertEquals(false, destructive)
        assertFalse(recordingAlert.value)
        assertTrue(problem.value!!.isNotEmpty())
        assertFalse(resetting.value)
    }

    @Test fun passwordAndNameSavesSendWhatTheServerNeeds() = runBlocking {
        val sent = mutableListOf<Pair<String, String?>>()
        val save: suspend (String, String?) -> AccountResult<Unit> = { p, c -> sent += p to c; AccountResult.Ok(Unit) }
        // With needsCurrent false, the typed current password is replaced by null in what is sent.
        // With true, the typed value travels alongside the new one.
        savePassword(save, mutableStateOf("new-secret"), mutableStateOf("typed"), needsCurrent = false)
        savePassword(save, mutableStateOf("new-secret"), mutableStateOf("old"), needsCurrent = true)
        assertEquals(listOf("new-secret" to null, "new-secret" to "old"), sent)

        val busy = mutableStateOf(true)
        val error = mutableStateOf<String?>(null)
        var dismissed = false
        // A Refused answer with 400 and invalid_name is turned into the message Check the name,
        // and busy is cleared.
        saveName({ AccountResult.Refused(400, "invalid_name") }, "x", { dismissed = true }, busy, error)
        assertEquals("Check the name", error.value)
        assertFalse(busy.value)
        // An Ok result calls the dismiss callback.
        saveName({ AccountResult.Ok(Unit) }, "Ann", { dismissed = true }, busy, error)
        assertTrue(dismissed)
    }
}
