package video.pose.app.chat

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject
import video.pose.core.crypto.Crypto
import video.pose.core.crypto.P256KeyPair
import video.pose.core.util.toHex

class ChatComposer(
  private val store: ChatStore,
  private val owner: String,
  private val key: () -> P256KeyPair?,
  private val liveClock: TalkClock,
  private val clock: () -> Long = { System.currentTimeMillis() / 1000 },
  private val reserveSlot: suspend (String) -> Pair<String, Long>,
) {
  companion object

  // Send deadline per minted message id, oldest first.
  private val sendDeadlines = LinkedHashMap<String, Long>()

  private val pendingFlow = MutableStateFlow<List<ChatPendingSendRow>>(emptyList())

  private class Drain(val group: String) {
    @Volatile var fresh: Boolean = false
    var job: Job? = null
    var stopping: Boolean = false
  }

  private suspend fun boundClip(pending: ChatPendingSendRow): ChatEnvelope.Blob? {
    val bid = pending.clipBlobId ?: return null
    val blob = store.blob(bid) ?: return null
    // Only MP3 clips from 1 byte up to 262,144 bytes (256 KiB) inclusive are attached. Anything
    // else drops the clip and returns null.
    if (blob.mime != "audio/mpeg" || blob.size <= 0 || blob.size > 262_144L) return null
    return ChatEnvelope.Blob(bid, blob.size, blob.mime, blob.sha256)
  }

  /**
   * Sign an envelope with the owner key and store it as "saved". Returns the stored row, or null
   * when no key is available or the envelope has no canonical form.
   */
  private suspend fun signAndInsert(
    id: String,
    gid: String,
    generation: Long,
    type: String,
    body: String?,
    blob: ChatEnvelope.Blob?,
    run: ChatEnvelope.Run? = null,
    link: ChatEnvelope.Link? = null,
    pendingId: String? = null,
    // Precondition handed to the store along with the insert.
    admit: (() -> Boolean)? = null,
    watch: ChatEnvelope.Watch? = null,
    withdraw: ChatEnvelope.Withdraw? = null,
    // Only live sends pick up the deadline recorded when their id was minted.
    live: Boolean = true,
    // Control payloads, signed the same way as the body types above.
    react: JsonObject? = null,
    edit: JsonObject? = null,
    pin: JsonObject? = null,
    schedule: JsonObject? = null,
    reschedule: JsonObject? = null,
    file: ChatEnvelope.FileRef? = null,
    mentions: List<String>? = if (type == "text") ChatEnvelope.mentionIds(body).takeIf { it.isNotEmpty() } else null,
    quote: ChatEnvelope.Quote? = null,
  ): ChatStore.Stored? {
    // A missing key returns before reserveSlot, so no epoch/seq slot is consumed.
    val k = key() ?: return null
    // The slot is reserved before signing because epoch and seq are part of the signed envelope.
    val (epoch, seq) = reserveSlot(gid)
    val unsigned = ChatEnvelope.Envelope(
      v = 1, id = id, room = gid, author = owner, epoch = epoch, seq = seq,
      at = clock(), type = type, body = body, blob = blob, run = run, watch = watch,
      link = link, withdraw = withdraw, file = file, mentions = mentions, quote = quote,
      react = react, edit = edit, pin = pin, schedule = schedule, reschedule = reschedule,
    )
    val sig = ChatEnvelope.signEnvelope(k, unsigned)
    // The signature is already computed, but nothing is stored when the envelope has no canonical
    // form.
    val json = ChatEnvelope.canonicalUnsigned(ChatEnvelope.encode(unsigned)) ?: return null
    return store.insert(
      ChatStore.Insert(
        id = id, room = gid, author = owner, epoch = epoch, seq = seq, type = type,
        at = unsigned.at, json = json, sig = sig, pin = "saved", live = live,
        // Deadline recorded by newMessageId, looked up for live sends only.
        deadline = if (live) synchronized(sendDeadlines) { sendDeadlines[id] } else null,
        clip = blob?.id,
        pending = true,
        generation = generation,
        outbox = true,
        pendingId = pendingId,
        admit = admit,
      ),
    )
  }

  /** Re-read the pending sends from the store into [pendingFlow]. */
  private suspend fun refreshPending() {
    pendingFlow.value = store.pendingSends()
  }

  /**
   * Mint a message id and record its send deadline, keeping at most 256 deadlines by dropping the
   * oldest.
   */
  private fun newMessageId(): String {
    val id = "m_${toHex(Crypto.randomBytes(8))}"
    synchronized(sendDeadlines) {
      // The deadline uses liveClock in milliseconds, e.g. nowMs 1,000,000 gives 1,015,000.
      sendDeadlines[id] = liveClock.nowMs() + 15_000L
      // LinkedHashMap keeps insertion order, so the first key is always the oldest minted id.
      while (sendDeadlines.size > 256) sendDeadlines.remove(sendDeadlines.keys.first())
    }
    return id
  }

  // Same "m_" plus 16 hex format as newMessageId, but no deadline is recorded, so a live lookup
  // finds null.
  private fun newEventId(): String = "m_${toHex(Crypto.randomBytes(8))}"

  private fun newBlobId(): String = "b_${toHex(Crypto.randomBytes(8))}"

  private fun describe(t: Throwable): String = "${t.javaClass.simpleName}: ${t.message ?: "no message"}"
}
