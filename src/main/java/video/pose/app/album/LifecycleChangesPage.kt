/*
 * Holds one page of lifecycle changes with two optional cursor strings.
 */
package video.pose.app.album

data class LifecycleChangesPage(
    val items: List<LifecycleChange>,
    val cursor: String?,
    val next: String?,
)
