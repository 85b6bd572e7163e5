package video.pose.app.calls

import android.os.ParcelFileDescriptor
import android.system.Os
import java.util.concurrent.ArrayBlockingQueue

/**
 * A [PcmSink] that moves audio into a pipe with a direct `write(2)` per block through `Os.write`.
 *
 * The producer never writes the blocks itself: they are queued and a daemon writer thread performs the blocking `write(2)`,
 * and a full queue drops blocks through `offer()` instead of back-pressuring the producer. After the first write error the
 * thread closes the pfd from its own stack and every later write is refused, so the descriptor is never closed while a
 * write on it is still in flight. Only the bytes are copied, and only when the block is shorter than its array.
 */
class PfdPcmSink(private val pfd: ParcelFileDescriptor) : PcmSink {
  @Volatile private var dead = false
  private val queue = ArrayBlockingQueue<ByteArray>(50)

  init {
    Thread({
      try {
    while (!dead) {
      val block = queue.take()
      // The end marker is matched by identity, so an empty caller block never stops the thread.
      if (block === END) break
      var off = 0
      // Os.write may write fewer bytes than asked, so it repeats until the whole block is out.
      while (off < block.size) off += Os.write(pfd.fileDescriptor, block, off, block.size - off)
    }
      } catch (e: Exception) {
        // The write failed: only this sink stops; the call carries on.
      } finally {
        dead = true
        runCatching { pfd.close() }
      }
    }, "pose-call-mic-tap").apply {
      isDaemon = true
      start()
    }
  }

  override fun write(bytes: ByteArray, size: Int): Boolean {
    if (dead) return false
    // When size equals the array length, the caller's own array is queued, so it must not be
    // reused afterwards.
    val owned = if (size == bytes.size) bytes else bytes.copyOf(size)
    // A full queue drops the block, yet this still returns true.
    queue.offer(owned)
    return true
  }

  override fun close() {
    // The sentinel makes the writer thread close the fd, so close() never races an in-flight Os.write.
    dead = true
    // Queued audio is dropped so the end marker fits and the thread stops without writing it.
    queue.clear()
    queue.offer(END)
  }

  private companion object {
    val END = ByteArray(0)
  }
}
