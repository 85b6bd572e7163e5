package video.pose.app.account

import kotlinx.serialization.Serializable

class HttpAccountClient {

    @Serializable
    private data class PrincipalBody(
        val deviceId: String,
        val accountId: String,
        val bindingVersion: Long,
    ) {
        companion object {
            fun of(value: AccountServerPrincipal): PrincipalBody {
                // Blank ids or a binding version of zero or less throw IllegalArgumentException,
                // so a body built here never carries such a principal.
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
}
