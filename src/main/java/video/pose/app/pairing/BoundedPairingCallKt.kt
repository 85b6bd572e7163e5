@file:JvmName("BoundedPairingCallKt")

package video.pose.app.pairing

import java.io.InterruptedIOException
import java.net.SocketTimeoutException

@Throws(InterruptedIOException::class)
fun checkPairingDeadline(deadlineNanos: Long) {
    // The deadline is checked first, so an expired call reports a timeout even when interrupted.
    if (System.nanoTime() >= deadlineNanos) throw SocketTimeoutException("pairing total deadline")
    if (Thread.currentThread().isInterrupted) throw InterruptedIOException("pairing worker interrupted")
}
