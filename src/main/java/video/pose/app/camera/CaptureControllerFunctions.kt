@file:JvmName("CaptureControllerKt")

package video.pose.app.camera

import video.pose.core.interval.RunKey

/** A local facing grant applies when there is demand and every demanding run belongs to the grant's session. */
fun localFacingApplies(grant: CaptureController.LocalFacingGrant, demand: Set<RunKey>?): Boolean =
    !demand.isNullOrEmpty() && demand.all { it.sessionId == grant.sessionId }
