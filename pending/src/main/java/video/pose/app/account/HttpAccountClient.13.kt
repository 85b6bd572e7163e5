package video.pose.app.account

import kotlinx.serialization.Serializable

class HttpAccountClient {
    // Serializable request bodies sent to the account server.
    @Serializable
    private data class ResetBody(val reset: Boolean)

    @Serializable
    private data class ResolveBody(val source: PrincipalBody, val expectedPrincipal: PrincipalBody)

    /**
     * Password is optional and defaults to null when only a username is sent.
     */
    @Serializable
    private data class UsernameBody(val username: String, val password: String? = null)
}
