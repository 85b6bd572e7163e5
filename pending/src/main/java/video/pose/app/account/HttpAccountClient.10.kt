package video.pose.app.account

import kotlinx.serialization.Serializable

class HttpAccountClient {

    // JSON request bodies sent to the account API.
    @Serializable
    private data class IdentifierCodeBody(
        val identifier: String,
        val lang: String,
        val purpose: String,
    )

    @Serializable
    private data class LangBody(val lang: String)

    /**
     * Under kotlinx.serialization defaults, a null account is omitted unless the encoder sets
     * encodeDefaults.
     */
    @Serializable
    private data class NameBody(val name: String, val account: String? = null)
}
