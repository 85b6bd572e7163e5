/*
 * Plain enum of exactly two roles, RIDER and CAMERA, with no data attached.
 */
package video.pose.core.protocol

enum class DeviceRole {
    RIDER,
    CAMERA,
}
