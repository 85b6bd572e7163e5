package video.pose.app.album

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import video.pose.app.interval.PoseV2Database
import video.pose.app.service.PoseBattery

/**
 * Replays annotation sync after group fence changes.
 *
 * Change requests are conflated; each drained request resets the metadata, marks
 * and voiceover cursors and the comparisons, then resumes them.
 */
class AnnotationReplay internal constructor(
    db: PoseV2Database,
    owner: String,
    scope: CoroutineScope,
    private val epoch: AtomicLong,
    private val metadata: ClipMetadataSync,
    private val marks: RunMarksSync,
    private val voiceovers: RunVoiceoversSync,
    private val resetComparisons: suspend () -> Unit = {},
    private val resumeComparisons: () -> Unit = {},
    private val readAdmissionChanged: () -> Unit = {},
) {
    // Conflated, so changes arriving while a replay runs collapse into one further replay.
    private val requests = Channel<Unit>(Channel.CONFLATED)

    init {
        scope.launch {
            for (@Suppress("UNUSED_VARIABLE") request in requests) {
                // All cursors and comparisons are reset before anything resumes.
                metadata.resetCursor()
                marks.resetCursor()
                voiceovers.resetCursor()
                resetComparisons()
                resume()
            }
        }
        scope.launch {
            // Only the set of group, generation and role counts; row order and other columns never
            // trigger a replay.
            db.chatDao().groupFencesFlow(owner)
                .map { rows -> rows.map { Triple(it.groupId, it.generation, it.role) }.toSet() }
                .distinctUntilChanged()
                .collect { changed() }
        }
        // Queues an initial replay; the flow's first emission queues another, which may merge with
        // it.
        changed()
    }

    /**
     * Advances the epoch and notifies read admission before queuing a replay request.
     */
    fun changed() {
        PoseBattery.count("album.replay")
        epoch.incrementAndGet()
        readAdmissionChanged()
        requests.trySend(Unit)
    }

    fun resume() {
        metadata.poke()
        marks.poke()
        voiceovers.poke()
        resumeComparisons()
    }
}
