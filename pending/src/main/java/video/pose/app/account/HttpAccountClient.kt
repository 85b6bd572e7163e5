package video.pose.app.account

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import video.pose.app.interval.V2Http
import video.pose.app.media.HttpReplayManifest
import video.pose.app.media.HttpReplayManifest.Lane
import video.pose.core.cloud.PoseApiConnection
import video.pose.core.i18n.Langs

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
) {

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
        V2Http(
            baseUrl = baseUrl,
            enrollToken = { credential() ?: throw IllegalArgumentException("missing device credential") },
            connectTimeoutMs = connectTimeoutMs,
            readTimeoutMs = readTimeoutMs,
            deadlineMs = deadlineMs,
            connection = connection,
            lane = lane,
            requestClientFields = CAPABILITY,
        )
    }
    // This initializer runs after http, so a rejected baseUrl fails before this anonymous client
    // is built.
    private val publicHttp = V2Http(
        baseUrl = baseUrl,
        enrollToken = { "" },
        connectTimeoutMs = connectTimeoutMs,
        readTimeoutMs = readTimeoutMs,
        deadlineMs = deadlineMs,
        connection = connection,
        lane = lane,
        requestClientFields = CAPABILITY,
        anonymous = true,
    )
    // Each call pins the credential read at the start of the request. If credential() returns
    // something else when the token is needed, the check throws rather than sending a token for a
    // different device.
    private val principalHttp = { captured: String ->
        V2Http(
            baseUrl = baseUrl,
            enrollToken = {
                check(credential() == captured) { "device credential changed" }
                captured
            },
            connectTimeoutMs = connectTimeoutMs,
            readTimeoutMs = readTimeoutMs,
            deadlineMs = deadlineMs,
            connection = connection,
            lane = lane,
            requestClientFields = CAPABILITY,
        )
    }

    /** Read-only account discovery. */
    suspend fun account(): AccountResult<AccountState> =
        ask("GET", "/account", null).fold(::decodeAccount)

    /** Request an email OTP; the client supplies only locale and validated purpose. */
    suspend fun requestCode(
        identifier: String,
        lang: String,
        purpose: String = "sign-in",
    ): AccountResult<CodeSent> {
        // Both checks throw before any body is encoded or sent.
        require(Langs.isLang(lang)) { "lang" }
        require(purpose == "sign-in" || purpose == "password") { "purpose" }
        val body = Json.encodeToString(
            IdentifierCodeBody.serializer(),
            IdentifierCodeBody(identifier = identifier, lang = lang, purpose = purpose),
        )
        return ask("POST", "/account/email/code", body).fold(::decodeCodeSent)
    }

    /** Fetch the account server principal for the current device credential. */
    suspend fun principal(): AccountResult<AccountServerPrincipal> {
        // A null or blank credential gives NotEnrolled with no network call. Any other failure
        // while reading it gives Unreachable.
        val captured = try {
            credential()?.takeIf(String::isNotBlank) ?: return AccountResult.NotEnrolled
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            return AccountResult.Unreachable
        }
        // Passing captured routes this request through the pinned-credential client.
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
    suspend fun verify(email: String, code: String, expectedPrincipal: AccountServerPrincipal): AccountResult<AccountLoginReply> {
        val body = Json.encodeToString(
            CodeBody.serializer(),
            CodeBody(email, code, PrincipalBody.of(expectedPrincipal)),
        )
        return ask("POST", "/account/email/verify", body).fold {
            decodeLogin(it, true, expectedPrincipal)
        }
    }

    companion object {
        private val LANE = Lane("pose-account")
        private val FILL_LANE = Lane("pose-account-fill")
        /**
         * 16 * 1024 = 16384 bytes.
         */
        const val MAX_BODY_BYTES = 16 * 1024
        const val FILL_DEADLINE_MS = 5_000
        private val CAPABILITY = mapOf(
            "X-Pose-Account" to "v3",
            "X-Pose-Client" to "android/0.58.81",
        )
        private val ACCOUNT_KEYS = setOf("accountId", "email", "name", "hasPassword", "devices", "cameras", "pairings", "username")
        private val OPTIONAL_ACCOUNT_KEYS = setOf("google", "otherEmails")
        private val GOOGLE_CLIENT_ID = Regex("^[0-9]+-[a-z0-9]+\\.apps\\.googleusercontent\\.com$")
    }
}
