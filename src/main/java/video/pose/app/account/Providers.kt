/*
 * Immutable value holding login options: an optional Google client id, an optional set of method
 * names and a username flag.
 */
package video.pose.app.account

/**
 * Only googleClientId has no default; methods defaults to null and username to true.
 */
data class Providers(
    val googleClientId: String?,
    val methods: Set<String>? = null,
    val username: Boolean = true,
)
