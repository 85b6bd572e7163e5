/*
 * Holds one chat member's record; only device and role are required, and every other field is
 * nullable, most defaulting to null so callers can omit them.
 */
package video.pose.app.chat

/**
 * Data-class equality compares every field, so two records that differ only in seenAgoMs are
 * unequal.
 */
data class ChatMember(
    val device: String,
    val role: String,
    val personName: String?,
    val publicSpki: String?,
    val cameraOk: Boolean? = null,
    val cameraRevision: Long? = null,
    val keyState: String? = null,
    val cameraAccess: CameraAccessWire? = null,
    val account: String? = null,
    val phoneName: String? = null,
    val model: String? = null,
    val seenAgoMs: Long? = null,
    val person: String? = null,
    val local: MemberLocal? = null,
)
