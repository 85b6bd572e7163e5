package video.pose.core.command

import kotlinx.serialization.Serializable

/**
 * A page of pending commands. [nextAfter] is the cursor to request the following page from;
 * [more] says another page exists.
 */
@Serializable
data class PendingPage(
    val commands: List<CommandProjection> = emptyList(),
    val nextAfter: Long = 0,
    val more: Boolean = false,
)
