package video.pose.app.calls

/**
 * Everything that can launch a call: opening the call screen, a call link, an answer or rejoin, and an incoming ring.
 */
sealed interface PendingCallEntry {
  /**
   * Open carries no payload, so every Open equals every other.
   */
  data object Open : PendingCallEntry

  data class Link(val token: String) : PendingCallEntry {
    // The token stays out of logs.
    override fun toString(): String = "Link(<redacted>)"
  }

  data class Ring(val callId: String) : PendingCallEntry

  data class Join(val callId: String, val group: String, val generation: Long) : PendingCallEntry
}
