/*
 * Value carrying one outgoing chat message with its group, day and language; the last three fields
 * default to null.
 */
package video.pose.app.summary

import java.time.LocalDate

data class ChatSend(
    val group: String,
    val dayStartMs: Long,
    val day: LocalDate?,
    val text: String,
    val lang: String,
    val timeZone: String?,
    val sourceVersion: Long? = null,
    val intent: String? = null,
    val factId: String? = null,
)
