package video.pose.app.ui

import video.pose.app.rider.RiderControl

/** Maps a rider [RiderControl.View] to the root's rider facts. */
fun riderFactsFromView(view: RiderControl.View): RootRiderFacts = rootRiderFacts(view)
