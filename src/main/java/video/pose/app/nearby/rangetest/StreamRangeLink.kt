package video.pose.app.nearby.rangetest

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.app.nearby.rangetest.RangeWire.Hello
import video.pose.core.transfer.ByteStream

/**
 * A [RangeLink] over a [ByteStream], using length-prefixed framing ([RangeFraming]).
 *
 * The reader runs on its own job so [receive]'s timeout can never strand mid-prefix (a frame
 * half-read when cancelled would be lost). Received frames queue in a bounded buffer that
 * [drain] can empty.
 *
 * The HELLO exchange: both sides send, then both sides [receive] one. Peer verification runs
 * in [open] so no caller can skip it.
 */
class StreamRangeLink(
  override val carrier: String,
  private val stream: ByteStream,
  scope: CoroutineScope,
  private val snapshotProvider: () -> LinkSnapshot = { LinkSnapshot("up") },
  private val onClose: () -> Unit = {},
  private val clock: RangeClock = SystemRangeClock,
) : RangeLink {
  private class Arrival(val frame: ByteArray, val atMs: Long)

  private val writeMutex = Mutex()
  // When 64 frames are queued, the reader suspends and stops pulling bytes until receive() or
  // drain() makes room.
  private val inbox = Channel<Arrival>(64)
  private val closeStarted = AtomicBoolean(false)
  private val disposal = CompletableDeferred<String?>()
  @Volatile private var closed = false
  @Volatile private var sendBroken = false
  @Volatile private var lastArrival: Long? = null
  override val lastArrivalMs: Long? get() = lastArrival
  @Volatile var peer: Hello? = null
    private set

  @OptIn(ExperimentalCoroutinesApi::class)
  override val cleanupFailure: String?
    get() = if (!closeStarted.get()) "open"
    else if (!disposal.isCompleted) "closing"
    else disposal.getCompleted()

  private val reader: Job = scope.launch(Dispatchers.IO) {
    try {
      while (isActive) {
        val prefix = stream.readExact(2)
        val n = RangeFraming.payloadLength(prefix) ?: throw IOException("frame too large")
        val frame = stream.readExact(n)
        // The timestamp is taken when the frame comes off the stream, not when receive() takes it,
        // so time spent waiting in the inbox is not counted.
        inbox.send(Arrival(frame, clock.elapsedMs()))
      }
    } catch (e: CancellationException) {
      // Rethrown so a cancel from close() is not treated as a stream failure.
      throw e
    } catch (_: Exception) {
      // The stream ended or failed: the reader simply stops.
    } finally {
      // A closed inbox makes a waiting receive() return null at once and makes snapshot() report
      // down.
      inbox.close()
    }
  }

  override suspend fun open(hello: Hello, verify: (Hello) -> String?, timeoutMs: Long): String? {
    val failure = handshake(hello, verify, timeoutMs)
    // A failed handshake closes the link itself, so callers get a closed link along with the
    // reason.
    if (failure != null) close()
    return failure
  }

  private suspend fun handshake(hello: Hello, verify: (Hello) -> String?, timeoutMs: Long): String? {
    val ours = RangeWire.hello(hello.role, hello.caps, hello.ready, hello.runId, hello.shortId)
    if (!send(ours)) return "handshake send failed"
    val frame = receive(timeoutMs) ?: return "handshake timeout"
    val theirs = RangeWire.decodeHello(frame) ?: return "handshake reply is not a HELLO"
    verify(theirs)?.let { return it }
    // peer is set only after verify passes, so snapshot() stays down until then.
    peer = theirs
    return null
  }

  override suspend fun send(frame: ByteArray): Boolean {
    if (closed || sendBroken) return false
    return try {
      // The mutex keeps each prefix and payload together when sends overlap.
      writeMutex.withLock { stream.write(RangeFraming.pack(frame)) }
      true
    } catch (_: Exception) {
      // Any failure means the same thing here — this link no longer sends; snapshot()
      // reports down from now on.
      sendBroken = true
      false
    }
  }

  override suspend fun receive(timeoutMs: Long): ByteArray? {
    // A timeout of zero or less polls without waiting.
    val a = if (timeoutMs <= 0) inbox.tryReceive().getOrNull()
    else withTimeoutOrNull(timeoutMs) { inbox.receiveCatching().getOrNull() }
    if (a != null) lastArrival = a.atMs
    return a?.frame
  }

  override fun drain(): Int {
    var dropped = 0
    // Discarded frames do not update lastArrival.
    while (inbox.tryReceive().isSuccess) dropped++
    return dropped
  }

  override suspend fun close() {
    // Only the first caller tears down; later callers wait for it to finish.
    if (!closeStarted.compareAndSet(false, true)) {
      disposal.await()
      return
    }
    closed = true
    reader.cancel()
    // NonCancellable so a cancelled caller still aborts the stream.
    val failure = withContext(NonCancellable) {
      try {
        stream.abort()
        null
      } catch (e: Exception) {
        "stream abort: " + e.javaClass.simpleName
      }
    }
    // Completing this releases later close() callers, and a null result means the abort succeeded.
    disposal.complete(failure)
    runCatching { onClose() }
  }

  override fun snapshot(): LinkSnapshot =
    if (closed || sendBroken || inbox.isClosedForReceive || peer == null) LinkSnapshot("down")
    else snapshotProvider()
}
