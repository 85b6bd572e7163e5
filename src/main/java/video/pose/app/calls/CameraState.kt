/*
 * Camera states that CameraRules maps to enablement, banners, tap actions and restore results.
 */
package video.pose.app.calls

enum class CameraState { OFF, STARTING, ON, DENIED, UNAVAILABLE }
