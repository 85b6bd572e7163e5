/*
 * Holds one queued key that take() hands over only after ended(). The first hint that differs from
 * the current key wins: with current a, hints b then c keep b, and take() returns b once ended()
 * is called.
 */
package video.pose.app.rider

class DelayFollow(current: String?) {
    private var current = current
    private var next: String? = null
    private var over = false

    fun start(key: String?) {
        current = key
        next = null
        over = false
    }

    fun hint(key: String?) {
        if (key == null || key == current) return
        if (next == null) next = key
    }

    fun cancel() {
        next = null
        over = false
    }

    fun ended() {
        over = true
    }

    fun take(): String? {
        val key = next ?: return null
        if (!over) return null
        current = key
        next = null
        over = false
        return key
    }
}
