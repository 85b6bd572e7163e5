/*
 * Capabilities that a CapabilityAnswer.Granted names as granted.
 */
package video.pose.app.calls

enum class Capability { MIC, CAMERA, SCREEN }
