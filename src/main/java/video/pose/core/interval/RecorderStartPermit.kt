/*
 * Gates recorder starts with two separate checks: isValid follows revocation up the parent chain,
 * while authorized runs an optional fence and stays false once that fence fails.
 */
package video.pose.core.interval

import video.pose.core.util.AtomicBool

/** Permit to start a recorder, optionally guarded by a fence and a parent permit. */
public class RecorderStartPermit internal constructor(
    public val executionId: Long, public val selection: CaptureSelection,
    private val fence: (() -> Boolean)?) {
    internal constructor(executionId: Long, selection: CaptureSelection) : this(executionId, selection, null)

    private val allowed = AtomicBool(true)
    // Once the fence fails, the permit stays unauthorized.
    private val withdrawn = AtomicBool(false)
    private var parent: RecorderStartPermit? = null
    /**
     * A fence that returns false or throws marks the permit withdrawn, so later reads return false
     * without calling the fence again.
     */
    val authorized: Boolean get() {
        if (fence == null) return true
        if (withdrawn.get()) return false
        val current = try { fence.invoke() } catch (e: Exception) { false }
        if (!current) withdrawn.set(true)
        return current
    }

    public val isValid: Boolean get() = allowed.get() && parent?.isValid != false
    /**
     * The child's fence reads this permit's authorized, so a fence failure here also makes each
     * child unauthorized on its next read.
     */
    public fun child(executionId: Long, selection: CaptureSelection): RecorderStartPermit =
        RecorderStartPermit(executionId, selection) { authorized }.also { it.parent = this }
    internal fun revoke() = allowed.set(false)
}
