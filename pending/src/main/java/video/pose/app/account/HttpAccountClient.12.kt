package video.pose.app.account

import kotlinx.serialization.Serializable

class HttpAccountClient {

    /**
     * Sealed, so a when over Reply covers all four cases without an else branch.
     */
    private sealed interface Reply {
        class Status(val status: Int, val text: String) : Reply
        class Body(val text: String) : Reply
        data object Anonymous : Reply
        data object Off : Reply
    }

    /**
     * Property names become the serialized keys, so renaming one changes the request body.
     */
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
}
