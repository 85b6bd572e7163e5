/*
 * Calls retire before a publication whose identity differs from the last admitted record, and
 * reopen after publications while retired, keeping state between the before and after calls.
 */
package video.pose.app.media.originals

/**
 * 发布事务观察者：身份发生变化的发布前先 [retire]，发布后再 [reopen]。
 * 未退休时，transient 删除与同逻辑记录的更替不触发退休。
 */
internal class IdentityRetirementObserver(
    private val retire: () -> Unit,
    private val reopen: () -> Unit,
) : OriginalsNamespace.PublicationObserver {
    /**
     * Last non-null published record; a null publication leaves it unchanged.
     */
    private var admitted: OriginalsRecord? = null

    // 起始为退休态，直到首次带记录的发布之后才解除。
    private var retired = true

    /**
     * The ticket-only overload does nothing.
     */
    override fun before(ticket: OriginalsNamespace.PublicationTicket) {}

    override fun before(
        ticket: OriginalsNamespace.PublicationTicket,
        next: OriginalsRecord?,
        cause: OriginalsNamespace.PublicationCause,
    ) {
        val held = admitted
        if (!retired) {
            if (next == null && cause == OriginalsNamespace.PublicationCause.TRANSIENT) return
            if (next != null && held != null && held.sameLogicalAs(next)) return // 同逻辑记录：不视为身份变更
        }
        // 其余情况：先退休。
        retired = true
        retire()
    }

    override fun after(publication: OriginalsNamespace.PublicationSnapshot) {
        val held = publication.record?.also { admitted = it }
        if (!retired) return
        // 有记录才解除退休态；reopen 在退休态下总会调用。
        if (held != null) retired = false
        // A null record keeps retired set, so the next before retires again.
        reopen()
    }
}
