/*
 * Obtains a Google ID token through CredentialManager's Sign in with Google option and turns every
 * result into a GoogleIdTokens.Outcome. A request is built from the server client id, the returned
 * credential is checked for the Google ID token type, and its data is parsed into the token and
 * account id. Credential exceptions become Cancelled, NoAccount, Unsupported or Failed, while
 * coroutine cancellation propagates.
 */
package video.pose.app.account

import android.app.Activity

import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import androidx.credentials.exceptions.NoCredentialException

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

import java.util.concurrent.CancellationException

/**
 * [GoogleIdTokens] backed by AndroidX CredentialManager ([GetSignInWithGoogleOption]).
 *
 * Failure mapping:
 *  - User-cancelled → Cancelled;
 *  - No credential available → NoAccount;
 *  - Provider misconfiguration or unsupported → Unsupported;
 *  - Anything else → Failed.
 */
internal object CredentialManagerTokens : GoogleIdTokens {
    override suspend fun token(activity: Activity, serverClientId: String): GoogleIdTokens.Outcome = try {
        val option = GetSignInWithGoogleOption.Builder(serverClientId).build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        val response = CredentialManager.create(activity).getCredential(activity, request)
        val cred = response.credential
        if (cred is CustomCredential &&
            cred.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            val g = GoogleIdTokenCredential.createFrom(cred.data)
            // The credential's id fills the Outcome's email field.
            GoogleIdTokens.Outcome.Token(g.idToken, g.id)
        } else {
            // A credential of any other type is not a usable token, so it is reported as Failed.
            GoogleIdTokens.Outcome.Failed
        }
    } catch (e: CancellationException) {
        throw e // structured concurrency: never swallow cancellation
    } catch (e: GetCredentialCancellationException) {
        GoogleIdTokens.Outcome.Cancelled
    } catch (e: NoCredentialException) {
        GoogleIdTokens.Outcome.NoAccount
    } catch (e: GetCredentialProviderConfigurationException) {
        GoogleIdTokens.Outcome.Unsupported
    } catch (e: GetCredentialUnsupportedException) {
        GoogleIdTokens.Outcome.Unsupported
    } catch (e: GetCredentialException) {
        GoogleIdTokens.Outcome.Failed
    } catch (e: Exception) {
        GoogleIdTokens.Outcome.Failed
    }
}
