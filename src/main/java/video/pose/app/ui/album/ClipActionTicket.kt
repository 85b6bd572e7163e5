/*
 * Pins a captured scope generation, so checks and commits ask whether it is still current.
 */
package video.pose.app.ui.album

class ClipActionTicket(
    private val source: ClipActionScope,
    private val generation: Long,
) {
    fun current(): Boolean = source.current(generation)

    fun commit(decision: () -> Boolean): Boolean = source.commit(generation, decision)
}
