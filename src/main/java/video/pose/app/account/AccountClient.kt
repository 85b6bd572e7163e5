/*
 * Declares each server call as a suspend function returning an AccountResult, which AccountSession
 * handles as Ok, Refused, NotEnrolled or Unreachable. Sign-ins return an AccountLoginReply and
 * take the principal that AccountSession reads from principal() just before, so the server sees
 * the device and account the phone starts from. Calls that edit the signed-in account return the
 * new AccountState.Bound, which AccountSession writes to its store.
 */
package video.pose.app.account

/** The account server's calls, as [AccountSession] makes them; [HttpAccountClient] is the real one. */
interface AccountClient {
    suspend fun account(): AccountResult<AccountState>

    suspend fun principal(): AccountResult<AccountServerPrincipal>

    suspend fun providers(): AccountResult<Providers>

    /**
     * AccountSession leaves purpose at its default for sign-in codes and passes "password" to ask
     * for a recovery code.
     */
    suspend fun requestCode(identifier: String, lang: String, purpose: String = "sign-in"): AccountResult<CodeSent>

    suspend fun verify(email: String, code: String, expectedPrincipal: AccountServerPrincipal): AccountResult<AccountLoginReply>

    suspend fun signInWithPassword(
        identifier: String,
        password: String,
        expectedPrincipal: AccountServerPrincipal,
    ): AccountResult<AccountLoginReply>

    suspend fun recoverPassword(
        identifier: String,
        code: String,
        password: String,
        expectedPrincipal: AccountServerPrincipal,
    ): AccountResult<AccountLoginReply>

    suspend fun registerUsername(
        username: String,
        password: String,
        expectedPrincipal: AccountServerPrincipal,
    ): AccountResult<AccountLoginReply>

    suspend fun googleSignIn(
        idToken: String,
        code: String?,
        expectedPrincipal: AccountServerPrincipal,
        choice: String? = null,
    ): AccountResult<AccountLoginReply>

    /**
     * AccountSession calls principal() first and returns its failure unchanged, so this only runs
     * with an Ok principal.
     */
    suspend fun googleChallenge(
        idToken: String,
        lang: String,
        expectedPrincipal: AccountServerPrincipal,
    ): AccountResult<CodeSent>

    /**
     * Any Ok marks the hint recorded in AccountSession; a non-null value also makes it refresh the
     * account.
     */
    suspend fun deviceHint(hint: String): AccountResult<String?>

    suspend fun setName(name: String, account: String? = null): AccountResult<AccountState.Bound>

    suspend fun setPassword(password: String, currentPassword: String? = null): AccountResult<AccountState.Bound>

    suspend fun removePassword(): AccountResult<AccountState.Bound>

    suspend fun setUsername(username: String, password: String? = null): AccountResult<AccountState.Bound>

    suspend fun removeUsername(): AccountResult<AccountState.Bound>

    /**
     * PhoneReset passes reset true for a destructive reset, then wipes the local data.
     */
    suspend fun signOut(reset: Boolean = false): AccountResult<AccountState.Bound>

    suspend fun requestConfirmCode(lang: String): AccountResult<CodeSent>

    suspend fun resetAccount(code: String): AccountResult<AccountState.Bound>

    suspend fun closeAccount(code: String): AccountResult<AccountState.Bound>

    suspend fun removeDevice(deviceId: String): AccountResult<AccountState.Bound>

    suspend fun linkGoogle(idToken: String): AccountResult<AccountState.Bound>

    suspend fun unlinkGoogle(): AccountResult<AccountState.Bound>

    suspend fun requestAddEmailCode(email: String, lang: String): AccountResult<CodeSent>

    suspend fun addEmail(email: String, code: String): AccountResult<AccountState.Bound>

    suspend fun removeEmail(email: String): AccountResult<AccountState.Bound>
}
