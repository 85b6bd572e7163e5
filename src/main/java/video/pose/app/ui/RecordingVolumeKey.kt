package video.pose.app.ui

/**
 * Tracks whether a volume key press was taken by its trigger, so that its repeats and release
 * are taken too.
 */
class RecordingVolumeKey {
    private var held = false

    /** True when the event is taken. */
    fun down(repeat: Int, trigger: () -> Boolean): Boolean {
        // Repeats of a press already taken stay taken.
        if (held) return true
        // Only a fresh press may trigger.
        if (repeat != 0) return false
        held = trigger()
        return held
    }

    /** Releases the key; true when its press was taken. */
    fun up(): Boolean {
        val was = held
        held = false
        return was
    }

    fun reset() {
        held = false
    }
}
