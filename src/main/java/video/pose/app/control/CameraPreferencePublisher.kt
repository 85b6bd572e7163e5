package video.pose.app.control

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.app.camera.CameraPreferenceIntent
import video.pose.app.camera.CameraSwitchSettings
import video.pose.app.chat.CameraPublishAnswer

/**
 * Loop-owned delivery of the local camera preference.
 *
 * One publication is in flight at a time — guarded, not assumed — and it
 * always publishes the CURRENT snapshot, so intermediate toggles coalesce
 * and a failed state change is repaired by the next round. Revision
 * authority lives in [video.pose.app.camera.CameraSwitchSettings]; this type only decides *when* to
 * send and *what to do* with the answer.
 */
class CameraPreferencePublisher(
  /** The full tab identity the publication is attributed to. */
  val identity: String,
  private val settings: CameraSwitchSettings,
  private val publish: suspend (allow: Boolean, revision: Long) -> CameraPublishAnswer,
  private val report: (String) -> Unit = {},
  private val backoffMs: List<Long> = listOf(2_000, 10_000, 60_000, 300_000),
) {
  sealed interface Outcome {
    data class Published(val intent: CameraPreferenceIntent) : Outcome
    data class Refused(val status: Int, val code: String?) : Outcome
    object Retry : Outcome
    object Exhausted : Outcome
    object Superseded : Outcome
  }

  private var job: Job? = null
  private val gate = Mutex()
  // Conflated, so several requests made while a round is running leave just one pending kick, and
  // the loop publishes the latest snapshot once.
  private val kicks = Channel<Unit>(Channel.CONFLATED)
  private val forced = AtomicBoolean(false)

  /** Bind to one session scope and start the single delivery loop. */
  fun start(scope: CoroutineScope) {
    if (job?.isActive == true) return
    // A new loop activates its own generation; one cached by an earlier loop may be superseded.
    generation = null
    job =
      scope.launch {
        for (kick in kicks) {
          var failures = 0
          while (true) {
            val outcome =
              try {
                // Consumes the force flag, so one reconcile forces exactly one republish even when
                // the current intent is already acked.
                publishNow(force = forced.getAndSet(false))
              } catch (cancelled: CancellationException) {
                // Rethrown so that stop() ends the loop instead of being counted as a failed
                // publish.
                throw cancelled
              } catch (error: Exception) {
                report("event=camera-preference publish failed ${error::class.java.simpleName}")
                Outcome.Retry
              }
            when (outcome) {
              Outcome.Retry -> {
                // After a failure the next attempt always sends, even if the intent looks acked.
                forced.set(true)
                // The backoff index stops at the last entry: failures 0, 1, 2, 3 and above wait
                // 2s, 10s, 60s and 300s.
                delay(backoffMs[failures.coerceAtMost(backoffMs.lastIndex)])
                failures += 1
              }
              // Another generation owns publication now, so this loop ends for good and a later
              // start() launches a new one.
              Outcome.Superseded -> return@launch
              else -> break
            }
          }
        }
      }
    reconcile("start")
  }

  fun stop() {
    job?.cancel()
    job = null
  }

  /** The intent changed; publish the current snapshot. */
  fun request(reason: String) {
    kicks.trySend(Unit)
  }

  /**
   * The local intent must be reported authoritatively. Never suppressed by
   * delivery state.
   */
  fun reconcile(reason: String) {
    report("event=camera-preference reconcile reason=$reason")
    forced.set(true)
    kicks.trySend(Unit)
  }

  /**
   * One publication. Retries internally while the room keeps advancing
   * revision, so a server that keeps asking is climbed through, but bounded.
   */
  suspend fun publishNow(force: Boolean = false): Outcome = gate.withLock {
    // Activation happens once per start() and its generation is cached. If activation fails, the
    // caller gets Retry.
    val generation = this.generation ?: settings.activateCameraPublication(identity)?.also {
      this.generation = it
    } ?: return@withLock Outcome.Retry
    var republish = force
    repeat(MAX_ROUNDS) {
      val prepared = settings.prepareCameraPublication(identity, generation)
        ?: return@withLock inactiveOutcome(generation)
      if (prepared.exhausted) return@withLock exhausted()
      val intent = prepared.intent
      // Nothing is sent when the server already acked this exact intent, unless a send is forced.
      if (!republish && prepared.acked == intent) {
        return@withLock Outcome.Published(intent)
      }
      val answer = publish(intent.allow, intent.revision)
      // Re-check generation ownership before trusting anything from the
      // finished round trip.
      if (!settings.cameraPublicationActive(identity, generation)) {
        return@withLock Outcome.Superseded
      }
      when (answer) {
        is CameraPublishAnswer.Published -> {
          // An echo that differs from what was sent does not count as an ack.
          if (answer.camera != intent.allow || answer.revision != intent.revision) {
            return@withLock Outcome.Retry
          }
          settings.ackCameraPublication(identity, generation, intent)
          // The next round reports Published unless the intent moved on meanwhile.
          republish = false
          // Goes on to the next round, which returns Published unless the intent changed in the
          // meantime.
          return@repeat
        }
        is CameraPublishAnswer.Conflict -> {
          report(
            "event=camera-preference conflict local=${intent.revision} " +
              "server=${answer.revision}",
          )
          val next =
            settings.raiseCameraPublication(identity, generation, answer.revision)
              ?: return@withLock inactiveOutcome(generation)
          if (next.exhausted) return@withLock exhausted()
          republish = true
          return@repeat
        }
        is CameraPublishAnswer.Refused -> {
          report("event=camera-preference refused status=${answer.status} code=${answer.code}")
          return@withLock Outcome.Refused(answer.status, answer.code)
        }
        CameraPublishAnswer.Unavailable -> return@withLock Outcome.Retry
      }
    }
    // The intent did not settle within MAX_ROUNDS rounds, so the loop backs off and tries again.
    Outcome.Retry
  }

  private var generation: Long? = null

  // A null result from settings is ambiguous. If the generation is still active it is retried,
  // otherwise it was superseded.
  private fun inactiveOutcome(generation: Long): Outcome =
    if (settings.cameraPublicationActive(identity, generation)) {
      Outcome.Retry
    } else {
      Outcome.Superseded
    }

  private fun exhausted(): Outcome {
    report("event=camera-preference revision exhausted identity=$identity")
    return Outcome.Exhausted
  }

  companion object {
    const val MAX_ROUNDS = 6
  }
}
