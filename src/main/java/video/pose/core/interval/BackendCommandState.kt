/*
 * Serializable state of a backend command, either accepted or asserted.
 */
package video.pose.core.interval

import kotlinx.serialization.Serializable

@Serializable
enum class BackendCommandState { ACCEPTED, ASSERTED }
