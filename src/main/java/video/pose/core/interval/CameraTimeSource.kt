/*
 * Supplies current camera time through one lambda-implementable method.
 */
package video.pose.core.interval

fun interface CameraTimeSource { fun now(): CameraInstant }
