package video.pose.app.ui

/**
 * A per-view refcount of keep-screen-on holds: the first hold on a view saves its current
 * keep-screen-on flag and turns the flag on; when the last hold is released the saved flag
 * is restored.
 */
object WindowScreenHolds {
  private class Held(
    /** The view's own flag as found before the first hold. */
    val previous: Boolean,
    var count: Int = 0,
  )

  /**
   * Weak keys let a view that is no longer referenced drop its entry without a release.
   */
  private val holds = java.util.WeakHashMap<android.view.View, Held>()

  fun acquire(view: android.view.View): AutoCloseable {
    val held = holds.getOrPut(view) { Held(view.keepScreenOn) }
    held.count++
    view.keepScreenOn = true
    var released = false
    return AutoCloseable {
      // Guarded so that closing one hold twice cannot undercount and restore the flag early.
      if (!released) {
        released = true
        held.count--
        if (held.count == 0) {
          holds.remove(view)
          view.keepScreenOn = held.previous
        }
      }
    }
  }
}
