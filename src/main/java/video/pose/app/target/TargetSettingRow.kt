package video.pose.app.target

/** One row of the stored tracking-target settings. */
data class TargetSettingRow(
    val owner: String,
    val enabled: Boolean = false,
    val profileJson: String? = null,
    val imagePath: String? = null,
    val confirmedCamera: String? = null,
    val confirmedVersion: Long? = null,
    val enableRequested: Boolean = false,
    val syncError: String? = null,
    val preRollSeconds: Double = 3.0,
    val postRollSeconds: Double = 3.0,
    val targetsJson: String = "[]",
    /** Whether target annotation is on. Off by default. */
    val annotationEnabled: Boolean = false,
    /** The last confirmed selection hash, if any. */
    val confirmedSelectionHash: String? = null,
    /** The confirmed cameras, as a JSON list. */
    val confirmedCamerasJson: String = "[]",
)
