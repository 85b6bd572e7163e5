package video.pose.app.account

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import video.pose.core.i18n.Langs

class HttpAccountClient {
    /**
     * POST /account/devices/hint; the reply is read by [decodeHint].
     */
    suspend fun deviceHint(hint: String): AccountResult<String?> {
        val body = Json.encodeToString(HintBody.serializer(), HintBody(hint))
        val reply = ask("POST", "/account/devices/hint", body)
        return reply.fold(::decodeHint)
    }

    private fun decodeHint(text: String): String? {
        val root = fields(text, setOf("bound", "account", "succeeded"))
        // A reply with bound false or missing fails, even if an account is present.
        require(boolean(root, "bound")) { "bound" }
        // The account is decoded only to validate it.
        decodeAccount(objectField(root, "account"))
        return textOrNull(root, "succeeded")
    }

    /**
     * GET /account/providers. `google` is null or an object that lists only
     * `clientId`. `methods` and `username` are optional; a missing `username`
     * counts as true.
     */
    suspend fun providers(): AccountResult<Providers> {
        val reply = ask("GET", "/account/providers", null, retry = true)
        return reply.fold { body ->
            val root = objectOf(body)
            // The key must be present even when its value is null. A reply with no `google` key
            // fails, while `"google": null` yields a Providers with no client id.
            require("google" in root.keys) { "fields" }
            val methods = root["methods"]?.let {
                val arr = it as? JsonArray ?: throw IllegalArgumentException("methods")
                arr.map { item ->
                    val s = item as? JsonPrimitive ?: throw IllegalArgumentException("methods")
                    // Each entry must be a JSON string, not a number or bool. Duplicates collapse
                    // in the set, and an absent key leaves methods null rather than empty.
                    if (!s.isString) throw IllegalArgumentException("methods")
                    s.content
                }.toSet()
            }
            // username must be a JSON boolean. A quoted "true" or a number throws, and an absent
            // key leaves null, which `!= false` turns into true.
            val hasUsername = root["username"]?.let {
                (it as? JsonPrimitive)?.takeIf { p -> !p.isString }?.booleanOrNull
                    ?: throw IllegalArgumentException("username")
            }
            val google = root["google"]
            // Only a JSON null means "no Google". Any other non-object value throws below.
            if (google == JsonNull) Providers(null, methods, hasUsername != false)
            else {
                if (google !is JsonObject) throw IllegalArgumentException("google")
                // Any field besides the client id fails the decode.
                require(google.keys == setOf("clientId")) { "fields" }
                val clientId = text(google, "clientId")
                require(GOOGLE_CLIENT_ID.matches(clientId)) { "clientId" }
                Providers(clientId, methods, hasUsername != false)
            }
        }
    }

    /**
     * POST /account/google/sign-in. [choice], when given, must be "google".
     */
    suspend fun googleSignIn(
        idToken: String,
        code: String,
        expectedPrincipal: AccountServerPrincipal?,
        choice: String? = null,
    ): AccountResult<AccountLoginReply> {
        // This is checked before the body is built, so a bad choice never reaches the server.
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
    suspend fun googleChallenge(
        idToken: String,
        lang: String,
        expectedPrincipal: AccountServerPrincipal?,
    ): AccountResult<CodeSent> {
        // An unknown language throws here, before any request is sent.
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

    suspend fun linkGoogle(idToken: String): AccountResult<AccountState.Bound> {
        val body = Json.encodeToString(GoogleLinkBody.serializer(), GoogleLinkBody(idToken))
        val reply = ask("POST", "/account/google/link", body)
        return reply.fold(::decodeBound)
    }

    suspend fun unlinkGoogle(): AccountResult<AccountState.Bound> {
        // The unlink call carries no fields, only an empty JSON object.
        val reply = ask("POST", "/account/google/unlink", "{}")
        return reply.fold(::decodeBound)
    }

    suspend fun requestAddEmailCode(email: String, lang: String): AccountResult<CodeSent> {
        require(Langs.isLang(lang)) { "lang" }
        val body = Json.encodeToString(AddEmailCodeBody.serializer(), AddEmailCodeBody(email, lang))
        val reply = ask("POST", "/account/email/add/code", body)
        return reply.fold(::decodeCodeSent)
    }
}
