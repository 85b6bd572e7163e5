package video.pose.app.ui

import video.pose.app.AppGraph
import video.pose.app.account.PhoneReset

/** Resets this phone through the app graph. */
suspend fun resetPhoneOutcome(graph: AppGraph): PhoneReset.Outcome = graph.resetPhone()
