package video.pose.app.chat

/**
 * A boolean flag backed by a [ThreadLocal]; an unset value reads as
 * false.
 */
private class HeldFlag(private val local: ThreadLocal<Boolean>) {
    /**
     * Each thread sees its own value, and an unset null reads as false.
     */
    var held: Boolean
        get() = local.get() == true
        set(v) {
            local.set(v)
        }
}
