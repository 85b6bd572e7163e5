package video.pose.app.account

import kotlinx.serialization.json.Json

class HttpAccountClient {
    suspend fun signInWithPassword(
        identifier: String,
        password: String,
        expectedPrincipal: AccountServerPrincipal,
    ): AccountResult<AccountLoginReply> {
        val body = Json.encodeToString(
            PasswordSignInBody.serializer(),
            PasswordSignInBody(identifier, password, PrincipalBody.of(expectedPrincipal)),
        )
        return ask("POST", "/account/password/sign-in", body).fold { text -> decodeLogin(text, false, expectedPrincipal) }
    }

    suspend fun resolveContinuity(
        source: AccountServerPrincipal,
        expectedPrincipal: AccountServerPrincipal,
    ): AccountResult<AccountLoginReply> {
        val body = Json.encodeToString(
            ResolveBody.serializer(),
            ResolveBody(PrincipalBody.of(source), PrincipalBody.of(expectedPrincipal)),
        )
        return ask("POST", "/account/continuity/resolve", body).fold { text ->
            val root = fields(text, setOf("account", "continuity"))
            val account = decodeAccount(root.objectField("account"))
            val continuity = decodeReceipt(root.objectField("continuity"))
            // Check the receipt against the source principal and the decoded account before
            // comparing it with the expected principal.
            validateReceipt(continuity, source, account)
            // The continuity receipt must point at exactly the device, account and binding version
            // the caller expects. Any mismatch throws IllegalArgumentException instead of
            // producing a reply.
            require(
                expectedPrincipal == AccountServerPrincipal(
                    continuity.deviceId,
                    continuity.toAccountId,
                    continuity.toBindingVersion,
                ),
            )
            AccountLoginReply(account, continuity)
        }
    }

    // Looks up the current server principal first, then runs the login against it.
    private suspend fun captureLogin(
        login: suspend (AccountServerPrincipal) -> AccountResult<AccountLoginReply>,
    ): AccountResult<AccountState.Bound> {
        // If the principal lookup does not succeed, its result is returned as is and the login is
        // never attempted.
        val source = when (val captured = principal()) {
            is AccountResult.Ok -> captured.value
            is AccountResult.Refused -> return captured
            AccountResult.NotEnrolled -> return AccountResult.NotEnrolled
            AccountResult.Unreachable -> return AccountResult.Unreachable
        }
        return login(source).mapAccount()
    }

    /**
     * Keeps only the bound account and drops the continuity receipt from a successful login. Every
     * non-Ok result passes through unchanged.
     */
    private fun AccountResult<AccountLoginReply>.mapAccount(): AccountResult<AccountState.Bound> = when (this) {
        is AccountResult.Ok -> AccountResult.Ok(value.account)
        is AccountResult.Refused -> this
        AccountResult.NotEnrolled -> AccountResult.NotEnrolled
        AccountResult.Unreachable -> AccountResult.Unreachable
    }

    suspend fun setPassword(password: String, currentPassword: String? = null): AccountResult<AccountState.Bound> {
        val body = Json.encodeToString(PasswordBody.serializer(), PasswordBody(password, currentPassword))
        return ask("POST", "/account/password", body).fold { text -> decodePassword(text, true) }
    }

    suspend fun removePassword(): AccountResult<AccountState.Bound> =
        ask("DELETE", "/account/password", null).fold { text -> decodePassword(text, false) }

    suspend fun setUsername(username: String, password: String? = null): AccountResult<AccountState.Bound> {
        val response = ask(
            "POST",
            "/account/username",
            Json.encodeToString(UsernameBody.serializer(), UsernameBody(username, password)),
        )
        return response.fold { text ->
            val root = fields(text, setOf("account"))
            // A username change must not report a newly created account; a reply with "created"
            // set throws instead of being decoded.
            if (root.boolean("created")) throw IllegalArgumentException()
            decodeAccount(root.objectField("account"))
        }
    }

    suspend fun registerUsername(
        username: String,
        password: String,
        expectedPrincipal: AccountServerPrincipal,
    ): AccountResult<AccountLoginReply> {
        val body = Json.encodeToString(
            RegisterBody.serializer(),
            RegisterBody(username, password, PrincipalBody.of(expectedPrincipal)),
        )
        return ask("POST", "/account/username/register", body).fold { text -> decodeLogin(text, true, expectedPrincipal) }
    }
}
