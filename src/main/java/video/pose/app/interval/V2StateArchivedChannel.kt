package video.pose.app.interval

import java.io.IOException
import video.pose.core.interval.V2BackendException

/** Signals that the v2 state channel is archived, carrying the backend refusal. */
internal class V2StateArchivedChannel(val refusal: V2BackendException) :
    IOException("v2 state channel archived")
