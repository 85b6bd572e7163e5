/*
 * Tracks started providers by token and keeps at most one attached: the most recently started one,
 * unless the user has switched it off. start and stop update membership and reconcile immediately.
 * setUserOff and rebound run their reconcile through onMain and re-attach even an unchanged
 * provider.
 */
package video.pose.app.media.proof

/**
 * 開始済み provider のうち最後に始まった 1 つだけを attach する状態機械です。
 *
 * ユーザーが明示的に off にしている間は attach せず、attach 済みなら detach する。
 */
class ProofActivityPresence<P : Any>(
    private val onMain: (() -> Unit) -> Unit,
    private val attach: (P, String) -> Unit,
    private val detach: (String) -> Unit,
    private val onVisible: (Boolean) -> Unit,
) {
    /**
     * Insertion order makes values.lastOrNull() the latest started provider still present;
     * starting an existing token again is rejected and keeps its old position.
     */
    private val started = LinkedHashMap<Any, P>()
    private var applied: P? = null

    @Volatile var visible = false
        private set
    @Volatile var attached = false
        private set
    @Volatile var providerAvailable = false
        private set
    @Volatile private var userOffFlag = false

    val userOff: Boolean get() = userOffFlag

    fun start(token: Any, provider: P): Boolean {
        if (token in started) return false
        started[token] = provider
        membershipChanged("activity_start")
        return true
    }

    fun stop(token: Any): Boolean {
        if (started.remove(token) == null) return false
        membershipChanged("activity_stop")
        return true
    }

    fun setUserOff(off: Boolean) = onMain {
        userOffFlag = off
        reconcile("command", allowSameProvider = true)
    }

    /** bind 時に現在の provider を（同一でも）再 attach する。 */
    fun rebound() = onMain { reconcile("bind", allowSameProvider = true) }

    private fun membershipChanged(reason: String) {
        visible = started.isNotEmpty()
        providerAvailable = visible
        reconcile(reason, allowSameProvider = false)
        onVisible(visible)
    }

    private fun reconcile(reason: String, allowSameProvider: Boolean) {
        val next = if (userOffFlag) null else started.values.lastOrNull()
        if (next != null) {
            if (allowSameProvider || applied !== next) {
                attach(next, reason)
                applied = next
                attached = true
            }
        } else if (attached || (allowSameProvider && userOffFlag && reason == "command")) {
            detach(reason)
            applied = null
            attached = false
        }
    }
}
