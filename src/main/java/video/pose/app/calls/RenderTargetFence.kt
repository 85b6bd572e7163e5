package video.pose.app.calls

/**
 * Generation fence: accepts only positive generations that are not older than the current one,
 * and rejects the current generation once it has been closed.
 */
class RenderTargetFence {
  private var closed = false
  private var id = 0L

  /** Accepts a generation [next], advancing to it if newer; [close] marks the accepted generation closed. */
  fun accept(next: Long, close: Boolean): Boolean {
    // Zero and negatives never pass, so after reset the first accepted generation is at least one.
    if (next <= 0L) return false
    if (next < id) return false
    // Once closed, a generation rejects repeats until a strictly newer one arrives.
    if (next == id && closed) return false
    if (next > id) {
      id = next
      closed = false
    }
    if (close) closed = true
    return true
  }

  fun reset() {
    id = 0L
    closed = false
  }
}
