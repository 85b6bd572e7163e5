/*
 * Two scopes for camera access: every camera, or a chosen set.
 */
package video.pose.app.interval

enum class CameraAccessMode {
    ALL,

    SELECTED,
}
