package video.pose.app.calls

import java.util.HashMap

/**
 * The per-tile stall chip, with its grace. Tracks each peer's audio, video and network state and reports through [changed]
 * when the chip should appear or go away. A peer is stalled while its network is down, or while one of its sources is frozen
 * and neither source is flowing. The chip is shown only once the stall has lasted [delayMs], and hidden again at once when
 * the stall ends.
 */
class PeerStall(private val delayMs: Long, private val schedule: (Long, () -> Unit) -> Cancel, private val changed: (Int, Boolean) -> Unit) {

  /** A cancellable pending action. */
  fun interface Cancel {
    fun cancel()
  }

  private class Peer {
    var audio = NONE
    var video = NONE
    var net = false
    var shown = false
    var pending: Cancel? = null
  }

  private val peers = HashMap<Int, Peer>()

  fun audio(uid: Int, state: Int) = set(uid) { it.audio = state }

  fun video(uid: Int, state: Int) = set(uid) { it.video = state }

  fun network(uid: Int, down: Boolean) = set(uid) { it.net = down }

  fun forget(uid: Int) {
    peers.remove(uid)?.pending?.cancel()
  }

  fun clear() {
    peers.values.forEach { it.pending?.cancel() }
    peers.clear()
  }

  private fun set(uid: Int, edit: (Peer) -> Unit) {
    // Any update for an unknown uid creates its entry with both sources NONE and the network up.
    val p = peers.getOrPut(uid) { Peer() }
    edit(p)
    // A flowing source keeps the tile alive even when the other one is frozen.
    val modal = p.net || ((p.audio == FROZEN || p.video == FROZEN) && p.audio != FLOWING && p.video != FLOWING)
    if (modal) {
      // The grace timer starts only once per stall, so repeated updates while stalled never push
      // the chip's appearance further back.
      if (!p.shown && p.pending == null) p.pending = schedule(delayMs) { fire(uid) }
    } else {
      // Ending the stall before the grace runs out cancels the timer, so a short blip never shows
      // the chip.
      p.pending?.cancel()
      p.pending = null
      if (p.shown) {
        p.shown = false
        changed(uid, false)
      }
    }
  }

  private fun fire(uid: Int) {
    // A peer that was forgotten or cleared meanwhile is gone from the map, so a late timer does
    // nothing.
    val p = peers[uid] ?: return
    p.pending = null
    if (!p.shown) {
      p.shown = true
      changed(uid, true)
    }
  }

  companion object {
    /** The source is untouched. */
    const val NONE = 0

    /** The source is flowing. */
    const val FLOWING = 1

    /** The source stopped flowing. */
    const val FROZEN = 2
  }
}
