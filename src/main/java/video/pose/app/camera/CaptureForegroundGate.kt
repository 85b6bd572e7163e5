/*
 * Gates local capture on a foreground promotion whose generation this gate has authorized.
 * ensurePromoted runs one attempt at a time. It reuses a current promotion that covers the needed
 * camera, microphone and projection types; otherwise it calls request and waits up to timeoutMs
 * for a registry Promoted or Failed event. It authorizes the generation only if that generation is
 * still current and not retired. onEvent, registered at construction, clears authorization when
 * the authorized generation is demoted or lost. reserve, idleSnapshot and stopIfIdle let a caller
 * retire an idle promotion only when no receipt is open and admissions have not changed since the
 * snapshot.
 */
package video.pose.app.camera

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Single local-capture authorization authority.
 *
 * The latest authorization is invalidated from the same registry callback that
 * observes demotion or promotion failure.
 */
class CaptureForegroundGate(
    private val registry: ForegroundPromotionRegistry,
    private val request: () -> Unit,
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
    private val captureActive: () -> Boolean,
    private val onLoss: (String) -> Unit,
    private val diagnostics: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Result of one ensurePromoted call; label flattens it to a string for diagnostics and status.
    sealed interface Outcome {
        data class Promoted(val generation: Long) : Outcome
        data class Refused(val reason: String) : Outcome
        data class TypeMissing(val type: String) : Outcome
        data object TimedOut : Outcome
        val label: String
            get() = when (this) {
                is Promoted -> "promoted"
                is Refused -> "refused:$reason"
                is TypeMissing -> "type_missing:$type"
                TimedOut -> "timeout"
            }
    }

    // Held for the whole of ensurePromoted, so attempts never overlap; attemptInFlight reports its
    // lock state.
    private val attempts = Mutex()
    // Guards every mutable field below and is held only briefly, never across suspension or the
    // onLoss and diagnostics callbacks.
    private val lock = Any()
    // Generation that permits accepts; null before any success and after a loss or retirement.
    private var authorized: Long? = null
    private var lastOutcome: Outcome? = null
    private var attemptCount = 0L
    private var losses = 0L
    // Number of open reserve receipts; any nonzero value blocks stopIfIdle.
    private var reservations = 0
    // Bumped on every reserve and every first close, so a snapshot notices even a
    // reserve-then-close pair that leaves reservations back where it started.
    private var admissionChanges = 0L
    // Highest retired generation; it starts at 0, and generations at or below it are never
    // authorized or accepted from events again.
    private var retired = 0L

    init {
        registry.addListener(::onEvent)
    }

    val attemptInFlight: Boolean get() = attempts.isLocked

    fun promotion(): ForegroundPromotion? = registry.current()

    fun permits(
        needMicrophone: Boolean,
        needProjection: Boolean = false,
        needCamera: Boolean = !needProjection,
    ): Boolean {
        // With no current promotion nothing is permitted; otherwise the current generation must
        // equal authorized and must cover every requested type.
        val current = registry.current() ?: return false
        val authorizedGeneration = synchronized(lock) { authorized == current.generation }
        return authorizedGeneration &&
            satisfies(current, needMicrophone, needProjection, needCamera) == null
    }

    suspend fun ensurePromoted(
        needMicrophone: Boolean,
        needProjection: Boolean = false,
        needCamera: Boolean = !needProjection,
    ): Outcome = attempts.withLock {
        // Counter is read inside the same lock so each attempt gets a distinct ordinal for
        // diagnostics.
        val ordinal = synchronized(lock) {
            attemptCount += 1
            attemptCount
        }
        val outcome = CompletableDeferred<Outcome>()
        // Only the first non-retired Promoted or Failed event settles the attempt, because
        // complete on an already completed deferred is ignored.
        val listener: (ForegroundPromotionRegistry.Event) -> Unit = { event ->
            when (event) {
                is ForegroundPromotionRegistry.Event.Promoted -> {
                    if (!isRetired(event.promotion.generation)) {
                        val missing = satisfies(
                            event.promotion,
                            needMicrophone,
                            needProjection,
                            needCamera,
                        )
                        outcome.complete(
                            missing?.let(Outcome::TypeMissing)
                                ?: Outcome.Promoted(event.promotion.generation),
                        )
                    }
                }
                is ForegroundPromotionRegistry.Event.Failed -> {
                    if (!isRetired(event.generation)) {
                        outcome.complete(Outcome.Refused(event.reason))
                    }
                }
                is ForegroundPromotionRegistry.Event.Demoted -> Unit
            }
        }
        // Attached before request is called so an event raised during request is still seen.
        registry.addListener(listener)
        val result = try {
            // A suitable existing promotion skips request. Example: current has camera but not
            // microphone and needMicrophone is true, so satisfies returns "microphone", takeIf
            // yields null and request is called.
            val current = registry.current()?.takeIf {
                !isRetired(it.generation) &&
                    satisfies(it, needMicrophone, needProjection, needCamera) == null
            }
            if (current != null) {
                Outcome.Promoted(current.generation)
            } else {
                // A throwing request becomes Refused with the exception's simple class name and no
                // wait.
                val denied = try {
                    request()
                    null
                } catch (exception: Exception) {
                    Outcome.Refused(exception.javaClass.simpleName)
                }
                denied ?: (withTimeoutOrNull(timeoutMs) { outcome.await() } ?: Outcome.TimedOut)
            }
        } finally {
            // Removed in finally so timeout or cancellation never leaves the listener attached.
            registry.removeListener(listener)
        }
        synchronized(lock) {
            lastOutcome = result
            if (result is Outcome.Promoted) {
                // Re-reads the registry; if the promotion was replaced or retired during the wait,
                // the caller still gets Promoted but authorized is left unchanged.
                val current = registry.current()
                if (current?.generation == result.generation && result.generation > retired) {
                    authorized = result.generation
                }
            }
        }
        diagnostics(
            "foreground_promotion",
            mapOf(
                "attempt" to ordinal,
                "outcome" to result.label,
                "needMicrophone" to needMicrophone,
                "generation" to (result as? Outcome.Promoted)?.generation,
            ),
        )
        result
    }

    /** Preserves an existing admission window until its receipt is closed. */
    fun reserve(): AutoCloseable {
        synchronized(lock) {
            reservations += 1
            admissionChanges += 1
        }
        // open is checked and cleared under lock, so closing a receipt twice decrements only once.
        var open = true
        return AutoCloseable {
            synchronized(lock) {
                if (open) {
                    open = false
                    reservations -= 1
                    admissionChanges += 1
                }
            }
        }
    }

    class IdleSnapshot(internal val admissionChanges: Long)

    fun idleSnapshot(): IdleSnapshot = synchronized(lock) {
        IdleSnapshot(admissionChanges)
    }

    /** Retires the current promotion if admissions stayed unchanged since the snapshot and it is still eligible. */
    fun stopIfIdle(snapshot: IdleSnapshot, idle: Boolean, nowMs: Long, minLifetimeMs: Long): Boolean {
        val current = registry.current() ?: return false
        // Example: promotedAtMs 1000, nowMs 6000 and minLifetimeMs 5000 give 5000, which is not
        // above 5000, so it returns false.
        if (!idle || nowMs - current.promotedAtMs <= minLifetimeMs) return false
        synchronized(lock) {
            if (
                snapshot.admissionChanges != admissionChanges ||
                reservations > 0 ||
                current.generation <= retired
            ) {
                return false
            }
            // Retiring clears authorization so permits fails; this method does not itself ask the
            // registry to stop anything.
            retired = current.generation
            authorized = null
        }
        return true
    }

    fun admissionsChangedSince(snapshot: IdleSnapshot): Boolean = synchronized(lock) {
        snapshot.admissionChanges != admissionChanges || reservations > 0
    }

    private fun isRetired(generation: Long): Boolean = synchronized(lock) {
        generation <= retired
    }

    fun usable(generation: Long): Boolean = !isRetired(generation)

    fun status(): Map<String, Any?> {
        val current = registry.current()
        return synchronized(lock) {
            mapOf(
                "promoted" to (current != null),
                "generation" to current?.generation,
                "camera" to current?.camera,
                "microphone" to current?.microphone,
                "authorized" to (current != null && authorized == current.generation),
                "attempts" to attemptCount,
                "lastOutcome" to lastOutcome?.label,
                "lastFailure" to registry.lastFailure(),
                "losses" to losses,
                "reservations" to reservations,
                "retiredGeneration" to retired.takeIf { it > 0 },
            )
        }
    }

    private fun satisfies(
        promotion: ForegroundPromotion,
        needMicrophone: Boolean,
        needProjection: Boolean,
        needCamera: Boolean,
    ): String? = when {
        // Checked in this order, so only the first missing type name is reported; null means all
        // needs are covered.
        needProjection && !promotion.mediaProjection -> "mediaProjection"
        needCamera && !promotion.camera -> "camera"
        needMicrophone && !promotion.microphone -> "microphone"
        else -> null
    }

    private fun onEvent(event: ForegroundPromotionRegistry.Event) {
        // Demotion always counts; failure counts only when it carries a lost promotion; Promoted
        // is ignored.
        val loss = when (event) {
            is ForegroundPromotionRegistry.Event.Demoted -> event.promotion to event.reason
            is ForegroundPromotionRegistry.Event.Failed -> event.lost?.let { it to event.reason }
            is ForegroundPromotionRegistry.Event.Promoted -> null
        } ?: return
        val deactivated = synchronized(lock) {
            // A loss of a generation other than the authorized one leaves state and counters
            // untouched.
            val changed = authorized == loss.first.generation
            if (changed) {
                authorized = null
                losses += 1
            }
            changed
        }
        if (!deactivated) return
        // If captureActive throws, capture is assumed active so onLoss still fires.
        val active = runCatching { captureActive() }.getOrDefault(true)
        diagnostics(
            "foreground_service_lost",
            mapOf(
                "generation" to loss.first.generation,
                "reason" to loss.second,
                "captureActive" to active,
            ),
        )
        if (active) onLoss(loss.second)
    }

    companion object {
        /**
         * Wait used after request when no timeoutMs is given.
         */
        const val DEFAULT_TIMEOUT_MS = 5_000L
        const val UNAVAILABLE = "foreground_service_unavailable"
    }
}
