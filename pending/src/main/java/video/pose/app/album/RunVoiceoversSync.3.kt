package video.pose.app.album

import androidx.room.withTransaction
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import video.pose.app.album.annotation.AnnotationRequestPrincipal
import video.pose.app.interval.PoseV2Database

class RunVoiceoversSync(
    private val db: PoseV2Database,
    private val owner: String,
) {
    private class ScopeChanged : RuntimeException()

    // The fence is still valid only while it is current and the stored cursor has its generation.
    private suspend fun valid(fence: Fence): Boolean {
        if (!current(fence)) return false
        val cursor = dao.cursor(owner)?.generation
        /**
         * Checked again after the cursor read, because that read suspends and the fence may stop
         * being current meanwhile.
         */
        return current(fence) && cursor != null && cursor == fence.generation
    }

    // Runs the block in a transaction, returning null when the fence stops being valid on the way.
    private suspend fun <T> guarded(fence: Fence, block: suspend () -> T): T? = try {
        db.withTransaction {
            if (!valid(fence)) return@withTransaction null
            // Throwing here rolls the transaction back, so the block's writes are discarded when
            // the fence changes during it.
            block().also { if (!valid(fence)) throw ScopeChanged() }
        }.takeIf { valid(fence) }
    } catch (_: ScopeChanged) {
        null
    }

    private suspend fun <T> request(fence: Fence, block: suspend () -> T): T =
        withContext(AnnotationRequestPrincipal(fence.principal)) { block() }

    private fun matches(row: RunVoiceoverRow, wire: VoiceoverWire): Boolean =
        keyOf(row) == wire.key &&
            row.creator == wire.creator &&
            row.cameraId == wire.cameraId &&
            row.durationMs == wire.durationMs &&
            row.audioBytes == wire.audioBytes &&
            row.audioSha256 == wire.audioSha256 &&
            row.face().takeUnless { row.faceOmitted } == wire.face

    private fun createOf(row: RunVoiceoverRow, thread: JsonObject? = null): VoiceoverCreate {
        val key = keyOf(row)
        return VoiceoverCreate(
            key = key,
            cameraId = row.cameraId,
            durationMs = row.durationMs,
            audioByteLength = row.audioBytes,
            audioSha256 = row.audioSha256,
            audioParts = parts(row.audioBytes),
            timeline = row.timeline.orEmpty(),
            face = row.face().takeUnless { row.faceOmitted },
            skippedFaceParts = if (row.faceOmitted) (0 until row.facePartsDone).toList() else emptyList(),
            thread = thread,
        )
    }

}
