/*
 * Camera banner kinds; CameraRules.banner gives PERMISSION only for a denied camera.
 */
package video.pose.app.calls

enum class CameraBanner { PERMISSION }
