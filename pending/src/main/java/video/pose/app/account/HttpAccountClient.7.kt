package video.pose.app.account

import kotlinx.serialization.Serializable

/**
 * All network access goes through the three injected functions: JSON posts, byte uploads with
 * headers, and byte downloads.
 */
internal class HttpAccountClient(
    private val gatewayPost: (path: String, jsonBody: String) -> GatewayResponse,
    private val postBytes: (path: String, bytes: ByteArray, contentType: String, headers: Map<String, String>) -> GatewayResponse,
    private val getBytes: (path: String, headers: Map<String, String>) -> GatewayResponse,
) : AccountClient {

    // Serializable request bodies that carry account identifiers, codes and principals.
    @Serializable
    private data class CodeOnlyBody(val code: String)

    @Serializable
    private data class AddEmailCodeBody(val email: String, val lang: String)

    /**
     * Unlike CodeOnlyBody, this sends the identifier and expected principal with the code.
     */
    @Serializable
    private data class CodeBody(val identifier: String, val code: String, val expectedPrincipal: PrincipalBody)

}
