package video.pose.app.ui

import video.pose.app.ui.home.Face
import video.pose.app.ui.home.PhoneRow

/**
 * Snapshot of the home state the root reads: the phone rows and this camera's face.
 */
data class RootHomeFacts(
    val phones: List<PhoneRow> = emptyList(),
    val local: Face.ThisCamera? = null,
)
