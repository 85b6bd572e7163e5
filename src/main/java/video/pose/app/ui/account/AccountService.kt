/*
 * Forwards each sign-in call to whatever session is stored in the shared volatile field, and
 * answers Unreachable when that field is null. Each call reads the field once, so a session set or
 * cleared between calls takes effect on the next call.
 */
package video.pose.app.ui.account

import video.pose.app.account.AccountResult
import video.pose.app.account.AccountSession
import video.pose.app.account.AccountState
import video.pose.app.account.CodeSent

/**
 * The sign-in sheet's default calls, made through the app's [AccountSession]; unreachable until
 * the session exists.
 */
object AccountService {
    /**
     * Volatile, so a session written on one thread is seen by calls made on another.
     */
    @Volatile var session: AccountSession? = null

    suspend fun passwordRecoveryCodeCall(identifier: String, lang: String): AccountResult<CodeSent> =
        session?.requestRecoveryCode(identifier, lang) ?: AccountResult.Unreachable

    suspend fun passwordRecoverCall(identifier: String, code: String, password: String): AccountResult<AccountState.Bound> =
        session?.recover(identifier, code, password) ?: AccountResult.Unreachable

    suspend fun googleSignIn(identityToken: String, code: String?, choice: String?): AccountResult<AccountState.Bound> =
        session?.googleSignIn(identityToken, code, choice) ?: AccountResult.Unreachable

    suspend fun emailCodeCall(googleTicket: String, lang: String): AccountResult<CodeSent> =
        session?.requestGoogleCode(googleTicket, lang) ?: AccountResult.Unreachable

    suspend fun registerCall(username: String, password: String): AccountResult<AccountState.Bound> =
        session?.register(username, password) ?: AccountResult.Unreachable

    /**
     * Null when there is no session or the store has no remembered login.
     */
    fun lastLogin(): Pair<String, String?>? = session?.store?.lastLogin
}
