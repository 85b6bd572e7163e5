package video.pose.app.camera

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.service.PoseBattery
import video.pose.core.interval.PreviewKey
import video.pose.core.interval.RunKey
import video.pose.core.interval.SensorPhase

class CaptureController(
    private val nowElapsedMs: () -> Long,
    private val eligibility: CaptureEligibility,
    private val wakes: Channel<Unit> = Channel(Channel.CONFLATED),
) {
    enum class StartAuthority {
        NONE,
        VISIBLE,
        ARMED,
    }

    @Volatile private var domain: Domain? = null
    @Volatile private var operationFailure: String? = null
    @Volatile private var preparationHeld = false
    @Volatile private var recoveryRequired = false
    private var pending: PromotionRequest? = null
    @Volatile private var liveDemand: Set<RunKey>? = null
    @Volatile private var livePreviews: Set<PreviewKey>? = null

    private suspend fun drive(installed: Domain) {
        // Deadline seen on an earlier pass; once it has passed, the next look ticks at its own time.
        var dueAtMs: Long? = null
        // Ticks are spaced at least 250 ms apart on the controller clock.
        var lastAgedMs = Long.MIN_VALUE / 2
        // Set after a tick caused by a pending expiry; if that expiry is still due on the next
        // pass, further ticks for it wait a minute.
        var pendingTicked = false
        // Long.MIN_VALUE means no retry delay, so maxOf below yields the expiry itself.
        var pendingRetryAtMs = Long.MIN_VALUE
        while (true) {
            var waitMs: Long? = null
            try {
                observeStorage()
                if (recoveryRequired && startAuthority() != StartAuthority.NONE) {
                    // Recovery is retried on each pass, polling every second while the fence is
                    // pending or an attempt fails.
                    if (eligibility.fencePending || !recoverOnce(installed)) {
                        waitMs = 1_000L
                    }
                }
                val look = installed.look()
                PoseBattery.count("drive.look")
                if (look != null) {
                    liveDemand = look.demand
                    livePreviews = look.previews
                    endObsoleteWarmUp()
                    if (demandNeedsWarmUp()) {
                        endHigherRungWarmUp()
                        warmIfCold(WarmOwner.Demand)
                    }
                    if (look.phase == SensorPhase.FAILED ||
                        look.phase == SensorPhase.RECOVERING
                    ) {
                        // Only the first failed or recovering look raises the flag and wakes;
                        // later ones find it already set.
                        if (!recoveryRequired) {
                            recoveryRequired = true
                            wake()
                        }
                    }
                    val isDue = dueAtMs != null && dueAtMs <= look.nowElapsedMs
                    val fireAt = if (isDue) look.nowElapsedMs else look.nextDeadlineMs

                    if (fireAt != null && fireAt <= look.nowElapsedMs) {
                        val age = nowElapsedMs() - lastAgedMs
                        if (age >= 250L) {
                            PoseBattery.count("drive.tick")
                            runCatching { installed.tick() }.onFailure {
                                // runCatching also catches cancellation, which must still end the
                                // loop.
                                if (it is CancellationException) throw it
                                operationFailure = "deadline_failed"
                            }
                            lastAgedMs = nowElapsedMs()
                            dueAtMs = null
                            // Looks again at once after a tick, skipping the wait and changed().
                            continue
                        }
                        // Waits out the rest of the 250 ms spacing; if the last tick was 100 ms
                        // ago, this is 150 ms.
                        waitMs = (waitMs ?: Long.MAX_VALUE).coerceAtMost(250L - age)
                    } else {
                        dueAtMs = fireAt
                        if (fireAt != null) {
                            // A far deadline is still rechecked within a second; one 5 s away
                            // gives a 1_000 ms wait.
                            waitMs = (waitMs ?: Long.MAX_VALUE).coerceAtMost(fireAt - look.nowElapsedMs)
                                .coerceAtMost(1_000L)
                        }
                    }
                    val expiryMs = look.pendingExpiryMs
                    if (expiryMs != null && expiryMs <= look.nowElapsedMs) {
                        // The expiry is still due after the tick it caused, so the next tick for
                        // it waits; at now 10_300 the retry is at 70_300.
                        if (pendingTicked) {
                            pendingTicked = false
                            pendingRetryAtMs = look.nowElapsedMs + 60_000L
                        }
                    } else {
                        // The expiry is gone or not yet reached, so any retry delay is cleared.
                        pendingTicked = false
                        pendingRetryAtMs = Long.MIN_VALUE
                    }
                    if (expiryMs != null) {
                        val accountingAt = maxOf(expiryMs, pendingRetryAtMs)
                        if (accountingAt <= look.nowElapsedMs) {
                            val age = nowElapsedMs() - lastAgedMs
                            if (age >= 250L) {
                                PoseBattery.count("drive.tick")
                                runCatching { installed.tick() }.onFailure {
                                    if (it is CancellationException) throw it
                                    operationFailure = "deadline_failed"
                                }
                                lastAgedMs = nowElapsedMs()
                                pendingTicked = true
                                continue
                            }
                            waitMs = (waitMs ?: Long.MAX_VALUE).coerceAtMost(250L - age)
                        } else {
                            waitMs = (waitMs ?: Long.MAX_VALUE).coerceAtMost(accountingAt - look.nowElapsedMs)
                        }
                    }
                } else {
                    // Without a look there is no deadline to wait for; probe again shortly.
                    waitMs = 1_000L
                }
                if (preparationHeld) {
                    releaseIdle(installed)
                    // Release may not take; while held, poll again within a second.
                    if (preparationHeld) {
                        waitMs = (waitMs ?: Long.MAX_VALUE).coerceAtMost(1_000L)
                    }
                }
            } catch (ex: CancellationException) {
                // Caught before Exception, because CancellationException is itself an Exception.
                throw ex
            } catch (ex: Exception) {
                operationFailure = "deadline_failed"
                waitMs = 1_000L
            }
            changed()
            // While any start authority holds, the loop wakes at least every 30 s.
            if (startAuthority() != StartAuthority.NONE) {
                waitMs = (waitMs ?: Long.MAX_VALUE).coerceAtMost(30_000L)
            }
            val waitMillis = waitMs
            if (waitMillis == null) {
                // No deadline pending, so sleep until woken.
                wakes.receive()
            } else {
                // A timeout of zero would give up at once without receiving.
                withTimeoutOrNull(waitMillis.coerceAtLeast(1)) { wakes.receive() }
            }
        }
    }

}
