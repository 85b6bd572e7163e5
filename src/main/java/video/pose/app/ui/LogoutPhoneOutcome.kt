package video.pose.app.ui

import video.pose.app.AppGraph
import video.pose.app.account.PhoneReset

/** Logs this phone out through the app graph. */
suspend fun logoutPhoneOutcome(graph: AppGraph): PhoneReset.Outcome = graph.logoutPhone()
