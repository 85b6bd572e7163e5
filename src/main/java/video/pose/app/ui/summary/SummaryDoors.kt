package video.pose.app.ui.summary

import video.pose.app.summary.DaySummaryLink

/**
 * What each quoted reference does. Each returns whether the app took the request; by default
 * nothing is taken.
 */
class SummaryDoors(
    val openRun: (DaySummaryLink.Run) -> Boolean = { false },
    val openDemo: (DaySummaryLink.Demo) -> Boolean = { false },
)
