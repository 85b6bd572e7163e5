/*
 * Persists one signed talk chunk, then traces the stored stage and reports readiness timing. A new
 * or duplicate result wakes live sync and nearby delivery; any other result is only reported.
 */
package video.pose.app.chat

import kotlinx.coroutines.CoroutineScope

internal class ChatGraphStoreChunk(
  private val graph: ChatGraph,
  private val talk: TalkStarted,
  private val chunk: TalkChunk,
  private val sig: String,
  private val capturedUntil: Long,
) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    val stored = graph.store.putChunk(talk.id, chunk.idx, chunk.bytes, sig, chunk.auCount, captured = capturedUntil)
    graph.chunkTrace.stage(
      talk.id,
      chunk.idx,
      "stored",
      graph.liveClock.nowMs(),
    )
    graph.pttMetrics.chunkReady(
      talk.id,
      chunk.idx,
      (graph.chunkTrace.stageMs(talk.id, chunk.idx, "pcm_read") ?: graph.pttMetrics.now()) - 300L,
    )
    when (stored) {
      ChatStore.ChunkStored.NEW,
      ChatStore.ChunkStored.DUPLICATE,
      -> {
        graph.sync.pokeLive()
        graph.nearby?.liveChunk(talk.id, chunk.idx)
      }
      else -> graph.report("event=chat talk chunk refused id=${talk.id} idx=${chunk.idx} result=$stored")
    }
  }
}
