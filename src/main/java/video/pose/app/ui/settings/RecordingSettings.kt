package video.pose.app.ui.settings

import video.pose.app.ui.people.CameraAccess

/** Recording controls. */
class RecordingSettings(val onRecordSound: (Boolean) -> Unit = {}, val maxDurationSeconds: Int = 60, val onMaxDuration: (Int) -> Unit = {}, val countdownSeconds: Int = 5, val onCountdown: (Int) -> Unit = {}, val cameraAccess: CameraAccess = CameraAccess(true, emptySet()), val onWhoCanUseCamera: () -> Unit = {})
