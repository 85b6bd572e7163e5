/*
 * Runs a Wi-Fi Aware chat carrier: ChatAware builds a WifiAwareLink and plugs in a camera side
 * that advertises and answers connect requests, and a rider side that matches adverts and sends
 * connects, each resolving the current group and handing the crypto work to ChatAwareKeys. A
 * ChatAwareDuty, consulted through wanted(), decides whether the link should be active from
 * admission, need and busyness. An edge loop wakes on sightings, finished dials, pokes or the
 * duty's next edge time, then pokes the link to recheck. start must come before discovery or
 * dialing; stop cancels the loop and closes the link.
 */
package video.pose.app.chat

import android.content.Context
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.nearby.aware.WifiAwareLink
import video.pose.core.nearby.AwareAdvertiser
import video.pose.core.transfer.ByteStream

class ChatAware(
  private val context: Context,
  private val scope: CoroutineScope,
  private val selfId: String,
  private val onStream: (ByteStream) -> Unit,
  private val admitted: () -> Boolean,
  private val group: suspend () -> String?,
  private val members: () -> Set<String>,
  private val needed: () -> Boolean,
  private val holding: () -> Boolean,
  private val sighted: () -> Unit,
  private val report: (String) -> Unit,
  private val wallMs: () -> Long = { System.currentTimeMillis() },
) {

  private var edgeJob: Job? = null
  @Volatile private var link: WifiAwareLink? = null
  @Volatile private var duty = ChatAwareDuty()
  // Number of openStream calls in flight; busy() treats any nonzero count as busy.
  private val dialing = AtomicInteger(0)
  private val advertiser = AwareAdvertiser(wallMs)
  // Conflated, so bursts of wakeups collapse into one and trySend never suspends.
  private val edges = Channel<Unit>(Channel.CONFLATED)
  // Starts non-null so the first availability callback, including an available (null) one, is
  // reported.
  @Volatile private var lastAvailability: String? = "not started"
  @Volatile private var lastSightedMs = 0L

  // Busy while a stream is held, a dial runs, or a peer was sighted in the last 30 s; 0 means
  // never sighted. Example: sighted at 100_000, now 125_000 gives 25_000 < 30_000, so busy.
  private fun busy(now: Long): Boolean =
    holding() || dialing.get() > 0 ||
      (lastSightedMs != 0L && now - lastSightedMs < 30_000L)

  @Suppress("LongMethod")
  private val riderSide = object : WifiAwareLink.RiderSide {

    override suspend fun matchAdvert(ssi: ByteArray): String? {
      val groupId = group() ?: return null
      return ChatAwareKeys.matchAdvert(ssi, groupId, members(), selfId)
    }

    override suspend fun connectMessage(
      cameraId: String,
      cameraNonce: ByteArray,
      riderNonce: ByteArray,
      riderPort: Int?,
    ): ByteArray? {
      val groupId = group() ?: return null
      return ChatAwareKeys.connect(groupId, selfId, cameraNonce, riderNonce, riderPort)
    }

    override suspend fun acceptedPort(
      cameraId: String,
      message: ByteArray,
      cameraNonce: ByteArray,
      riderNonce: ByteArray,
    ): Int? {
      val groupId = group() ?: return null
      return ChatAwareKeys.acceptedPort(message, groupId, cameraId, cameraNonce, riderNonce)
    }

    override fun onSighted(cameraId: String) {
      lastSightedMs = wallMs()
      edges.trySend(Unit)
      sighted()
    }

    override fun onAvailability(unavailableReason: String?) {
      // Repeated identical reasons are dropped so the report only logs changes.
      if (unavailableReason == lastAvailability) return
      lastAvailability = unavailableReason
      report("event=chat aware availability available=${unavailableReason == null} reason=\"${unavailableReason ?: ""}\"")
    }
  }

  private val cameraSide = object : WifiAwareLink.CameraSide {

    override suspend fun advert(): ByteArray {
      // Unlike the rider methods, which return null without a group, this throws.
      val groupId = group() ?: error("no group")
      val (epoch, nonce) = advertiser.current()
      return ChatAwareKeys.advert(epoch, nonce, groupId, selfId)
    }

    override suspend fun answerConnect(message: ByteArray, port: Int): WifiAwareLink.ConnectAnswer? {
      if (!admitted()) return null
      val groupId = group() ?: return null
      val answer = ChatAwareKeys.answer(message, port, groupId, selfId, members(), advertiser::isLive)
        ?: return null
      report("event=chat aware connect peer=${answer.peerId.takeLast(6)}")
      return WifiAwareLink.ConnectAnswer(answer.peerId, answer.accept, answer.peerPort)
    }

    override fun onStream(stream: ByteStream) {
      this@ChatAware.onStream(stream)
    }
  }

  private fun wanted(): Boolean {
    val now = wallMs()
    return duty.wanted(now, admitted(), needed(), busy(now))
  }

  @Synchronized
  fun start() {
    // A second start is ignored; otherwise duty and sighting state are reset for the new link.
    if (link != null) return
    duty = ChatAwareDuty()
    lastSightedMs = 0L
    val created = WifiAwareLink(context, scope, { selfId }, "_posechat._tcp", ::wanted)
    created.camera = cameraSide
    created.rider = riderSide
    created.onTrace = { _, peer, line ->
      report("event=chat aware $line peer=${peer.takeLast(6)}")
    }
    link = created
    created.start()
    edgeJob = scope.launch { edgeLoop(created) }
  }

  suspend fun stop() {
    // The link is detached under the lock, and close runs after the lock is released.
    synchronized(this) {
      edgeJob?.cancel()
      edgeJob = null
      val seized = link
      link = null
      seized
    }?.close()
  }

  // The reason is ignored; this only wakes the edge loop.
  fun poke(why: String) {
    edges.trySend(Unit)
  }

  suspend fun discoverAll(): List<ChatEndpoint> {
    val seized = link ?: return emptyList()
    val roster = members()
    // Drops self and non-members, and sorts so callers see a stable order.
    return seized.discoveredPeers()
      .filter { it != selfId && it in roster }
      .sorted()
      .map { ChatEndpoint.Aware(it) }
  }

  @Throws(IOException::class)
  suspend fun openStream(endpoint: ChatEndpoint.Aware): ByteStream {
    val seized = link ?: throw IOException("Wi-Fi Aware carrier is off")
    dialing.incrementAndGet()
    try {
      return seized.openStream(endpoint.deviceId)
    } finally {
      dialing.decrementAndGet()
      edges.trySend(Unit)
    }
  }

  private suspend fun edgeLoop(target: WifiAwareLink) {
    // Ends once stop clears the link or a newer link replaces it, compared by identity.
    while (scope.isActive && link === target) {
      val now = wallMs()
      wanted() // ask for the duty before waiting on it
      val deadline = duty.nextEdgeMs(now)
      // No scheduled edge, so wait only for an external wakeup.
      if (deadline == null) {
        edges.receive()
      } else {
        // Clamped to 1–120 s: a deadline 500 ms away waits 1 s, one 10 minutes away waits 120 s; a
        // timeout still falls through to the poke.
        val wait = (deadline - now).coerceIn(1_000L, 120_000L)
        withTimeoutOrNull(wait) { edges.receive() }
      }
      target.poke("duty")
    }
  }
}
