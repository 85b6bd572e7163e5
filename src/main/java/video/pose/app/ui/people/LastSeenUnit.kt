/*
 * Units for LastSeen, paired there with a count n defaulting to zero.
 */
package video.pose.app.ui.people

enum class LastSeenUnit { MINUTES, HOURS, YESTERDAY, DATE }
