package video.pose.app.album

import video.pose.app.album.imports.ImportFailure
import video.pose.app.album.imports.ImportJobStatus
import video.pose.app.album.imports.ImportStage

/**
 * One import-job progress row.
 */
data class ImportProgress(
    val importId: String,
    val stage: ImportStage,
    val status: ImportJobStatus,
    val percent: Int,
    val doneAssets: Int = 0,
    val totalAssets: Int = 0,
    val failure: String? = null,
    /** True when the import must be restarted. */
    val restartRequired: Boolean = false,
    /** True while the import is waiting for a recording. */
    val waitingForRecording: Boolean = false,
    /** True while the import is waiting for power. */
    val waitingForPower: Boolean = false,
    val sourceUri: String? = null,
    val folderId: String? = null,
    val durationUs: Long? = null,
    /** Source size and output size in bytes. */
    val sourceSizeBytes: Long = 0L,
    val outputBytes: Long = 0L,
    val attempt: Int = 0,
) {
    /** A permanent failure before enrolling that does not call for a restart. */
    val refused: Boolean
        get() = status == ImportJobStatus.FAILED && !restartRequired &&
            stage < ImportStage.ENROLLING && ImportFailure.permanent(failure)
}
