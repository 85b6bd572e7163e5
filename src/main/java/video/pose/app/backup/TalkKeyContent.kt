/*
 * Holds one key entry's identifiers and public key text as a kotlinx-serializable record.
 */
package video.pose.app.backup

import kotlinx.serialization.Serializable

/**
 * Generation, role and name default to null, so input omitting them still decodes.
 */
@Serializable
data class TalkKeyContent(
    val namespace: String,
    val entryId: String,
    val logicalId: String,
    val groupId: String,
    val generation: Long? = null,
    val deviceId: String,
    val role: String? = null,
    val name: String? = null,
    val publicSpki: String,
)
