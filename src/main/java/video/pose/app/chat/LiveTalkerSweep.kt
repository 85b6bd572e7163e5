package video.pose.app.chat

import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * Drops receive pipelines whose talker has gone silent.
 *
 * Sweeps once per period after a wait, and while no pipelines exist it parks on [wake] instead of
 * ticking, so it never wakes the CPU to check nothing.
 */
internal suspend fun sweepSilentTalkers(
  lastChunkAt: Map<String, Long>,
  wake: ReceiveChannel<Unit>,
  nowMs: () -> Long,
  periodMs: Long,
  timeoutMs: Long,
  dropped: (String) -> Unit,
) {
  fun sweep() {
    val now = nowMs()
    // A talker counts as silent at exactly timeoutMs since its last chunk; with periodMs 1000 and
    // timeoutMs 3000, it is dropped 3 to 4 s after that chunk.
    for ((id, at) in lastChunkAt) if (now - at >= timeoutMs) dropped(id)
  }
  while (true) {
    // A pipeline is only registered as a chunk is fed, so nothing can expire while none exist.
    if (lastChunkAt.isEmpty()) wake.receive()
    delay(periodMs)
    sweep()
  }
}
