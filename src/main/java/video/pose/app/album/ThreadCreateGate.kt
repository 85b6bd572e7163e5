/*
 * Pairs a hold flag with an optional JSON extension object.
 */
package video.pose.app.album

import kotlinx.serialization.json.JsonObject

data class ThreadCreateGate(
    val hold: Boolean,
    val extension: JsonObject?,
) {
    companion object {
        /**
         * Default gate with no hold and no extension.
         */
        val LEGACY = ThreadCreateGate(hold = false, extension = null)
    }
}
