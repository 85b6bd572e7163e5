/*
 * Wraps the account server's JSON API. Each operation builds a request body, sends it through ask,
 * and turns the reply into an AccountResult with a strict decoder. ask holds the shared lane for
 * the whole exchange and picks one of three V2Http clients. The first is the enrolled-device
 * client. The second is an anonymous client. The third is pinned to a credential captured earlier.
 * The login flows first fetch the current server principal and then send it as expectedPrincipal.
 * The reply has to prove that the device either stayed on that account or moved with a matching
 * continuity receipt.
 */
package video.pose.app.account

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import video.pose.app.chat.ChatEnvelope
import video.pose.app.interval.V2Http
import video.pose.app.media.HttpReplayManifest
import video.pose.app.media.HttpReplayManifest.Lane
import video.pose.core.cloud.PoseApiConnection
import video.pose.core.i18n.Langs

/**
 * Account client for one base URL. The credential supplier is read again on every request rather
 * than cached, so a sign-out or rebind elsewhere is seen by the next call.
 */
class HttpAccountClient(
    baseUrl: String,
    private val credential: () -> String?,
    connectTimeoutMs: Int = 15000,
    readTimeoutMs: Int = 30000,
    deadlineMs: Long = 30000L,
    allowLoopback: Boolean = false,
    private val lane: Lane = LANE,
    private val outstandingWaitMs: Long = 2000L,
    connection: (URL) -> HttpURLConnection = { PoseApiConnection.open(it) },
) : AccountClient {

    // Declared before publicHttp and principalHttp, so the origin check runs first during
    // construction and a rejected URL fails the constructor before the other clients are built.
    private val http = run {
        val origin = URI(baseUrl)
        require(
            origin.userInfo == null &&
                origin.rawQuery == null &&
                origin.fragment == null &&
                (
                    (origin.scheme == "https" && HttpReplayManifest.approved(origin.host)) ||
                        (allowLoopback && origin.scheme == "http" && origin.host == "127.0.0.1")
                    )
        )
        // Enrolled client. A null credential throws IllegalArgumentException inside the request,
        // and ask turns that Exception into Reply.Off.
        V2Http(
            baseUrl = baseUrl,
            credential = { credential() ?: throw IllegalArgumentException("missing device credential") },
            connectTimeoutMs = connectTimeoutMs,
            readTimeoutMs = readTimeoutMs,
            deadlineMs = deadlineMs,
            connectionFactory = connection,
            lane = lane,
            extraHeaders = CAPABILITY,
        )
    }
    // Marked anonymous, with an empty credential supplier. ask picks it only when called with
    // anonymous = true.
    private val publicHttp = V2Http(
        baseUrl = baseUrl,
        credential = { "" },
        connectTimeoutMs = connectTimeoutMs,
        readTimeoutMs = readTimeoutMs,
        deadlineMs = deadlineMs,
        connectionFactory = connection,
        lane = lane,
        extraHeaders = CAPABILITY,
        anonymous = true,
    )
    // Factory for a client pinned to one credential value. Before a request goes out, it checks
    // that the live credential still equals the captured one. A mismatch throws
    // IllegalStateException, which ask reports as Reply.Off.
    private val principalHttp = { captured: String ->
        V2Http(
            baseUrl = baseUrl,
            credential = {
                check(credential() == captured) { "device credential changed" }
                captured
            },
            connectTimeoutMs = connectTimeoutMs,
            readTimeoutMs = readTimeoutMs,
            deadlineMs = deadlineMs,
            connectionFactory = connection,
            lane = lane,
            extraHeaders = CAPABILITY,
        )
    }

    /** Read-only account discovery. */
    override suspend fun account(): AccountResult<AccountState> =
        ask("GET", "/account", null).fold(::decodeState)

    /** Request an email OTP; the client supplies only locale and validated purpose. */
    override suspend fun requestCode(
        identifier: String,
        lang: String,
        purpose: String,
    ): AccountResult<CodeSent> {
        // Both checks throw before any network call, so a bad language or purpose surfaces as an
        // exception and not as an AccountResult.
        require(Langs.isLang(lang)) { "lang" }
        require(purpose == "sign-in" || purpose == "password") { "purpose" }
        val body = Json.encodeToString(
            IdentifierCodeBody.serializer(),
            IdentifierCodeBody(identifier = identifier, lang = lang, purpose = purpose),
        )
        // Success is decoded by decodeCodeSent, so the reply must say sent = true and give
        // positive timing values.
        return ask("POST", "/account/email/code", body).fold(::decodeCodeSent)
    }

    /** Fetch the account server principal for the current device credential. */
    override suspend fun principal(): AccountResult<AccountServerPrincipal> {
        // The credential is read once here and reused for the request. A null or blank value means
        // the device is not enrolled. A supplier that throws counts as unreachable, though
        // cancellation still propagates.
        val captured = try {
            credential()?.takeIf(String::isNotBlank) ?: return AccountResult.NotEnrolled
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            return AccountResult.Unreachable
        }
        // Passing the captured value makes ask use principalHttp and drop the reply if the
        // credential changed while the request was in flight.
        return ask("GET", "/account/principal", null, captured).fold { body ->
            val root = fields(body, setOf("principal"))
            decodePrincipal(objectField(root, "principal"))
        }
    }

    /** Consume one OTP and bind the returned login through [captureLogin]. */
    suspend fun verify(email: String, code: String): AccountResult<AccountState.Bound> =
        captureLogin { requested -> verify(email, code, requested) }

    /** Sign in with a password and bind the returned login through [captureLogin]. */
    suspend fun signInWithPassword(identifier: String, password: String): AccountResult<AccountState.Bound> =
        captureLogin { requested -> signInWithPassword(identifier, password, requested) }

    /** Submit the code for [expectedPrincipal] and decode the login reply. */
    override suspend fun verify(email: String, code: String, expectedPrincipal: AccountServerPrincipal): AccountResult<AccountLoginReply> {
        val body = Json.encodeToString(
            CodeBody.serializer(),
            CodeBody(email, code, PrincipalBody.of(expectedPrincipal)),
        )
        // created = true, so the verify reply must include a boolean "created" beside "account".
        return ask("POST", "/account/email/verify", body).fold {
            decodeLogin(it, true, expectedPrincipal)
        }
    }

    override suspend fun signInWithPassword(
        identifier: String,
        password: String,
        expectedPrincipal: AccountServerPrincipal,
    ): AccountResult<AccountLoginReply> {
        val body = Json.encodeToString(
            PasswordSignInBody.serializer(),
            PasswordSignInBody(identifier, password, PrincipalBody.of(expectedPrincipal)),
        )
        // created = false, so the password sign-in reply must hold "account" alone, optionally
        // with "continuity".
        return ask("POST", "/account/password/sign-in", body).fold { text -> decodeLogin(text, false, expectedPrincipal) }
    }

    // Moves a device from the source principal to the expected one. The reply must carry both the
    // new account and a continuity receipt that links them.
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
            val account = decodeAccount(objectField(root, "account"))
            val continuity = decodeReceipt(objectField(root, "continuity"))
            // The receipt must start at the source principal and end on the returned account, on
            // this device, with a higher binding version.
            validateReceipt(continuity, source, account)
            // The receipt's destination must match what the caller expected. For example, with
            // source (d1, a1, 4) and a receipt from a1 v4 to a2 v5, expectedPrincipal must equal
            // (d1, a2, 5).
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
        // A failed principal lookup is returned unchanged and the login is never sent. Refused
        // keeps its status and details.
        val source = when (val captured = principal()) {
            is AccountResult.Ok -> captured.value
            is AccountResult.Refused -> return captured
            AccountResult.NotEnrolled -> return AccountResult.NotEnrolled
            AccountResult.Unreachable -> return AccountResult.Unreachable
        }
        // The login runs against the principal just fetched, so its reply is checked against the
        // binding the server reported a moment earlier.
        return login(source).mapAccount()
    }

    // Drops the continuity receipt and keeps only the bound account, passing the three failure
    // cases through unchanged.
    private fun AccountResult<AccountLoginReply>.mapAccount(): AccountResult<AccountState.Bound> = when (this) {
        is AccountResult.Ok -> AccountResult.Ok(value.account)
        is AccountResult.Refused -> this
        AccountResult.NotEnrolled -> AccountResult.NotEnrolled
        AccountResult.Unreachable -> AccountResult.Unreachable
    }

    // decodePassword with expected = true requires hasPassword to be true both at the root and
    // inside the account.
    override suspend fun setPassword(password: String, currentPassword: String?): AccountResult<AccountState.Bound> {
        val body = Json.encodeToString(PasswordBody.serializer(), PasswordBody(password, currentPassword))
        return ask("POST", "/account/password", body).fold { text -> decodePassword(text, true) }
    }

    // With expected = false the account must report no password and no username.
    override suspend fun removePassword(): AccountResult<AccountState.Bound> =
        ask("DELETE", "/account/password", null).fold { text -> decodePassword(text, false) }

    override suspend fun setUsername(username: String, password: String?): AccountResult<AccountState.Bound> {
        val response = ask(
            "POST",
            "/account/username",
            Json.encodeToString(UsernameBody.serializer(), UsernameBody(username, password)),
        )
        // Besides "account", the reply may carry "created". A created value of true throws, and
        // fold turns that into Unreachable, so only false or an absent flag gives Ok.
        return response.fold { text ->
            val root = objectOf(text).also { require(it.keys == setOf("account") || it.keys == setOf("account", "created")) { "fields" } }
            if ("created" in root && boolean(root, "created")) throw IllegalArgumentException()
            decodeAccount(objectField(root, "account"))
        }
    }

    override suspend fun registerUsername(
        username: String,
        password: String,
        expectedPrincipal: AccountServerPrincipal,
    ): AccountResult<AccountLoginReply> {
        val body = Json.encodeToString(
            RegisterBody.serializer(),
            RegisterBody(username, password, PrincipalBody.of(expectedPrincipal)),
        )
        // created = true, so the registration reply must include the "created" boolean.
        return ask("POST", "/account/username/register", body).fold { text -> decodeLogin(text, true, expectedPrincipal) }
    }

    // The reply must hold exactly the "account" key.
    override suspend fun removeUsername(): AccountResult<AccountState.Bound> =
        fold(ask("DELETE", "/account/username", null)) { body ->
            val root = objectOf(body)
            require(root.keys == setOf("account")) { "fields" }
            decodeAccount(objectField(root, "account"))
        }

    // ResetBody(true) encodes as {"reset":true}.
    override suspend fun signOut(reset: Boolean): AccountResult<AccountState.Bound> {
        // The reset flag is only sent when asked for; otherwise the request has no body.
        val request = if (reset) Json.encodeToString(ResetBody.serializer(), ResetBody(true)) else null
        return fold(ask("POST", "/account/sign-out", request)) { body ->
            val root = objectOf(body)
            require(root.keys == setOf("account")) { "fields" }
            decodeAccount(objectField(root, "account"))
        }
    }

    override suspend fun setName(name: String, account: String?): AccountResult<AccountState.Bound> =
        fold(ask("POST", "/account/name", Json.encodeToString(NameBody.serializer(), NameBody(name, account)))) { body ->
            val root = objectOf(body)
            require(root.keys == setOf("account")) { "fields" }
            decodeAccount(objectField(root, "account"))
        }

    // Two-step form: captureLogin fetches the principal and the overload below sends it. The
    // caller gets only the bound account.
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

    // The recovery reply is decoded as a login that must carry a "created" flag and prove the
    // device's account binding.
    override suspend fun recoverPassword(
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

    // This reply uses snake_case keys, unlike decodeCodeSent, and is read here by its own rules.
    override suspend fun requestConfirmCode(lang: String): AccountResult<CodeSent> =
        fold(ask("POST", "/account/confirm/code", Json.encodeToString(LangBody.serializer(), LangBody(lang)))) { body ->
            val root = objectOf(body)
            require(root.keys == setOf("expires_in", "expires_at")) { "fields" }
            // expires_at only has to be an integer. Its value is read and then dropped.
            long(root, "expires_at")
            // resendAfterSec and labMode are not in this reply, so they are filled with 0 and
            // false.
            CodeSent(expiresInSec = long(root, "expires_in").toInt(), resendAfterSec = 0, labMode = false)
        }

    // The server must confirm with reset = true. A false flag throws and fold reports it as
    // Unreachable.
    override suspend fun resetAccount(code: String): AccountResult<AccountState.Bound> =
        fold(ask("POST", "/account/reset", Json.encodeToString(CodeOnlyBody.serializer(), CodeOnlyBody(code)))) { body ->
            val root = objectOf(body)
            require(root.keys == setOf("reset", "account")) { "fields" }
            if (!boolean(root, "reset")) throw IllegalArgumentException("reset")
            decodeAccount(objectField(root, "account"))
        }

    // Same shape as resetAccount, but the confirming flag is "closed".
    override suspend fun closeAccount(code: String): AccountResult<AccountState.Bound> =
        fold(ask("POST", "/account/close", Json.encodeToString(CodeOnlyBody.serializer(), CodeOnlyBody(code)))) { body ->
            val root = objectOf(body)
            require(root.keys == setOf("closed", "account")) { "fields" }
            if (!boolean(root, "closed")) throw IllegalArgumentException("closed")
            decodeAccount(objectField(root, "account"))
        }

    // decodeBound requires bound = true and an account object, and nothing else at the root.
    override suspend fun removeDevice(deviceId: String): AccountResult<AccountState.Bound> =
        fold(ask("POST", "/account/devices/remove", Json.encodeToString(DeviceBody.serializer(), DeviceBody(deviceId)))) { body ->
            decodeBound(body)
        }

    /**
     * POST /account/devices/hint; the reply is read by [decodeHint].
     */
    override suspend fun deviceHint(hint: String): AccountResult<String?> {
        val body = Json.encodeToString(HintBody.serializer(), HintBody(hint))
        val reply = ask("POST", "/account/devices/hint", body)
        return reply.fold(::decodeHint)
    }

    // The root must have exactly bound, account and succeeded. bound must be true.
    private fun decodeHint(text: String): String? {
        val root = fields(text, setOf("bound", "account", "succeeded"))
        require(boolean(root, "bound")) { "bound" }
        // The account is decoded only to validate it.
        decodeAccount(objectField(root, "account"))
        // textOrNull accepts JSON null, giving a null result. A number or other non-string value
        // throws.
        return textOrNull(root, "succeeded")
    }

    /**
     * GET /account/providers. `google` is null or an object that lists only
     * `clientId`. `methods` and `username` are optional; a missing `username`
     * counts as true.
     */
    override suspend fun providers(): AccountResult<Providers> {
        // retry = true sends the request a second time when the first attempt ends as Reply.Off.
        val reply = ask("GET", "/account/providers", null, retry = true)
        return reply.fold { body ->
            val root = objectOf(body)
            // Only the "google" key is required. Other unknown root keys are ignored here, unlike
            // most replies in this client.
            require("google" in root.keys) { "fields" }
            // Every entry must be a JSON string. Duplicates collapse in the set, and an absent key
            // gives null, not an empty set.
            val methods = root["methods"]?.let {
                val arr = it as? JsonArray ?: throw IllegalArgumentException("methods")
                arr.map { item ->
                    val s = item as? JsonPrimitive ?: throw IllegalArgumentException("methods")
                    if (!s.isString) throw IllegalArgumentException("methods")
                    s.content
                }.toSet()
            }
            // Must be a real JSON boolean; a string "false" throws. Only an explicit false turns
            // the flag off, so absent or true both give true.
            val hasUsername = root["username"]?.let {
                (it as? JsonPrimitive)?.takeIf { p -> !p.isString }?.booleanOrNull
                    ?: throw IllegalArgumentException("username")
            }
            val google = root["google"]
            // A JSON null google entry means no Google sign-in, so clientId is null.
            if (google == JsonNull) Providers(null, methods, hasUsername != false)
            else {
                if (google !is JsonObject) throw IllegalArgumentException("google")
                // Any field besides the client id fails the decode.
                require(google.keys == setOf("clientId")) { "fields" }
                val clientId = text(google, "clientId")
                // The id must look like digits, a dash, lowercase letters or digits, then
                // ".apps.googleusercontent.com", for example "123-abc.apps.googleusercontent.com".
                require(GOOGLE_CLIENT_ID.matches(clientId)) { "clientId" }
                Providers(clientId, methods, hasUsername != false)
            }
        }
    }

    /**
     * POST /account/google/sign-in. [choice], when given, must be "google".
     */
    override suspend fun googleSignIn(
        idToken: String,
        code: String?,
        expectedPrincipal: AccountServerPrincipal,
        choice: String?,
    ): AccountResult<AccountLoginReply> {
        // Rejected here, before any request, with IllegalArgumentException.
        require(choice == null || choice == "google") { "choice" }
        val body = Json.encodeToString(
            GoogleSignInBody.serializer(),
            GoogleSignInBody(idToken, PrincipalBody.of(expectedPrincipal), code, choice),
        )
        val reply = ask("POST", "/account/google/sign-in", body)
        return reply.fold { decodeLogin(it, true, expectedPrincipal) }
    }

    /**
     * POST /account/google/challenge. [lang] must be a known language.
     */
    override suspend fun googleChallenge(
        idToken: String,
        lang: String,
        expectedPrincipal: AccountServerPrincipal,
    ): AccountResult<CodeSent> {
        require(Langs.isLang(lang)) { "lang" }
        val body = Json.encodeToString(
            GoogleChallengeBody.serializer(),
            GoogleChallengeBody(
                idToken,
                PrincipalBody.of(expectedPrincipal),
                lang,
            ),
        )
        val reply = ask("POST", "/account/google/challenge", body)
        return reply.fold(::decodeCodeSent)
    }

    override suspend fun linkGoogle(idToken: String): AccountResult<AccountState.Bound> {
        val body = Json.encodeToString(GoogleLinkBody.serializer(), GoogleLinkBody(idToken))
        val reply = ask("POST", "/account/google/link", body)
        return reply.fold(::decodeBound)
    }

    override suspend fun unlinkGoogle(): AccountResult<AccountState.Bound> {
        // The request sends an empty JSON object rather than no body.
        val reply = ask("POST", "/account/google/unlink", "{}")
        return reply.fold(::decodeBound)
    }

    override suspend fun requestAddEmailCode(email: String, lang: String): AccountResult<CodeSent> {
        require(Langs.isLang(lang)) { "lang" }
        val body = Json.encodeToString(AddEmailCodeBody.serializer(), AddEmailCodeBody(email, lang))
        val reply = ask("POST", "/account/email/add/code", body)
        return reply.fold(::decodeCodeSent)
    }

    override suspend fun addEmail(email: String, code: String): AccountResult<AccountState.Bound> =
        fold(ask("POST", "/account/email/add", Json.encodeToString(AddEmailBody.serializer(), AddEmailBody(email, code))), ::decodeBound)

    override suspend fun removeEmail(email: String): AccountResult<AccountState.Bound> =
        fold(ask("POST", "/account/email/remove", Json.encodeToString(RemoveEmailBody.serializer(), RemoveEmailBody(email))), ::decodeBound)

    // Single path for every request. It fails closed: transport trouble, lane errors, credential
    // changes and malformed bodies all become Reply.Off. Only a 2xx body that passes the checks
    // becomes Reply.Body.
    private suspend fun ask(
        method: String,
        path: String,
        body: String?,
        expectedCredential: String? = null,
        anonymous: Boolean = false,
        retry: Boolean = false,
    ): Reply {
        // A read that may be repeated is asked once more when the first attempt got no answer.
        if (retry) ask(method, path, body, expectedCredential, anonymous).let { if (it != Reply.Off) return it }
        // A call that needs the enrolled credential stops before touching the lane when there is
        // none, giving Reply.Anonymous, which fold maps to NotEnrolled.
        if (!anonymous && expectedCredential == null) {
            val current = credential()
            if (current.isNullOrBlank()) return Reply.Anonymous
        }
        // Failing to take the lane ends the call as Off, without any release, because nothing was
        // acquired.
        try {
            lane.lock()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            return Reply.Off
        }
        // The lane is released on every path; a failure while holding it yields Off.
        val response = try {
            // Waits at most outstandingWaitMs for lane.idle(). A timeout makes response null,
            // which later becomes Off after the lane is released.
            val ready = withTimeoutOrNull<Unit>(outstandingWaitMs) {
                lane.idle()
            }
            if (ready == null) {
                null
            } else {
                // The pinned client is built fresh for each call from the captured credential.
                val client = when {
                    anonymous -> publicHttp
                    expectedCredential == null -> http
                    else -> principalHttp(expectedCredential)
                }
                client.execute(method, path, body, 16384)
            }
        } catch (failure: Throwable) {
            // Releases the lane, then rethrows the original failure into the surrounding catches.
            // An Exception from the request or from unlock becomes Off, cancellation propagates,
            // and other Throwables escape.
            try {
                lane.unlock()
                throw failure
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                return Reply.Off
            }
        }
        // Release on the normal path. It must run before any return below, so that a dropped or
        // refused reply does not keep the lane held.
        try {
            lane.unlock()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            return Reply.Off
        }
        // Covers the idle-wait timeout case.
        if (response == null) return Reply.Off
        // A reply made for a credential that is no longer the current one is dropped.
        if (expectedCredential != null) {
            // Re-reads the credential after the reply. A changed value or a throwing supplier
            // drops the reply even if it was a 2xx.
            val unchanged = try {
                credential() == expectedCredential
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                false
            }
            if (!unchanged) return Reply.Off
        }
        // Any status outside 200..299, including 1xx and 3xx, is kept with its body for fold and
        // refusal to sort.
        if (response.status !in 200..299) return Reply.Status(response.status, response.body)
        return try {
            // U+FFFD is the Unicode replacement character that decoders insert for invalid bytes.
            // Its presence rejects the body as Off.
            require('\uFFFD' !in response.body)
            // Runs the body through HttpReplayManifest.uniqueKeys. Any Exception it throws makes
            // the body Off instead of Body.
            HttpReplayManifest.uniqueKeys(response.body)
            Reply.Body(response.body)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            Reply.Off
        }
    }

    // The extension and the two-argument fold would have the same JVM signature, so this one is
    // renamed for the JVM.
    @JvmName("foldReply")
    private fun <T> Reply.fold(open: (String) -> T): AccountResult<T> = fold(this, open)

    // A decoder exception on a 2xx body becomes Unreachable, not Refused. Status 500 and up, or
    // 300..399, also becomes Unreachable. Any other non-2xx, such as 400, 429 or 199, becomes a
    // Refused result.
    private fun <T> fold(reply: Reply, open: (String) -> T): AccountResult<T> = when (reply) {
        is Reply.Body -> try {
            AccountResult.Ok(open(reply.text))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            AccountResult.Unreachable
        }
        is Reply.Status -> if (reply.status >= 500 || reply.status in 300..399) AccountResult.Unreachable else refusal(reply.status, reply.text)
        Reply.Off -> AccountResult.Unreachable
        Reply.Anonymous -> AccountResult.NotEnrolled
    }

    // The error code comes from HttpReplayManifest.code. The optional hints are read from a
    // "details" object; a body that is not JSON, or lacks that object, leaves all hints null.
    private fun refusal(status: Int, body: String): AccountResult.Refused {
        val details = runCatching { Json.parseToJsonElement(body).jsonObject["details"] as? JsonObject }.getOrNull()
        return AccountResult.Refused(
            status,
            HttpReplayManifest.code(body),
            details?.get("attemptsLeft")?.positiveInt(),
            details?.get("retryAfterSec")?.positiveInt(),
            details?.get("email")?.shownText(),
            details?.get("googleAccount")?.shownText(),
        )
    }

    // Only a non-blank string field of at most 320 characters is shown.
    private fun JsonElement.shownText(): String? =
        (this as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
            ?.takeIf { it.isNotBlank() && it.length <= 320 }

    // Accepts only a non-string JSON integer that fits an Int and is zero or more. For example, 0
    // is kept, -1 and "3" are dropped.
    private fun JsonElement.positiveInt(): Int? =
        (this as? JsonPrimitive)?.takeUnless(JsonPrimitive::isString)?.intOrNull?.takeIf { it >= 0 }

    // An unbound reply must be exactly {"bound":false}. A bound reply must have exactly bound and
    // account.
    internal fun decodeState(text: String): AccountState {
        val root = objectOf(text)
        if (!boolean(root, "bound")) {
            require(root.keys == setOf("bound")) { "fields" }
            return AccountState.Unbound
        }
        require(root.keys == setOf("bound", "account")) { "fields" }
        return decodeAccount(objectField(root, "account"))
    }

    // Unlike decodeState, bound must be true, so an unbound reply fails the decode.
    internal fun decodeBound(text: String): AccountState.Bound {
        val root = objectOf(text)
        require(root.keys == setOf("bound", "account")) { "fields" }
        require(boolean(root, "bound")) { "bound" }
        return decodeAccount(objectField(root, "account"))
    }

    // Validates the whole account object and returns the fields the app keeps. Any throw here
    // fails the surrounding decode, which fold reports as Unreachable.
    private fun decodeAccount(account: JsonObject): AccountState.Bound {
        // All required keys must be present; anything beyond them must be a known optional key.
        require(
            account.keys.containsAll(ACCOUNT_KEYS) &&
                (account.keys - ACCOUNT_KEYS).all { it in OPTIONAL_ACCOUNT_KEYS }
        ) { "fields" }
        // An optional key, but when present it must be a non-blank string; JSON null throws.
        val google = if ("google" in account) {
            text(account, "google").also { require(it.isNotBlank()) { "google" } }
        } else {
            null
        }
        // When present, the list must be non-empty, with non-blank strings and no duplicates. For
        // example, ["a@x","a@x"] fails, while an absent key gives an empty list.
        val otherEmails = if ("otherEmails" in account) {
            array(account, "otherEmails")
                .map { element -> text(element).also { require(it.isNotBlank()) } }
                .also { require(it.isNotEmpty() && it.toSet().size == it.size) { "otherEmails" } }
        } else {
            emptyList()
        }
        // Each device needs exactly deviceId, addedAt and current. addedAt and current are
        // type-checked but dropped, so the result is a list of device ids in server order.
        val devices = array(account, "devices").map { element ->
            val device = element as? JsonObject ?: throw IllegalArgumentException("devices")
            require(device.keys == setOf("deviceId", "addedAt", "current")) { "fields" }
            long(device, "addedAt")
            boolean(device, "current")
            text(device, "deviceId")
        }
        // Each pairing needs exactly peer, exchangeId, role and qr. role maps to a host flag:
        // "host" gives true and "scanner" gives false.
        val pairings = array(account, "pairings").map { element ->
            val pairing = element as? JsonObject ?: throw IllegalArgumentException("pairings")
            require(pairing.keys == setOf("peer", "exchangeId", "role", "qr")) { "fields" }
            val role = text(pairing, "role")
            val host = when (role) {
                "host" -> true
                "scanner" -> false
                else -> throw IllegalArgumentException("role $role")
            }
            val qr = text(pairing, "qr")
            // The QR payload must start with this pair-v2 scheme prefix or the whole account is
            // rejected.
            require(qr.startsWith("posevideo://pair-v2?d=")) { "qr" }
            AccountPairingOffer(text(pairing, "peer"), text(pairing, "exchangeId"), host, qr)
        }
        // username is a required key, but its value may be JSON null. A non-null name must be
        // non-blank and contain no '@'.
        val username = textOrNull(account, "username")?.also {
            require(!it.isBlank() && !it.contains('@')) { "username" }
        }
        val email = textOrNull(account, "email")
        val accountId = text(account, "accountId")
        val hasPassword = boolean(account, "hasPassword")
        // Camera ids must all be strings. Repeats collapse in the set.
        val cameras = array(account, "cameras").map { text(it) }.toSet()
        val name = textOrNull(account, "name")
        return AccountState.Bound(
            email, accountId, hasPassword, devices, cameras, pairings, name, google, otherEmails, username,
        )
    }

    // Rejects blank values, values over 512 bytes in UTF-8, and text that
    // ChatEnvelope.isWellFormedUtf16 refuses.
    private fun boundedIdentity(value: String): String {
        require(value.isNotBlank() && value.toByteArray(Charsets.UTF_8).size <= 512)
        require(ChatEnvelope.isWellFormedUtf16(value))
        return value
    }

    // Versions must stay below 2^53 so they survive a JSON number exactly.
    private fun bindingVersion(value: JsonObject, key: String): Long =
        long(value, key).also { require(it in 1L until 9007199254740992L) }

    // The key set must be exact, so an extra or missing key fails the decode.
    private fun decodePrincipal(value: JsonObject): AccountServerPrincipal {
        require(value.keys == setOf("deviceId", "accountId", "bindingVersion"))
        return AccountServerPrincipal(
            boundedIdentity(text(value, "deviceId")),
            boundedIdentity(text(value, "accountId")),
            bindingVersion(value, "bindingVersion"),
        )
    }

    // Receipt ids go through the same bounds as principal ids, and both binding versions use the 1
    // until 2^53 range.
    private fun decodeReceipt(value: JsonObject): AccountContinuityReceipt {
        require(
            value.keys == setOf(
                "receiptId", "deviceId", "fromAccountId", "toAccountId", "fromBindingVersion", "toBindingVersion",
            )
        )
        return AccountContinuityReceipt(
            boundedIdentity(text(value, "receiptId")),
            boundedIdentity(text(value, "deviceId")),
            boundedIdentity(text(value, "fromAccountId")),
            boundedIdentity(text(value, "toAccountId")),
            bindingVersion(value, "fromBindingVersion"),
            bindingVersion(value, "toBindingVersion"),
        )
    }

    // Every condition must hold. The receipt must name this device and the source account and
    // version. The new version must be higher, and the new account must be the returned one and
    // differ from the source. The returned account must be logged in and list this device.
    private fun validateReceipt(
        receipt: AccountContinuityReceipt,
        source: AccountServerPrincipal,
        account: AccountState.Bound,
    ) {
        require(
            receipt.deviceId == source.deviceId &&
                receipt.fromAccountId == source.accountId &&
                receipt.fromBindingVersion == source.bindingVersion &&
                receipt.toBindingVersion > receipt.fromBindingVersion &&
                receipt.toAccountId == account.accountId &&
                receipt.toAccountId != receipt.fromAccountId &&
                account.loggedIn &&
                receipt.deviceId in account.devices
        )
    }

    // Decodes a sign-in style reply. It accepts either an unchanged account binding or a move
    // proven by a continuity receipt.
    private fun decodeLogin(
        body: String,
        created: Boolean,
        source: AccountServerPrincipal
    ): AccountLoginReply {
        // For example, with created = true the root must be {account, created} or {account,
        // created, continuity}. With created = false it must be {account} or {account,
        // continuity}.
        val keys = buildSet { add("account"); if (created) add("created") }
        // The created value only has to be a boolean; it is not used further.
        val root = objectOf(body).also {
            require(it.keys == keys || it.keys == keys + "continuity")
        }; if (created) boolean(root, "created")
        val account = decodeAccount(objectField(root, "account"))
        // The returned account must list the device that made the request and be logged in,
        // whichever branch follows.
        require(source.deviceId in account.devices)
        require(account.loggedIn)
        val receipt = root.takeIf { "continuity" in it }?.let { decodeReceipt(objectField(it, "continuity")) }
        // Without a receipt the account must not have changed. For example, a source of account a1
        // with a reply for a2 and no continuity throws.
        if (receipt != null) validateReceipt(receipt, source, account) else {
            require(account.accountId == source.accountId) { "missing authenticated move proof" }
        }
        return AccountLoginReply(account, receipt)
    }

    // The base keys are required, and sentTo is the only allowed extra key.
    internal fun decodeCodeSent(text: String): CodeSent {
        val root = objectOf(text)
        val base = setOf("sent", "expiresInSec", "resendAfterSec", "delivery")
        require(root.keys == base || root.keys == base + "sentTo") { "fields" }
        require(boolean(root, "sent")) { "sent" }
        // sentTo, when present, must be non-blank, at most 320 characters, and contain '@'.
        val sentTo = if ("sentTo" in root) {
            text(root, "sentTo").also {
                require(it.isNotBlank() && it.length <= 320 && it.contains('@')) { "sentTo" }
            }
        } else {
            null
        }
        // number() accepts only positive integers, so an expiresInSec or resendAfterSec of 0 fails
        // the decode.
        val expiresInSec = number(root, "expiresInSec")
        val resendAfterSec = number(root, "resendAfterSec")
        val delivery = text(root, "delivery")
        // "log" delivery sets the third CodeSent value to true. Any value other than "mail" or
        // "log" throws.
        val logged = when (delivery) {
            "mail" -> false
            "log" -> true
            else -> throw IllegalArgumentException("delivery $delivery")
        }
        return CodeSent(expiresInSec, resendAfterSec, logged, sentTo)
    }

    // expected is the password state the request should produce. For example, after removePassword
    // the account must have hasPassword false and username null.
    private fun decodePassword(text: String, expected: Boolean): AccountState.Bound {
        val root = fields(text, setOf("hasPassword", "account"))
        require(boolean(root, "hasPassword") == expected) { "hasPassword" }
        val bound = decodeAccount(objectField(root, "account"))
        // Removing a password also needs the username to be gone. Setting one only needs
        // hasPassword true.
        require(bound.hasPassword == expected && (expected || bound.username == null)) { "account" }
        return bound
    }

    // Request body for adding an email with its code.
    @Serializable
    private data class AddEmailBody(val email: String, val code: String)

    // Serializable request bodies that carry account identifiers, codes and principals.
    @Serializable
    private data class CodeOnlyBody(val code: String)

    @Serializable
    private data class AddEmailCodeBody(val email: String, val lang: String)

    @Serializable
    private data class CodeBody(val identifier: String, val code: String, val expectedPrincipal: PrincipalBody)

    @Serializable
    private data class DeviceBody(val deviceId: String)

    @Serializable
    private data class GoogleChallengeBody(
        val idToken: String,
        val expectedPrincipal: PrincipalBody,
        val lang: String
    )

    @Serializable
    private data class GoogleLinkBody(val idToken: String)

    @Serializable
    private data class GoogleSignInBody(
        val idToken: String,
        val expectedPrincipal: PrincipalBody,
        val code: String? = null,
        val choice: String? = null,
    )

    @Serializable
    private data class HintBody(val hint: String)

    // JSON request bodies sent to the account API.
    @Serializable
    private data class IdentifierCodeBody(
        val identifier: String,
        val lang: String,
        val purpose: String,
    )

    @Serializable
    private data class LangBody(val lang: String)

    @Serializable
    private data class NameBody(val name: String, val account: String? = null)

    // Wire form of an AccountServerPrincipal.
    @Serializable
    private data class PrincipalBody(
        val deviceId: String,
        val accountId: String,
        val bindingVersion: Long,
    ) {
        companion object {
            /**
             * Called while each request body is built, before ask. A blank id or a non-positive
             * version throws from the public method instead of becoming an AccountResult.
             */
            fun of(value: AccountServerPrincipal): PrincipalBody {
                require(value.deviceId.isNotBlank() && value.accountId.isNotBlank() && value.bindingVersion > 0L)
                return PrincipalBody(value.deviceId, value.accountId, value.bindingVersion)
            }
        }
    }

    @Serializable
    private data class PasswordBody(
        val password: String,
        val currentPassword: String? = null,
    )

    @Serializable
    private data class PasswordSignInBody(
        val identifier: String,
        val password: String,
        val expectedPrincipal: PrincipalBody,
    )

    // Result of ask before decoding. Status holds a non-2xx code with its raw body. Body holds a
    // 2xx text that passed the checks. Anonymous means no credential was available. Off means
    // there was no usable answer.
    private sealed interface Reply {
        class Status(val status: Int, val text: String) : Reply
        class Body(val text: String) : Reply
        data object Anonymous : Reply
        data object Off : Reply
    }

    @Serializable
    private data class RegisterBody(
        val username: String,
        val password: String,
        val expectedPrincipal: PrincipalBody,
    )

    @Serializable
    private data class RecoverBody(
        val identifier: String,
        val code: String,
        val password: String,
        val expectedPrincipal: PrincipalBody,
    )

    @Serializable
    private data class RemoveEmailBody(val email: String)

    // Serializable request bodies sent to the account server.
    @Serializable
    private data class ResetBody(val reset: Boolean)

    @Serializable
    private data class ResolveBody(val source: PrincipalBody, val expectedPrincipal: PrincipalBody)

    @Serializable
    private data class UsernameBody(val username: String, val password: String? = null)

    companion object {
        private val LANE = Lane("pose-account")
        private val FILL_LANE = Lane("pose-account-fill")
        const val MAX_BODY_BYTES = 16 * 1024
        const val FILL_DEADLINE_MS = 5_000
        /**
         * Extra headers given to all three V2Http clients.
         */
        private val CAPABILITY = mapOf(
            "X-Pose-Account" to "v3",
            "X-Pose-Client" to "android/0.58.81",
        )
        /**
         * Keys every account object must carry. Only the keys in OPTIONAL_ACCOUNT_KEYS may appear
         * beyond them.
         */
        private val ACCOUNT_KEYS = setOf("accountId", "email", "name", "hasPassword", "devices", "cameras", "pairings", "username")
        private val OPTIONAL_ACCOUNT_KEYS = setOf("google", "otherEmails")
        private val GOOGLE_CLIENT_ID = Regex("^[0-9]+-[a-z0-9]+\\.apps\\.googleusercontent\\.com$")

        // Strict readers for typed JSON fields; each throws IllegalArgumentException naming what was wrong.
        private fun objectOf(text: String): JsonObject =
            Json.parseToJsonElement(text).let { it as? JsonObject ?: throw IllegalArgumentException("not an object") }
        /**
         * Parses and requires the root keys to equal names exactly. For example, an extra key
         * fails with "fields".
         */
        private fun fields(body: String, names: Set<String>): JsonObject =
            objectOf(body).also { if (it.keys != names) throw IllegalArgumentException("fields") }
        private fun objectField(o: JsonObject, name: String): JsonObject = o[name] as? JsonObject ?: throw IllegalArgumentException(name)
        private fun array(o: JsonObject, name: String): JsonArray = o[name] as? JsonArray ?: throw IllegalArgumentException(name)
        private fun text(o: JsonObject, name: String): String = o[name].let { it as? JsonPrimitive }?.takeIf { it.isString }?.content ?: throw IllegalArgumentException(name)
        /**
         * Accepts JSON null or a string. A missing key gives a Kotlin null here, which matches
         * neither branch and throws.
         */
        private fun textOrNull(o: JsonObject, name: String): String? = when (val value = o[name]) {
            JsonNull -> null
            is JsonPrimitive -> value.takeIf { it.isString }?.content ?: throw IllegalArgumentException(name)
            else -> throw IllegalArgumentException(name)
        }
        private fun text(e: JsonElement): String = (e as? JsonPrimitive)?.takeIf { it.isString }?.content ?: throw IllegalArgumentException("string")
        /**
         * Only a JSON literal true or false passes. A string "true" is rejected because string
         * primitives are filtered out first.
         */
        private fun boolean(o: JsonObject, name: String): Boolean = o[name].let { it as? JsonPrimitive }?.takeIf { !it.isString }?.booleanOrNull ?: throw IllegalArgumentException(name)
        /**
         * Requires a non-string integer that fits an Int and is greater than zero.
         */
        private fun number(o: JsonObject, name: String): Int = o[name].let { it as? JsonPrimitive }?.takeIf { !it.isString }?.intOrNull?.takeIf { it > 0 } ?: throw IllegalArgumentException(name)
        /**
         * Requires a non-string integer that fits a Long. Unlike number(), zero and negative
         * values pass.
         */
        private fun long(o: JsonObject, name: String): Long = o[name].let { it as? JsonPrimitive }?.takeIf { !it.isString }?.longOrNull ?: throw IllegalArgumentException(name)
    }
}
