package video.pose.app.backup

import kotlinx.serialization.Serializable

/**
 * The editable facts of one review clip: refs, the entry/logical ids,
 * angle order, the run trim and the clip marks.
 */
@Serializable
data class ReviewClipContent(
    val namespace: String,
    val entryId: String,
    val logicalId: String,
    val sessionId: String,
    val runId: String,
    val riderId: String? = null,
    val title: String? = null,
    val tags: List<String> = emptyList(),
    val note: String? = null,
    val favourite: Boolean = false,
    val startedWallEpochMs: Long? = null,
    val angles: List<ReviewAngleContent> = emptyList(),
    val runTrim: RunTrimContent? = null,
    val marks: List<ReviewMarkContent> = emptyList(),
)
