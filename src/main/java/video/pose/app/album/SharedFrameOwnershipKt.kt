@file:JvmName("SharedFrameOwnershipKt")

package video.pose.app.album

import kotlinx.serialization.json.JsonElement

/**
 * The seq check is strict: an answer at exactly sentBase proves nothing. A decode failure on
 * either side returns false.
 */
fun frameWriteProved(answer: ClipMetadataPushResult.Written, sentBase: Long, sent: JsonElement): Boolean =
    // Proved only when the answer carries no `at`, landed past the base the push
    // was sent from, and echoes back the same frame that was sent.
    if (answer.at != null || answer.seq <= sentBase) false
    else try {
        // Compare as decoded FRAME VALUES, not bytes.
        ClipMetadataItems.decodeFrame(answer.value) == ClipMetadataItems.decodeFrame(sent)
    } catch (e: Throwable) {
        // A missing or unreadable `value` is no proof.
        false
    }
