package video.pose.app.camera

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import video.pose.app.interval.ScreenRunFacts
import video.pose.app.media.AacAudioEncoder
import video.pose.app.media.AndroidCapturePlatform
import video.pose.app.media.Camera2CaptureHost
import video.pose.app.media.CapturePlans
import video.pose.app.media.CaptureTimingStatus
import video.pose.app.media.CatalogCheckedInit
import video.pose.app.media.HardwareVideoEncoder
import video.pose.app.media.MeasuredEncoders
import video.pose.app.media.Media3InitFactory
import video.pose.app.media.ScreenCaptureEngine
import video.pose.app.media.SharedMicrophone
import video.pose.app.media.SourceCapturePlatform
import video.pose.app.media.originals.OriginalsMount
import video.pose.app.service.PoseService
import video.pose.core.interval.RecorderStartPermit
import video.pose.core.interval.RunKey
import video.pose.core.media.CapturePlatform
import video.pose.core.media.CaptureSource
import video.pose.core.media.Fmp4

class CaptureController private constructor(
    private val mount: OriginalsMount,
    private val scope: CoroutineScope,
    private val permissionCheck: (String) -> Boolean,
    private val serviceRequest: (Long) -> Unit,
    private val prepareLaunch: suspend (CaptureSource, Long) -> Unit,
    // Owns the camera and the screen together and dispatches each run to the one it names.
    val platform: CapturePlatform,
    private val releaseUnused: () -> Unit,
    private val onRetired: (Long) -> Unit,
    private val clock: () -> Long,
    private val plans: CapturePlans,
    private val storageReserveOk: (Boolean) -> Boolean,
    private val optionalMicrophoneOwned: () -> Boolean,
    private val terminalStateDelivered: suspend () -> Boolean,
    private val eligibility: CaptureEligibility = CaptureEligibility(),
    private val power: CapturePower? = null,
    private val serviceLost: () -> Boolean = { false },
    val timingStatus: () -> CaptureTimingStatus,
    private val disposeAll: () -> Unit,
    private val host: Camera2CaptureHost? = null,
    private val awaitImportEncoderRelease: suspend () -> Unit,
    // Empty when the controller runs without a screen engine.
    private val screen: ScreenCaptureEngine? = null,
) {
    private val preview = MutableStateFlow(ViewfinderState())

    // Marked volatile so that a write on one thread is visible to checkStart running on another.
    @Volatile
    private var recoveryRequired = false

    private val foreground = CaptureForegroundGate(ForegroundPromotionRegistry.process)

    private class StartHeld : IllegalStateException("start held behind the start fence")

    // Throws unless authority, permit, fence, recovery state, permissions and foreground promotion all allow a start.
    private fun checkStart(admitted: Long, permit: RecorderStartPermit, promoted: Boolean = true) {
        // Authority is checked first, so a start that is not admitted fails before the permit,
        // fence or permission checks run.
        checkAuthority(admitted)
        check(permit.isValid) { "revoked start permit" }
        // A fence-held start throws its own subclass so it can be caught apart from the other
        // refusals, which throw plain IllegalStateException from check.
        if (eligibility.fencePending) throw StartHeld()
        check(!recoveryRequired) { "local recovery required" }
        checkPermissions(permit.selection.plan.microphoneRequired, permit.selection.plan.source == CaptureSource.SCREEN)
        // A plan that requires the microphone is refused until audio eligibility returns, even
        // when the permission is granted.
        check(!permit.selection.plan.microphoneRequired || eligibility.audioEligible) { "microphone_rearm_required" }
        // A screen run only counts as combined when the screen engine reports it.
        check(!promoted || foreground.permits(permit.selection.plan.microphoneRequired, permit.selection.plan.source == CaptureSource.SCREEN,
            permit.selection.plan.source != CaptureSource.SCREEN || screen?.combined == true)
        ) { "promotion lost" }
    }

    // Identifies one start attempt. When neither an execution nor a mark is recorded, the attempt
    // owns no execution.
    data class Attempt(
        val serial: Long,
        val generation: Long,
        val mark: JournalMark?,
        val execution: Long? = null,
        val stopped: Boolean = false,
    ) {
        // Without a recorded execution, any execution after the journal mark belongs to this attempt.
        fun owns(executionId: Long): Boolean =
            if (execution != null) execution == executionId else mark != null && executionId > mark.executionId
    }

    companion object {
        val VIEWFINDER_RELEASE_WAIT_MS = 2_000L

        // Severe thermal status or worse rules out rungs above 30 fps.
        private fun tooHotFor60(context: Context): Boolean =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                runCatching {
                    // The call runs inside runCatching, so a missing service or a failing call
                    // counts as not too hot and leaves 60 fps rungs allowed. The SDK check guards
                    // currentThermalStatus, which arrived in Android Q.
                    context.getSystemService(PowerManager::class.java).currentThermalStatus >=
                        PowerManager.THERMAL_STATUS_SEVERE
                }.getOrDefault(false)

        fun create(
            context: Context,
            mount: OriginalsMount,
            scope: CoroutineScope,
            plans: CapturePlans,
            storageReserveOk: (Boolean) -> Boolean,
            terminalStateDelivered: suspend () -> Boolean,
            power: CapturePower? = null,
            serviceLost: () -> Boolean = { false },
            sharedMicrophone: SharedMicrophone? = null,
            awaitImportEncoderRelease: suspend () -> Unit = {},
            optionalMicrophoneOwned: () -> Boolean = { false },
            suspendCameraForScreen: () -> AutoCloseable = { AutoCloseable {} },
            endScreenRun: suspend (RunKey) -> Boolean = { true },
            screenRunChanges: (RunKey) -> Flow<ScreenRunFacts> = { emptyFlow() },
        ): CaptureController {
            // The application context keeps the host from holding on to an activity that created
            // this controller.
            val host = Camera2CaptureHost(context.applicationContext)
            val cameraPlatform = AndroidCapturePlatform(
                host,
                MeasuredEncoders(plans) { plan, w, h, configuration ->
                    HardwareVideoEncoder.create(plan, w, h, configuration = configuration)
                },
                AacAudioEncoder.factory(context.applicationContext, sharedMicrophone),
                CatalogCheckedInit(Media3InitFactory(Fmp4::initSegment), plans),
                startPreview = { plan, ready ->
                    val job = scope.launch(Dispatchers.Main) { host.prepare(plan, ready) }
                    AutoCloseable { job.cancel() }
                },
            )
            // The screen engine gets the same host and shared microphone as the camera platform.
            val screen = ScreenCaptureEngine(
                context.applicationContext,
                plans,
                scope,
                AacAudioEncoder.factory(context.applicationContext, sharedMicrophone),
                ForegroundPromotionRegistry.process,
                awaitImportEncoderRelease,
                suspendCameraForScreen,
                endScreenRun,
                screenRunChanges,
                host,
                sharedMicrophone,
            )
            // prepareLaunch is a no-op here. Camera and screen runs are routed through
            // SourceCapturePlatform.
            return CaptureController(
                mount = mount,
                scope = scope,
                permissionCheck = { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED },
                serviceRequest = { PoseService.request(context, it) },
                prepareLaunch = { _, _ -> },
                platform = SourceCapturePlatform(cameraPlatform, screen),
                releaseUnused = {
                    host.close()
                    screen.stopUnusedPreparation()
                },
                onRetired = { retired -> PoseService.release(retired) },
                clock = SystemClock::elapsedRealtime,
                plans = plans,
                storageReserveOk = storageReserveOk,
                optionalMicrophoneOwned = optionalMicrophoneOwned,
                terminalStateDelivered = terminalStateDelivered,
                power = power,
                serviceLost = serviceLost,
                // A live screen platform's timing wins over the camera's.
                timingStatus = { screen.platform?.timingStatus ?: cameraPlatform.timingStatus },
                disposeAll = {
                    host.dispose()
                    screen.dispose()
                },
                host = host,
                awaitImportEncoderRelease = awaitImportEncoderRelease,
                screen = screen,
            ).also { controller ->
                controller.setViewfinderFront(
                    context.getSharedPreferences("app-settings", Context.MODE_PRIVATE)
                        .getString("cameraFacing", null) == "front"
                )
                // A rung must be recordable on the back camera and, whenever the front camera may
                // record, on the front as well; above 30 fps it also needs thermal status below
                // severe. For example, 1920x1080 at 60 fps is refused while the device reports
                // severe heat, even if both cameras support it.
                plans.rungAllowed = { w, h, fps ->
                    host.records(w, h, fps, false) &&
                        (!controller.frontMayRecord() || host.records(w, h, fps, true)) &&
                        (fps <= 30 || !tooHotFor60(context))
                }
                // Every viewfinder state, including one that only changes applied, is passed on to
                // host.request.
                scope.launch { controller.preview.collect { host.request(it) } }
                // update applies the copy atomically, so this write cannot overwrite a concurrent
                // change to the other fields.
                host.onChanged = { applied -> controller.preview.update { it.copy(applied = applied) } }
            }
        }
    }
}
