/*
 * Serializable reply holding an optional screen slot and revision, both defaulting.
 */
package video.pose.app.calls

import kotlinx.serialization.Serializable

@Serializable
data class ScreenAnswer(val screen: ScreenSlot? = null, val screenRevision: Long = 0)
