/*
 * Holds a nullable turn id, an optional stage, and a stopped flag that defaults to false.
 */
package video.pose.app.support

data class StreamUi(
    val turnId: String?,
    val stage: String? = null,
    val stopped: Boolean = false,
)
