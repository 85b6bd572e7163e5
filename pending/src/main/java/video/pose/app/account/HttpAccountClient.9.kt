package video.pose.app.account

import kotlinx.serialization.Serializable

class HttpAccountClient {

    @Serializable
    private data class GoogleLinkBody(val idToken: String)

    /**
     * Code and choice default to null, so callers can leave them out.
     */
    @Serializable
    private data class GoogleSignInBody(
        val idToken: String,
        val expectedPrincipal: PrincipalBody,
        val code: String? = null,
        val choice: String? = null,
    )

    @Serializable
    private data class HintBody(val hint: String)
}
