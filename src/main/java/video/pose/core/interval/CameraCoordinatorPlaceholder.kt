/*
 * Declares an empty class with no members or behavior.
 */
package video.pose.core.interval

class CameraCoordinatorPlaceholder
