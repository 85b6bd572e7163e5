/*
 * Holds one import's state as an immutable value: identifiers, origin and stage, progress and
 * failure, flags, clip metadata, and optional source and probe details. Callers may omit any
 * defaulted field, but cancelled, playableLocally and published must always be given.
 */
package video.pose.app.album.imports

import video.pose.app.album.ClipKey

data class ImportStatus(
    val importId: String,
    val key: ClipKey,
    val cameraId: String,
    val streamId: String,
    val origin: ImportOrigin,
    val stage: ImportStage,
    val percent: Int?,
    val failure: String?,
    val restartRequired: Boolean = false,
    val waitingForPower: Boolean = false,
    val cancelled: Boolean,
    val deleting: Boolean = false,
    val playableLocally: Boolean,
    val published: Boolean,
    val title: String,
    val takenAtMs: Long,
    val durationUs: Long?,
    val doneAssets: Int = 0,
    val totalAssets: Int = 0,
    val sourceUri: String? = null,
    val channelId: String? = null,
    val folderId: String? = null,
    val audio: Boolean = false,
    val sourceSizeBytes: Long = 0,
    val probeDurationUs: Long? = null,
    val outputBytes: Long = 0,
    val attempt: Int = 0,
)
