/*
 * Runs at most one blocking pairing HTTP call at a time on a daemon worker thread, bounded both by
 * a coroutine timeout and by a nanoTime deadline passed to the block. Under the instance lock,
 * execute records the running call in owned. A caller with the same key joins that unfinished
 * call, while a different key gets PairingCallOwnedException until the worker completes.
 * checkPairingDeadline turns a passed deadline or an interrupted thread into an I/O exception.
 */
package video.pose.app.pairing

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout
import java.io.InterruptedIOException
import java.net.SocketTimeoutException

class BoundedPairingCall(private val totalTimeoutMs: Long = 15_000L) {
    private var owned: Call? = null

    init {
        // The range runs from 1 ms to two minutes, so totalTimeoutMs * 1_000_000 stays far below
        // Long overflow.
        require(totalTimeoutMs in 1L..2 * 60_000L)
    }

    suspend fun execute(
        key: String,
        credential: () -> String,
        block: (Long, String) -> String,
    ): String {
        coroutineContext.ensureActive()
        val token = credential()
        // The token is read even when this caller joins a running call, and in that case it goes
        // unused.
        return execute(key) { deadline -> block(deadline, token) }
    }

    suspend fun execute(
        key: String,
        block: (Long) -> String,
    ): String {
        coroutineContext.ensureActive()
        val call = synchronized(this) {
            owned?.takeIf { it.key == key && !it.result.isCompleted } ?: run {
                if (owned?.result?.isCompleted == false) throw PairingCallOwnedException()
                Call(key).also { next ->
                    val deadline = System.nanoTime() + totalTimeoutMs * 1_000_000L
                    next.thread = Thread({
                        try { next.result.complete(block(deadline)) }
                        catch (failure: Throwable) { next.result.completeExceptionally(failure) }
                    }, "pose-pairing-http").apply { isDaemon = true }
                    owned = next
                    next.thread.start()
                }
            }
        }
        try {
            return withTimeout(totalTimeoutMs) { call.result.await() }.also {
                synchronized(this) { if (owned === call) owned = null }
            }
        } catch (e: CancellationException) {
            // Timeouts land here too, because TimeoutCancellationException is a
            // CancellationException. Ownership is kept until the interrupted worker completes, so
            // another key is refused meanwhile.
            call.thread.interrupt()
            throw e
        } catch (e: Throwable) {
            // A failed call keeps ownership until its worker thread has finished.
            synchronized(this) { if (owned === call && call.result.isCompleted) owned = null }
            throw e
        }
    }

    private class Call(val key: String) {
        val result = CompletableDeferred<String>()
        lateinit var thread: Thread
    }
}

@Throws(InterruptedIOException::class)
fun checkPairingDeadline(deadlineNanos: Long) {
    if (System.nanoTime() >= deadlineNanos) throw SocketTimeoutException("pairing total deadline")
    if (Thread.currentThread().isInterrupted) throw InterruptedIOException("pairing worker interrupted")
}
