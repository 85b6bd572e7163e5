/*
 * Supplies the rider's current time anchor that echo responses report.
 */
package video.pose.core.interval

interface RiderTimeSource {
  fun now(): TimeAnchor
}
