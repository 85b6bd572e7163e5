package video.pose.app.camera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The background camera. While its setting is on, the app holds an armed foreground promotion
 * (PoseService, through [armRequest], [armStillAllowed] and [ArmRequest.acknowledge]) so that a
 * paired phone may start this camera while the app is off screen. Turning it off fences remote
 * starts through the capture controller before the armed promotion is let go.
 */
class BackgroundAvailability(
    private val context: Context,
    private val setting: Setting,
    private val scope: CoroutineScope,
    private val capture: suspend () -> Capture?,
    private val startArm: (Long) -> Unit,
    private val releaseService: (Long) -> Unit,
    private val registry: ForegroundPromotionRegistry = ForegroundPromotionRegistry.process,
    private val connectedDevice: () -> Boolean = { false },
) {
    /** The saved on/off choice. */
    interface Setting {
        fun enabled(): Boolean
        fun save(enabled: Boolean): Boolean
        fun saveDefaultOn(): Boolean
    }

    /** What the availability asks of the capture controller. */
    interface Capture {
        val eligibility: CaptureEligibility
        suspend fun stopMark(): StopMark?
        suspend fun establishStartFence(since: StopMark): FenceResult
        fun availabilityChanged()
        fun safetyStop(reason: String = "local_safety_stop")
    }

    enum class Status { INACTIVE, ENABLING, ACTIVE }

    enum class Inactive { OFF, NOT_STARTED, CAMERA_UNAVAILABLE, CAMERA_PERMISSION, NOTIFICATIONS, SERVICE_REFUSED, NOT_SAVED, INTERRUPTED }

    enum class Fence { ESTABLISHED, EXTENDED, STOPPED, CAPTURE_PENDING, FAILED }

    data class State(
        val enabled: Boolean,
        val status: Status = Status.INACTIVE,
        val inactive: Inactive? = null,
        val microphone: Boolean = false,
    )

    /** The journal's stop fence and the controller's local stop count at one moment. */
    data class StopMark(val stopFence: Long, val localStops: Long)

    data class FenceResult(val fence: Fence, val mark: StopMark?)

    /** [fence] is null when nothing was armed to fence. */
    data class OffAck(val saved: Boolean, val fence: Fence?)

    data class DefaultOn(val turnedOn: Boolean)

    inner class ArmRequest internal constructor(
        val id: Long,
        val microphone: Boolean,
        val connectedDevice: Boolean,
        internal val generation: Long,
        internal val capture: Capture,
    ) {
        /** The service's answer: the promotion it holds for this arm, or null when it could not promote. */
        fun acknowledge(promotion: ForegroundPromotion?) = acknowledged(this, promotion)
    }

    private val lock = Any()
    private val generation = AtomicLong()
    private var nextArmId = 0L
    private var pending: ArmRequest? = null
    private var suspensions = 0
    @Volatile private var armedBy: Capture? = null
    @Volatile private var armMark: StopMark? = null
    @Volatile private var lost = false

    private val _state = MutableStateFlow(
        State(setting.enabled(), inactive = if (setting.enabled()) Inactive.NOT_STARTED else Inactive.OFF),
    )
    val state: StateFlow<State> = _state

    init {
        registry.addListener(::promotionEvent)
        if (setting.enabled()) scope.launch { arm() }
    }

    /** Changes the setting on the user's behalf; turning it on also retries an inactive camera. */
    fun setEnabled(on: Boolean) {
        if (!on) {
            disable()
            return
        }
        generation.incrementAndGet()
        if (!setting.save(true)) {
            _state.value = State(setting.enabled(), inactive = Inactive.NOT_SAVED)
            return
        }
        scope.launch { arm() }
    }

    fun disable(stop: Boolean = false) {
        scope.launch { disableAndAwaitOff(stop) }
    }

    /** Counts every change of the setting, so a decision taken before a change can be dropped. */
    fun settingGeneration(): Long = generation.get()

    /** The armed service went away while the setting stayed on. */
    fun serviceLost(): Boolean = lost && setting.enabled()

    fun armRequest(armId: Long): ArmRequest? = synchronized(lock) { pending?.takeIf { it.id == armId } }

    fun armStillAllowed(request: ArmRequest): Boolean = synchronized(lock) {
        pending === request && generation.get() == request.generation && suspensions == 0 && setting.enabled()
    }

    suspend fun turnOnByDefault(since: Long, allowed: () -> Boolean): DefaultOn {
        val on = synchronized(lock) {
            generation.get() == since && allowed() && setting.saveDefaultOn().also {
                if (it) generation.incrementAndGet()
            }
        }
        if (on) arm()
        return DefaultOn(on)
    }

    /** Holds the background camera off while a screen recording owns the capture; closing the handle resumes it. */
    fun suspendForScreen(): AutoCloseable {
        synchronized(lock) {
            suspensions++
            pending = null
        }
        armedBy?.let { target ->
            if (target.eligibility.disarm() != null) {
                target.availabilityChanged()
                _state.value = State(setting.enabled(), inactive = Inactive.INTERRUPTED)
            }
        }
        var open = true
        return AutoCloseable {
            val resume = synchronized(lock) {
                if (!open) return@AutoCloseable
                open = false
                suspensions--
                suspensions == 0 && setting.enabled()
            }
            if (resume) scope.launch { arm() }
        }
    }

    /**
     * Saves the setting off, fences remote starts (stopping the capture first when [stop]) and
     * lets the armed promotion go unless a legitimate or pending capture still needs it.
     */
    suspend fun disableAndAwaitOff(stop: Boolean): OffAck {
        generation.incrementAndGet()
        val saved = setting.save(false)
        synchronized(lock) { pending = null }
        var fence: Fence? = null
        armedBy?.let { target ->
            if (stop) target.safetyStop("background_disarm")
            armMark?.let { since -> fence = fence(target, since) }
            val lifetime = target.eligibility.disarm()
            target.availabilityChanged()
            if (lifetime != null && fence != Fence.EXTENDED && fence != Fence.CAPTURE_PENDING) {
                runCatching { releaseService(lifetime.generation) }
            }
        }
        armedBy = null
        armMark = null
        lost = false
        _state.value = State(setting.enabled(), inactive = if (saved) Inactive.OFF else Inactive.NOT_SAVED)
        return OffAck(saved, fence)
    }

    private suspend fun fence(target: Capture, since: StopMark): Fence {
        target.eligibility.fencePending = true
        return try {
            target.establishStartFence(since).fence
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Fence.FAILED
        } finally {
            target.eligibility.fencePending = false
        }
    }

    private suspend fun arm() {
        val since = generation.get()
        fun inactive(reason: Inactive) {
            if (generation.get() == since) _state.value = State(setting.enabled(), inactive = reason)
        }
        if (!granted(Manifest.permission.CAMERA)) return inactive(Inactive.CAMERA_PERMISSION)
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return inactive(Inactive.NOTIFICATIONS)
        val target = runCatching { capture() }.getOrNull() ?: return inactive(Inactive.CAMERA_UNAVAILABLE)
        if (target === armedBy && target.eligibility.armedLifetime() != null) return
        val request = synchronized(lock) {
            if (generation.get() != since || suspensions > 0 || !setting.enabled()) return
            ArmRequest(++nextArmId, granted(Manifest.permission.RECORD_AUDIO), connectedDevice(), since, target)
                .also { pending = it }
        }
        _state.value = State(true, Status.ENABLING)
        try {
            startArm(request.id)
        } catch (e: Exception) {
            synchronized(lock) { if (pending === request) pending = null }
            inactive(Inactive.SERVICE_REFUSED)
        }
    }

    private fun acknowledged(request: ArmRequest, promotion: ForegroundPromotion?) {
        val armed = synchronized(lock) {
            if (pending !== request) return
            pending = null
            if (promotion == null || !promotion.camera) return@synchronized false
            request.capture.eligibility.arm(CaptureEligibility.Armed(promotion.generation, SystemClock.elapsedRealtime()))
            armedBy = request.capture
            lost = false
            true
        }
        if (!armed) {
            _state.value = State(setting.enabled(), inactive = Inactive.SERVICE_REFUSED)
            return
        }
        _state.value = State(true, Status.ACTIVE, microphone = promotion!!.microphone)
        request.capture.availabilityChanged()
        scope.launch { armMark = runCatching { request.capture.stopMark() }.getOrNull() }
    }

    private fun promotionEvent(event: ForegroundPromotionRegistry.Event) {
        val gone = when (event) {
            is ForegroundPromotionRegistry.Event.Failed -> event.lost
            is ForegroundPromotionRegistry.Event.Demoted -> event.promotion
            is ForegroundPromotionRegistry.Event.Promoted -> null
        } ?: return
        val target = armedBy ?: return
        if (target.eligibility.armedGeneration() != gone.generation) return
        target.eligibility.disarm()
        lost = true
        _state.value = State(setting.enabled(), inactive = Inactive.INTERRUPTED)
        target.availabilityChanged()
    }

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
