package video.pose.app.backup

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import video.pose.app.album.ClipKey
import video.pose.app.album.CueCard
import video.pose.app.album.CueCardRow
import video.pose.app.album.CuePosition
import video.pose.app.album.MarkDrawing
import video.pose.app.album.RunMark
import video.pose.app.album.RunMarkRow
import video.pose.app.album.RunVoiceover
import video.pose.app.album.RunVoiceoverRow
import video.pose.app.album.RunVoiceoverState
import video.pose.app.album.VoiceoverInterruption
import video.pose.app.album.VoiceoverKey
import video.pose.app.album.demos.DemoCopyRow
import video.pose.app.album.demos.DemoCopyStatus
import video.pose.app.album.demos.DemoJson
import video.pose.app.chat.ChatMessageRow

class BackupRoomMetadata(
    private val dao: ClipStoreDao,
    private val home: (String) -> File,
    private val demoDirectory: (String, Long) -> File,
) : BackupMetadataPort {

    // ---- run asset rows ----

    private fun mark(row: RunMarkRow): RunMark = RunMark(
        id = row.id, riderId = row.riderId, cameraId = row.cameraId, streamId = row.streamId,
        sourcePtsUs = row.sourcePtsUs, text = row.text,
        drawing = MarkDrawing.decode(row.drawing), creator = row.creator,
        dirty = row.dirty && !row.failed, failed = row.failed, createdAtMs = row.createdAtMs,
        deleted = row.deleted,
    )

    /**
     * A voiceover is dirty only if it has neither failed nor is still a DRAFT. It counts as cached
     * unless it is FETCHED with an empty audio stem. An unknown state name makes valueOf throw.
     */
    private fun voiceover(row: RunVoiceoverRow): RunVoiceover = RunVoiceover(
        key = VoiceoverKey(row.riderId, row.sessionId, row.runId, row.id),
        creator = row.creator, cameraId = row.cameraId,
        state = RunVoiceoverState.valueOf(row.state), durationMs = row.durationMs,
        interrupted = VoiceoverInterruption.of(row.interrupted), failed = row.failed,
        dirty = row.dirty && !row.failed && row.state != RunVoiceoverState.DRAFT.name,
        cached = row.state != RunVoiceoverState.FETCHED.name || row.audioStem.isNotEmpty(),
        createdAtMs = row.createdAtMs, sentAtMs = row.sentAtMs,
    )

    /**
     * A card gets a clip only when both session and run ids are present. It gets a position only
     * when camera, stream and timestamp are all present.
     */
    private fun cue(row: CueCardRow): CueCard = CueCard(
        id = row.id, text = row.text,
        clip = if (row.sessionId != null && row.runId != null) {
            ClipKey(row.sessionId, row.runId)
        } else {
            null
        },
        pinnedForClip = row.pinned,
        pinnedAtMs = row.pinnedAtMs.takeIf { it > 0L },
        updatedAtMs = row.createdAtMs,
        position = if (row.cameraId != null && row.streamId != null && row.sourcePtsUs != null) {
            CuePosition(row.cameraId, row.streamId, row.sourcePtsUs)
        } else {
            null
        },
        doneAtMs = row.doneAtMs,
    )

    // ---- chat member contexts ----

    /**
     * Each sender's distinct `(groupId, generation)` pairs, taken from the rows that carry a
     * group id and sorted by group id, then generation.
     */
    private fun memberContextsOf(talk: List<ChatMessageRow>): Map<String, List<Pair<String, Long>>> =
        buildMap<String, MutableList<Pair<String, Long>>> {
            // Rows with a blank group id are skipped. A repeated (groupId, generation) pair for
            // the same sender is kept once.
            talk.forEach { row ->
                if (row.groupId.isNotBlank()) {
                    val member = row.sender
                    val gens = getOrPut(member) { mutableListOf() }
                    val generation = row.groupId to row.generation
                    if (generation !in gens) {
                        gens += generation
                    }
                }
            }
        }.mapValues { (_, boundaries) -> boundaries.sortedWith(compareBy({ it.first }, { it.second })) }

    private fun demoCopy(row: DemoCopyRow): BackupDemoCopyRow {
        // Every rejection below throws IllegalArgumentException, including a missing JSON field,
        // so a caller can catch a single type for a bad row.
        require(row.copyStatus == DemoCopyStatus.OFFLINE) {
            "an offline copy"
        }
        val metadata = DemoJson.decodePublished(row.metadataJson ?: throw IllegalArgumentException("metadataJson"))
        require(metadata.id == row.demoId) {
            "demoId"
        }
        // The published metadata must describe the same demo, camera, stream and version as the
        // row. Otherwise the listed files could belong to a different copy.
        require(
            metadata.cameraId == row.cameraId &&
                metadata.streamId == row.streamId,
        ) {
            "identity"
        }
        require(metadata.version == row.demoVersion) {
            "version"
        }
        val files = projectionFiles(
            projectionText = row.projectionJson ?: throw IllegalArgumentException("projectionJson"),
            demoId = row.demoId,
            attemptStamp = row.changedAtMs,
        )
        require(files.isNotEmpty()) {
            "files"
        }
        return BackupDemoCopyRow(
            demoId = metadata.id,
            title = metadata.title,
            localId = "",
            tags = emptyList(),
            uploaderId = metadata.uploader.id,
            uploaderName = metadata.uploader.name,
            sourceUrl = metadata.sourceUrl,
            version = metadata.version,
            createdAtMs = metadata.createdAtMs,
            durationUs = metadata.durationUs,
            cameraId = metadata.cameraId,
            streamId = metadata.streamId,
            files = files,
        )
    }

    private fun projectionFiles(
        projectionText: String,
        demoId: String,
        attemptStamp: Long,
    ): List<BackupDemoCopyFile> {
        val array = Json.parseToJsonElement(projectionText) as? JsonArray
            ?: throw IllegalArgumentException("projection")
        return array.mapIndexed { index, element ->
            val item = element as? JsonObject ?: throw IllegalArgumentException("projection")
            // The key set must match exactly, so an item with an extra or a missing field is
            // rejected. This also makes the getValue calls below find their keys.
            require(item.keys == PROJECTION_FIELDS) {
                "projection fields"
            }
            // Only a plain file name inside the demo directory is accepted.
            val fileName = item.text("file")
            require(
                fileName.isNotBlank() &&
                    '/' !in fileName &&
                    '\\' !in fileName &&
                    ".." !in fileName,
            ) {
                "file"
            }
            val streamId = item.text("streamId")
            require(streamId.isNotBlank()) {
                "streamId"
            }
            val timescale = item.number("timescale")
            val startTicks = item.number("startTicks")
            val startUs = item.number("startUs")
            val durationUs = item.number("durationUs")
            require(
                timescale > 0L &&
                    startTicks >= 0L &&
                    startUs >= 0L &&
                    durationUs > 0L,
            ) {
                "projection timing"
            }
            // Integer division truncates, so 1_500_999 µs becomes 1500 ms.
            BackupDemoCopyFile(
                index = index,
                durationMs = durationUs / PROJECTION_US_TO_MS,
                file = File(demoDirectory(demoId, attemptStamp), fileName),
                startTicks = startTicks,
                timescale = timescale,
                durationUs = durationUs,
            )
        }
    }

    private fun JsonObject.text(name: String): String {
        // A JSON null or a quoted string fails here.
        val value = getValue(name) as? JsonPrimitive
        require(value != null && value.isString) {
            name
        }
        return value.content
    }

    private fun JsonObject.number(name: String): Long {
        val value = getValue(name) as? JsonPrimitive
        require(value != null && !value.isString) {
            name
        }
        // A fraction such as 1.5, or a value beyond Long range, has no long value and is rejected.
        return value.longOrNull ?: throw IllegalArgumentException(name)
    }

    private companion object {
        private const val PROJECTION_US_TO_MS = 1_000L
        val PROJECTION_FIELDS = setOf(
            "file",
            "timescale",
            "startTicks",
            "startUs",
            "streamId",
            "durationUs",
        )
    }
}
