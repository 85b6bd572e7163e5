/*
 * Requires all five identity strings of a preview command to be nonblank, throwing
 * IllegalArgumentException otherwise.
 */
package video.pose.core.interval

internal fun requirePreviewIdentity(
    commandId: String,
    issuerDeviceId: String,
    cameraId: String,
    sessionId: String,
    previewId: String,
) {
    require(
        commandId.isNotBlank() && issuerDeviceId.isNotBlank() && cameraId.isNotBlank() &&
            sessionId.isNotBlank() && previewId.isNotBlank()
    ) { "a preview command's identities must be nonblank" }
}
