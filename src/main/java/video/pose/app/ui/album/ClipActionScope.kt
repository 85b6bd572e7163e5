package video.pose.app.ui.album

/** Authority for one lifetime of clip work.
 *
 * [retire] synchronously makes every prior ticket non-current. [render] does
 * the same when the scope is rendered for a different identity. [commit] runs
 * its decision under the same lock as [retire] and [render].
 */
class ClipActionScope {
    private val lock = Any()
    private var generation = 0L
    private var rendered: Any? = null
    private var active = true

    fun render(identity: Any) = synchronized(lock) {
        // Rendering the same identity again keeps existing tickets current. Only a new identity or
        // a render after [retire] invalidates them.
        if (!active || rendered != identity) {
            // addExact throws rather than wrapping, so an old ticket can never match again.
            generation = Math.addExact(generation, 1)
            active = true
            rendered = identity
        }
    }

    fun retire() = synchronized(lock) {
        generation = Math.addExact(generation, 1)
        active = false
    }

    fun revision(): Long = synchronized(lock) { generation }

    fun capture() = synchronized(lock) { ClipActionTicket(this, generation) }

    internal fun current(ticket: Long): Boolean = synchronized(lock) {
        active && generation == ticket
    }

    /**
     * The decision runs while holding the lock, so no retire or render can slip between the check
     * and the decision.
     */
    internal fun commit(ticket: Long, decision: () -> Boolean): Boolean = synchronized(lock) {
        active && generation == ticket && decision()
    }
}
