package video.pose.core.target

import kotlinx.serialization.Serializable

/**
 * What a target carries from its run: the owner, the session, the profile
 * and version that ran, the algorithm version, and the pre-roll/post-roll
 * margins, plus the target label and annotation state.
 */
@Serializable
data class FrozenTarget(
    val ownerDeviceId: String,
    val sessionId: String,
    val runId: String,
    val profileId: String,
    val profileVersion: Long,
    val algorithmVersion: Int,
    val label: String,
    val preRollUs: Long,
    val postRollUs: Long,
    val annotationEnabled: Boolean = false,
) {
    /**
     * Every construction runs these checks, including copy() and deserialization, so an invalid
     * FrozenTarget throws IllegalArgumentException and is never created.
     */
    init {
        require(ownerDeviceId.isNotBlank() && sessionId.isNotBlank() && runId.isNotBlank()) {
            "a frozen target names its owner and run"
        }
        require(profileId.isNotBlank()) { "a frozen target names its profile" }
        // Zero is rejected because versions start at 1.
        require(profileVersion >= 1) { "a frozen profile version starts at 1" }
        require(algorithmVersion >= 1) { "a frozen algorithm version starts at 1" }
        require(TargetProfile.validLabel(label)) { "a frozen target label is 1..80 characters" }
        // Zero is allowed and means no pre-roll or post-roll margin.
        require(preRollUs >= 0 && postRollUs >= 0) {
            "frozen roll margins are nonnegative microseconds"
        }
    }
}
