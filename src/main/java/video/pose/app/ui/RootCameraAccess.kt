package video.pose.app.ui

import androidx.compose.runtime.State

import video.pose.app.ui.people.AccessChoice
import video.pose.app.ui.people.CameraAccess
import video.pose.app.ui.people.CameraAccessEdit
import video.pose.app.ui.people.PersonRow

/**
 * The two State fields let readers observe changes; cameraAccess may be null.
 */
class RootCameraAccess(
    val cameraAccess: CameraAccess?,
    val editAccess: (CameraAccessEdit) -> Unit,
    val people: List<PersonRow>,
    val accessChoices: List<AccessChoice>,
    val accessNoticeState: State<String>,
    val rosterMinutesAgoState: State<Int>,
)
