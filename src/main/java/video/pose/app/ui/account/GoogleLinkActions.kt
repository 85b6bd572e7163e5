package video.pose.app.ui.account

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import video.pose.app.account.AccountResult
import video.pose.app.account.AccountSession
import video.pose.app.account.GoogleIdTokens
import video.pose.app.account.GoogleSignInAvailability
import video.pose.app.ui.t

/** Suspending link and unlink actions for Google; each returns an error line, or null. */
class GoogleLinkActions(
    val link: suspend () -> String?,
    val unlink: suspend () -> String?,
)

/**
 * Google link and unlink actions for the account sheet.
 *
 * Returns null when the server reported no Google client id, when this phone has no Google
 * services, or when Google sign-in was already found unsupported here.
 */
@Composable
fun rememberGoogleLinkActions(
    account: AccountSession,
    tokens: GoogleIdTokens = GoogleIdTokens.credentialManager,
): GoogleLinkActions? {
    val context = LocalContext.current
    // Refresh the provider configuration so the client id below is current.
    LaunchedEffect(account) { account.refreshProviders() }
    val clientId by account.googleClientId.collectAsStateWithLifecycle()
    val hasGoogleServices = remember { GoogleSignInAvailability.available(context) }
    // No actions are built until the client id arrives; it is collected state, so a later value
    // recomposes and this check runs again.
    if (clientId == null || !hasGoogleServices || GoogleSignInAvailability.unsupported) return null
    // The client id is not a key, so the actions stay the same object when it changes; link reads
    // the current id when it runs.
    return remember(account, context, tokens) {
        GoogleLinkActions(
            link = {
                when (val token = googleToken(context, account.googleClientId.value, tokens)) {
                    // A cancel returns null like a success, so the user sees no error line.
                    GoogleIdTokens.Outcome.Cancelled -> null
                    GoogleIdTokens.Outcome.NoAccount -> t(
                        "No Google account on this phone.",
                        "此手机上没有 Google 帐号。",
                    )
                    GoogleIdTokens.Outcome.Unsupported -> t(
                        "Google sign-in is not available on this phone.",
                        "此手机不支持 Google 登录。",
                    )
                    GoogleIdTokens.Outcome.Failed -> googleFailed()
                    is GoogleIdTokens.Outcome.Token -> {
                        val result = account.linkGoogle(token.idToken)
                        // Only link failures use retry copy; unlink uses the default wording.
                        if (result !is AccountResult.Ok) accountErrorCopy(result, googleStep = true) else null
                    }
                }
            },
            unlink = {
                when (val result = account.unlinkGoogle()) {
                    is AccountResult.Ok -> null
                    is AccountResult.Refused ->
                        // Nothing was linked, so there is nothing to report.
                        if (result.code == "google_not_linked") null
                        else accountErrorCopy(result)
                    else -> accountErrorCopy(result)
                }
            },
        )
    }
}

/**
 * A Google ID token for [clientId] from the activity behind [context]. A phone whose platform
 * reports no workable provider is remembered as unsupported for the rest of the process.
 */
internal suspend fun googleToken(context: Context, clientId: String?, tokens: GoogleIdTokens): GoogleIdTokens.Outcome {
    var owner: Context? = context
    while (owner is ContextWrapper && owner !is Activity) owner = owner.baseContext
    val activity = owner as? Activity ?: return GoogleIdTokens.Outcome.Failed
    if (clientId == null) return GoogleIdTokens.Outcome.Unsupported
    return tokens.token(activity, clientId).also {
        if (it == GoogleIdTokens.Outcome.Unsupported) GoogleSignInAvailability.markUnsupported()
    }
}
