package video.pose.app.account

import android.app.Activity
import android.content.Context

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

/**
 * Fetches a Google ID token for a given OAuth server client id.
 *
 * The non-token outcomes are kept distinct so a cancel can stay silent while the other failures
 * can be reported differently.
 */
interface GoogleIdTokens {
    /**
     * Acquire an ID token, or one of the non-[Outcome.Token] outcomes describing why none was returned.
     */
    suspend fun token(activity: Activity, serverClientId: String): Outcome

    /**
     * Sealed, so a `when` over outcomes must cover all five cases. Adding one makes every caller
     * decide how to report it.
     */
    sealed interface Outcome {
        /** A Google ID token + the Google account's email. */
        class Token(val idToken: String, val email: String) : Outcome {
            override fun toString(): String = "Token(…)" // keep the token out of logs
        }
        data object Cancelled : Outcome        // user dismissed the picker
        data object NoAccount : Outcome        // no credential available
        data object Unsupported : Outcome      // provider misconfigured or unsupported
        data object Failed : Outcome           // anything else
    }

    companion object {
        /** Production implementation backed by AndroidX CredentialManager. */
        val credentialManager: GoogleIdTokens = CredentialManagerTokens

        /** Non-throwing probe: false if Play Services is absent or the check itself fails. */
        fun playServicesAvailable(context: Context): Boolean =
            runCatching {
                // Only SUCCESS counts. Any other status, such as an outdated or disabled Play
                // Services, reads as unavailable, as does an exception from the check.
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
                    ConnectionResult.SUCCESS
            }.getOrDefault(false)
    }
}
