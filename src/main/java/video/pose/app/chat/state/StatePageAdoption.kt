/*
 * Result of adopting a state page: whether it progressed, whether it changed anything, and the
 * next position.
 */
package video.pose.app.chat.state

data class StatePageAdoption(
    val progressed: Boolean,
    val changed: Boolean,
    val next: Long
)
