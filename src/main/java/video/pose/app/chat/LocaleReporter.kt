package video.pose.app.chat

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Sends our timezone to each talker, once per talker until the timezone changes. A failed send is
 * not recorded, so the next report tries again.
 */
internal class LocaleReporter(private val send: suspend (deviceId: String, tz: String) -> Boolean = { _, _ -> false }) {
  private val lock = Mutex()
  private val sent = ConcurrentHashMap<String, String>()

  // The mutex spans the send, so two concurrent reports of one timezone to a device cannot both
  // send.
  suspend fun report(deviceId: String, tz: String, via: suspend (String, String) -> Boolean = send) = lock.withLock {
    if (sent[deviceId] == tz) false else {
      // A throwing send counts as a failure, so the next report retries it.
      val ok = runCatching { via(deviceId, tz) }.getOrDefault(false)
      if (ok) sent[deviceId] = tz
      ok
    }
  }
}
