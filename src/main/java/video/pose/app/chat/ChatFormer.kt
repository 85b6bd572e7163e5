/*
 * Pairs a device with its public SPKI string; account defaults to null.
 */
package video.pose.app.chat

data class ChatFormer(
    val device: String,
    val publicSpki: String,
    val account: String? = null,
)
