package video.pose.app.chat

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import video.pose.app.album.threads.VIDEO_THREADS_HEADER

const val SCOPE_GROUP_CHANGED = "group_changed"
const val ACCOUNT_CHANGED = "account_changed"
const val CHANNEL_ARCHIVED = "channel_archived"

const val PIN_LIMIT = "pin_limit"

/**
 * Feed requests reuse the album threads header map.
 */
val VIDEO_THREADS_FEED_HEADER: Map<String, String> = VIDEO_THREADS_HEADER

// request ids in and ids out, none lost.
fun validBoundResults(
    sent: List<ChatPushMessage>,
    results: List<ChatPushResult>,
): Boolean {
    // Results must pair one-to-one with the sent messages, in the same order.
    if (results.size != sent.size) return false
    return results.indices.all { i ->
        val result = results[i]
        result.id == sent[i].id && when {
            // An error result must carry no seq and no duplicate or purged flag.
            result.error != null -> result.seq == null && !result.duplicate && !result.purged
            // A purged result without an error has no seq and is never a duplicate.
            result.purged -> result.seq == null && !result.duplicate
            // A stored message needs a positive seq below 2^53.
            result.seq != null -> result.seq in 1L until (1L shl 53)
            else -> false
        }
    }
}

/**
 * Size in UTF-8 bytes of the re-serialized envelope and sig object; an envelope that is not valid
 * JSON throws.
 */
fun pushMessageBytes(message: ChatPushMessage): Int =
    buildJsonObject {
        put("envelope", Json.parseToJsonElement(message.envelope))
        put("sig", message.sig)
    }.toString().toByteArray().size
