package video.pose.core.camera

import video.pose.core.internet.CloudCameraSettings

/** Default settings sync: does nothing. */
internal val defaultSyncSettings: suspend (String, CloudCameraSettings) -> Unit = { _, _ -> }
