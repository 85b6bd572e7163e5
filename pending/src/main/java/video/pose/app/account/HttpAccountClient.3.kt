package video.pose.app.account

import kotlinx.serialization.json.Json

/** HTTP client for the account service. */
class HttpAccountClient {

    suspend fun removeUsername(): AccountResult<AccountState.Bound> =
        fold(ask("DELETE", "/account/username", null)) { body ->
            val root = objectOf(body)
            // The reply must hold exactly the "account" key. A missing or extra field fails the
            // call instead of being ignored.
            require(root.keys == setOf("account")) { "fields" }
            decodeAccount(objectField(root, "account"))
        }

    suspend fun signOut(reset: Boolean = false): AccountResult<AccountState.Bound> {
        // The reset flag is only sent when asked for; otherwise the request has no body.
        val request = if (reset) Json.encodeToString(ResetBody.serializer(), ResetBody(true)) else null
        return fold(ask("POST", "/account/sign-out", request)) { body ->
            val root = objectOf(body)
            // As in removeUsername, the reply must hold exactly "account".
            require(root.keys == setOf("account")) { "fields" }
            decodeAccount(objectField(root, "account"))
        }
    }

    suspend fun setName(name: String, account: String? = null): AccountResult<AccountState.Bound> =
        fold(ask("POST", "/account/name", Json.encodeToString(NameBody.serializer(), NameBody(name, account)))) { body ->
            val root = objectOf(body)
            require(root.keys == setOf("account")) { "fields" }
            decodeAccount(objectField(root, "account"))
        }

    /**
     * captureLogin supplies the expected principal. This overload yields a Bound state rather than
     * the raw login reply.
     */
    suspend fun recoverPassword(
        identifier: String,
        code: String,
        password: String,
    ): AccountResult<AccountState.Bound> = captureLogin { expectedPrincipal ->
        recoverPassword(
            identifier = identifier,
            code = code,
            password = password,
            expectedPrincipal = expectedPrincipal,
        )
    }

    /**
     * The same expected principal is sent in the request body and passed to decodeLogin as its
     * source, with created set to true.
     */
    suspend fun recoverPassword(
        identifier: String,
        code: String,
        password: String,
        expectedPrincipal: AccountServerPrincipal,
    ): AccountResult<AccountLoginReply> = fold(
        ask(
            "POST",
            "/account/password/recover",
            Json.encodeToString(
                RecoverBody.serializer(),
                RecoverBody(
                    identifier,
                    code,
                    password,
                    PrincipalBody.of(expectedPrincipal),
                ),
            ),
        ),
    ) { response -> decodeLogin(response, created = true, source = expectedPrincipal) }

    suspend fun requestConfirmCode(lang: String): AccountResult<CodeSent> =
        fold(ask("POST", "/account/confirm/code", Json.encodeToString(LangBody.serializer(), LangBody(lang)))) { body ->
            val root = objectOf(body)
            // Both expiry fields are required and no others. An extra key fails the call.
            require(root.keys == setOf("expires_in", "expires_at")) { "fields" }
            CodeSent(
                expiresIn = longField(root, "expires_in"),
                expiresAtSeconds = longField(root, "expires_at"),
            )
        }

    suspend fun resetAccount(code: String): AccountResult<AccountState.Bound> =
        fold(ask("POST", "/account/reset", Json.encodeToString(CodeOnlyBody.serializer(), CodeOnlyBody(code)))) { body ->
            val root = objectOf(body)
            require(root.keys == setOf("reset", "account")) { "fields" }
            // A well-formed reply with "reset" false still fails, so the account is only decoded
            // after a confirmed reset.
            if (!booleanField(root, "reset")) throw IllegalArgumentException("reset")
            decodeAccount(objectField(root, "account"))
        }

    suspend fun closeAccount(code: String): AccountResult<AccountState.Bound> =
        fold(ask("POST", "/account/close", Json.encodeToString(CodeOnlyBody.serializer(), CodeOnlyBody(code)))) { body ->
            val root = objectOf(body)
            require(root.keys == setOf("closed", "account")) { "fields" }
            // As with reset, only "closed" true lets the account through.
            if (!booleanField(root, "closed")) throw IllegalArgumentException("closed")
            decodeAccount(objectField(root, "account"))
        }

    suspend fun removeDevice(deviceId: String): AccountResult<AccountState.Bound> =
        fold(ask("POST", "/account/devices/remove", Json.encodeToString(DeviceBody.serializer(), DeviceBody(deviceId)))) { body ->
            removedDevice(body)
        }

}
