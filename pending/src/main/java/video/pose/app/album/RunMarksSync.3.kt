package video.pose.app.album

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import video.pose.app.album.annotation.AnnotationAudioRemote
import video.pose.app.speech.SpeechPrincipal

class RunMarksSync(
    private val remote: RunMarksRemote,
    private val audioRemote: AnnotationAudioRemote? = null,
    private val threadExtensions: suspend (List<RunMarkRow>) -> Map<List<String>, JsonObject> = { emptyMap() },
) {
    @Volatile
    private var roundExtensions: Map<List<String>, JsonObject>? = null

    // Sends pending marks in up to 20 rounds; false when a round cannot be completed.
    private suspend fun push(
        expected: SpeechPrincipal,
        beforeRemote: suspend () -> Unit,
        afterRemote: suspend () -> Unit,
    ): Boolean {
        repeat(20) {
            requireCurrent(expected)
            val batch = principalTransaction(expected) { pushBatch(expected) }
            if (batch.isEmpty()) return true
            roundExtensions = try {
                // Only rows with seq 0 get extensions; this round's map replaces the previous one.
                threadExtensions(batch.filter { row -> row.seq == 0L })
            } catch (failure: CancellationException) {
                throw failure
            } catch (_: Exception) {
                return false
            }
            beforeRemote()
            requireCurrent(expected)
            val (sendable, broken) = batch.partition(::sendable)
            if (broken.isNotEmpty()) principalTransaction(expected) { markBroken(broken, expected) }
            for (group in groups(sendable)) {
                requireCurrent(expected)
                val audioWork = group.filter { row -> row.audioBytes > 0L && row.seq == 0L }
                for (row in audioWork) {
                    requireCurrent(expected)
                    if (!samePrincipal(row, expected)) return false
                    // Without audioRemote the result is null, which counts as refusal, so unstaged
                    // audio ends the push.
                    val accepted = audioRemote?.stage(row, expected) == true
                    if (!accepted) return false
                    requireCurrent(expected)
                }
                val ops = group.flatMap { row -> opsOf(row) }
                if (ops.isEmpty()) {
                    principalTransaction(expected) { pushGroup(group, expected) }
                } else {
                    requireCurrent(expected)
                    // A null answer ends the push before the group is recorded locally.
                    val answer = remote.push(ops, expected) ?: return false
                    requireCurrent(expected)
                    principalTransaction(expected) { pushAnswer(answer, group, expected) }
                    afterRemote()
                    requireCurrent(expected)
                }
            }
        }
        // Reached only after 20 non-empty rounds; an empty batch returns true earlier, skipping
        // poke.
        poke()
        return true
    }
}
