/*
 * Comparator ordering transfer jobs by ascending startedAt, smallest value first.
 */
package video.pose.core.rider

internal val byStartedAt = compareBy<RiderCore.TransferJob> { it.startedAt }
