package video.pose.app.chat

import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * One-way handoff from non-UI code to the UI shell. The monotonic generation wakes only active
 * collectors; the nullable target is a one-shot survivor for a fresh Compose binding.
 */
object TalkOpenRequests {
  @Volatile private var group: String? = null
  private val _requests = MutableStateFlow(0L)
  val requests: StateFlow<Long> = _requests

  /** Bumps the request counter so collectors open Talk. */
  fun open() {
    // Each request yields a new value, so StateFlow emits even for repeated opens.
    _requests.value += 1
  }

  fun offer(intent: Intent?): Boolean {
    // Both extras are removed, so the same intent delivered again does not reopen Talk.
    if (intent?.getBooleanExtra("video.pose.app.extra.OPEN_TALK", false) != true) return false
    intent.removeExtra("video.pose.app.extra.OPEN_TALK")
    // The group is stored before open() so woken collectors can read it.
    group = intent.getStringExtra("video.pose.app.extra.OPEN_TALK_GROUP")
    intent.removeExtra("video.pose.app.extra.OPEN_TALK_GROUP")
    open()
    return true
  }

  /**
   * One-shot: a second call returns null until the next offer.
   */
  fun takeGroup(): String? = group.also { group = null }

  /** Resets the request counter to zero. */
  fun clear() { _requests.value = 0L }
}
