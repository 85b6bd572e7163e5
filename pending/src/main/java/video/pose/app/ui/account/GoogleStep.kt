/*
 * Signs in with Google for the account sheet and returns the next step. A Google ID token is
 * fetched through ports, and each outcome other than a token ends the flow at once. A token is
 * sent to the server, and the reply's code chooses between finishing, an emailed-code challenge, a
 * conflict, or an account choice. Failures return to the origin step when it is a Password step,
 * otherwise to a cleared copy of the Email step.
 */
package video.pose.app.ui.account

import video.pose.app.account.AccountResult
import video.pose.app.account.GoogleIdTokens
import video.pose.app.ui.t

internal suspend fun AccountSheetModel.googleStep(
    step: AccountSheetModel.Step.Email,
    origin: AccountSheetModel.Step,
): AccountSheetModel.Step {
    // Clears busy, notice and error so a spinner or old message from the Email step never carries
    // into the returned step.
    val card = step.copy(busy = false, notice = null, error = null)
    // Returns to the step the user came from, showing the given line as its error.
    val back: (String?) -> AccountSheetModel.Step = { line ->
        if (origin is AccountSheetModel.Step.Password) {
            origin.copy(error = line)
        } else {
            card.copy(error = line)
        }
    }

    val outcome = when (val fetched = ports.googleToken()) {
        // Declined silently — no error line.
        GoogleIdTokens.Outcome.Cancelled -> return back(null)
        GoogleIdTokens.Outcome.NoAccount -> return back(
            t(
                "No Google account on this phone.",
                "此手机上没有 Google 帐号。",
            ),
        )
        GoogleIdTokens.Outcome.Unsupported -> {
            // Recorded in the model's state; from an Email origin the line shows as a notice, not
            // an error, unlike the other failures.
            _googleUnsupported.value = true
            val line = t(
                "Google sign-in is not available on this phone.",
                "此手机不支持 Google 登录。",
            )
            return if (origin is AccountSheetModel.Step.Password) {
                origin.copy(error = line)
            } else {
                card.copy(notice = line)
            }
        }
        GoogleIdTokens.Outcome.Failed -> return back(googleFailed())
        is GoogleIdTokens.Outcome.Token -> fetched
    }
    // The same wrapped token goes on to googleChallenge or GoogleChoice, so neither fetches a new
    // one.
    val token = AccountSheetModel.HeldToken(outcome.idToken)
    return when (
        val result = ports.googleSignIn(token.value, null, null)
    ) {
        is AccountResult.Ok -> done(result.value, "google")
        else -> when (code(result)) {
            // The server wants the address confirmed with an emailed code first.
            "google_email_code_required" -> {
                // The server's address wins; without a Refused result or its email, the token's
                // address is used.
                val refused = result as? AccountResult.Refused
                googleChallenge(card, token, refused?.email ?: outcome.email)
            }
            "google_conflict" -> conflict(
                card,
                outcome.email,
                result,
            )
            // The server names the Google account the user has to confirm.
            "google_account_choice" -> {
                val refused = result as AccountResult.Refused
                when (val name = refused.googleAccount) {
                    // Without an account name there is nothing to ask about, so the generic Google
                    // failure line is shown.
                    null -> back(googleFailed())
                    else -> AccountSheetModel.Step.GoogleChoice(name, refused.email ?: outcome.email, token)
                }
            }
            else -> back(accountErrorCopy(result, googleStep = true))
        }
    }
}
