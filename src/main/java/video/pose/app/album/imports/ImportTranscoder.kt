/*
 * Re-encodes an imported video into an H.264 MP4 through a Media3 Transformer composition built
 * from the probe and the plan, writing first to a serial-numbered temporary file beside the target
 * and renaming it only after the export succeeds. Both public entry points suspend in awaitExport,
 * which hands control to an ExportRun driven on its own HandlerThread. ExportRun receives encoder
 * lifecycle callbacks through ExportEvents and polls progress on a timer. It resumes the coroutine
 * with the temporary file, with a failure, or with Paused. When a lease is present, ExportRun
 * holds it for the export, releases it once the export has terminated and every started encoder
 * creation has reported back, and quarantines it when a release fails or a watchdog on a shared
 * scheduler fires first. Companion functions build the effects, the composition, the encoder
 * settings and the encoder factory.
 */
package video.pose.app.album.imports

import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log

import androidx.media3.common.C
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.audio.SonicAudioProcessor
import androidx.media3.effect.FrameDropEffect
import androidx.media3.effect.Presentation
import androidx.media3.transformer.AudioEncoderSettings
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.EncoderSelector
import androidx.media3.transformer.VideoEncoderSettings

import com.google.common.collect.ImmutableList

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine

import video.pose.app.album.ExportSizeSupport
import video.pose.app.control.ImportEncoderLease

/**
 * 外部影片匯入的重編碼：必要時降解析、來源 >60fps 時降幀、音訊重取樣至 48kHz，
 * 以 H.264 輸出 MP4。HDR 依 plan 與相容模式決定保留或色調映射。
 */
class ImportTranscoder(
    private val context: Context,
    /** 匯入編碼器授權；null 表示不搶授權、也不隔離。 */
    private val lease: ImportEncoderLease? = null,
    private val cleanupOverdueMs: Long = CLEANUP_OVERDUE_MS,
    /** 相容模式：開 encoder fallback、不限硬體編碼器、不鎖 level。 */
    private val compatible: Boolean = false,
    /** 開啟匯出的縫：預設走 Transformer 實作，測試可替換。open 拋出的例外由 ExportRun
     *  接住並轉成失敗，不從呼叫端拋出。 */
    private val openExport: (ImportPlan, ExportEvents) -> ExportHandle = { plan, events ->
        TransformerExportHandle(context, plan, events, compatible)
    },
) {
    /** 把一支原始匯入影片轉成符合 [plan] 的 MP4，成功後寫到 [target]；失敗則不留工作檔。 */
    suspend fun transcode(
        probe: ImportProbe,
        plan: ImportPlan,
        source: File,
        target: File,
        onProgress: (Int) -> Unit = {},
        /** 每 tick 詢問一次：回 true 即取消匯出並丟棄半成品。 */
        onTick: (File) -> Boolean = { false },
    ) = withContext(Dispatchers.IO) {
        // The source is always addressed through a file URI, so [source] must be a local file.
        val media = MediaItem.Builder()
            .setUri(Uri.fromFile(source))
            .build()
        val item = EditedMediaItem.Builder(media)
            .setEffects(importEffects(probe, plan))
            .build()
        val composition = importComposition(plan, item, compatible = compatible)
        // 先寫工作檔，成功才改名到 target。
        var tmp: File? = null
        // tmp stays null when awaitExport throws; in that case ExportRun has already deleted its
        // own temporary file on the failure path.
        try {
            tmp = awaitExport(plan, composition, target, onProgress, onTick)
            // A false renameTo becomes an IllegalStateException, which the catch below turns into
            // deleting the finished temporary file.
            check(tmp.renameTo(target)) { "import_output_commit" }
        } catch (t: Throwable) {
            tmp?.delete()
            throw t
        }
    }

    /** 安全匯出：須持有授權、[target] 不得已存在。每 tick 詢問 [blocked]，回 true 即停止並
     *  丟棄半成品。等到 encoder 釋放確認並核對編碼器計數後才改名到 [target]。 */
    internal suspend fun transcodeComposition(
        plan: ImportPlan,
        composition: Composition,
        target: File,
        blocked: () -> Boolean,
    ): EncodedOutput = withContext(Dispatchers.IO) {
        // Both preconditions are checked before the try, so a failure here starts no export and
        // leaves no file.
        check(lease != null) { "safe_encoder_lease_required" }
        check(!target.exists()) { "safe_output_exists" }
        // Shared with ExportRun, which fills the counters from encoder callbacks and completes
        // released from settle.
        val evidence = ExportEvidence()
        var tmp: File? = null
        try {
            // Progress is discarded, and the tick check ignores the temporary file and only asks
            // [blocked].
            tmp = awaitExport(plan, composition, target, {}, { blocked() }, evidence)
            // 釋放確認限時等待；逾時或釋放失敗即隔離授權並失敗。
            val released = withTimeoutOrNull(cleanupOverdueMs) { evidence.released.await() }
            if (released != true) {
                lease?.quarantine("safe output encoder release unconfirmed")
                // check(false) always throws, so the catch deletes the temporary output.
                check(false) { "safe_encoder_release_unconfirmed" }
            }
            // 改名前再讀一次 blocked。
            if (blocked()) check(false) { "capture_busy" }
            // 須建立過視訊編碼器；帶音訊時須有音訊編碼器，無音訊時不得有。
            check(evidence.video.get() > 0 &&
                (if (plan.audioEnabled) evidence.audio.get() > 0 else evidence.audio.get() == 0)) {
                "safe_encoder_not_observed"
            }
            check(tmp.renameTo(target)) { "safe_output_commit" }
            EncodedOutput(target, EncodingProof(evidence.video.get(), evidence.audio.get()))
        } catch (t: Throwable) {
            tmp?.delete()
            throw t
        }
    }

    /** 安全匯出的結果：輸出檔與觀察到的編碼器建立次數。 */
    internal data class EncodedOutput(val file: File, val proof: EncodingProof)
    // A snapshot of the counters taken after release was confirmed.
    internal data class EncodingProof(val videoEncoders: Int, val audioEncoders: Int)

    /** 在專屬 HandlerThread 上開啟並執行匯出，完成時回傳工作檔；取消或授權被收回時以
     *  [Paused] 結束。[evidence] 非 null 時記錄編碼器建立與釋放結果。 */
    private suspend fun awaitExport(
        plan: ImportPlan,
        composition: Composition,
        target: File,
        onProgress: (Int) -> Unit,
        onTick: (File) -> Boolean,
        evidence: ExportEvidence? = null,
    ): File = suspendCancellableCoroutine { cont ->
        ExportRun(cont, plan, composition, target, onProgress, onTick, evidence).start()
    }

    // Holds all state for one export attempt. Opening, ticking and cleanup run on its handler
    // thread, while encoder callbacks, cancellation and the watchdog may arrive from other
    // threads, which is why the shared flags are atomic or volatile.
    private inner class ExportRun(
        private val cont: CancellableContinuation<File>,
        private val plan: ImportPlan,
        private val composition: Composition,
        private val target: File,
        val onProgress: (Int) -> Unit,
        val onTick: (File) -> Boolean,
        private val evidence: ExportEvidence?,
    ) : ExportEvents {
        /**
         * Assigned in start before the cancellation hook is registered, because requestCleanup
         * posts through it.
         */
        lateinit var handler: Handler

        /**
         * For example, target "a.mp4" with serial 7 gives "a.mp4.7.tmp". The serial is global
         * across instances, so two attempts on one target never share a file name, and
         * sweepTemporaryFiles matches this pattern.
         */
        val temporary = File(target.parentFile, "${target.name}.${ATTEMPT_SERIAL.incrementAndGet()}.tmp")
        private val thread = HandlerThread("pose-import-export")
        /**
         * Set from any thread; each stage of opening rechecks it so that a cancellation arriving
         * mid-open is still honoured.
         */
        val cleanupRequested = AtomicBoolean(false)
        /**
         * Makes finishCleanup run at most once, whichever of cancel, revoke or tick asks first.
         */
        private val cleaned = AtomicBoolean(false)
        /**
         * Marks that the export is over. Termination can come from the terminated callback, from
         * cleanup or from a start failure, and only the first setter calls settle.
         */
        private val terminatedFlag = AtomicBoolean(false)
        @Volatile private var hold: ImportEncoderLease.Hold? = null
        @Volatile private var overdue: ScheduledFuture<*>? = null

        /**
         * Counts encoder creations that have started but not yet reported a release or a failure;
         * settle waits for zero.
         */
        private val outstanding = AtomicInteger(0)
        /**
         * Also set when a creation fails, so such a run ends with the lease quarantined instead of
         * released.
         */
        private val releaseFailed = AtomicBoolean(false)
        /**
         * Completes exactly once with the release outcome; the first completion decides settle,
         * and quit disarms the watchdog only after this.
         */
        private val confirmed = CompletableDeferred<Boolean>()
        /**
         * Guarantees that the continuation is resumed at most once across completion, failure and
         * pause.
         */
        private val resumeDone = AtomicBoolean(false)

        var handle: ExportHandle? = null
        /**
         * True only when handle.start returned normally; finishCleanup cancels the handle only in
         * that case.
         */
        private var started = false
        /**
         * Set on successful termination so that a later cleanup does not delete the finished
         * output.
         */
        private var completed = false

        /** 定期回報進度並詢問 onTick；回 true 即收尾。 */
        private val tick = object : Runnable {
            // Stops rescheduling once cleanup is requested or the handle is gone; otherwise it
            // reposts itself every PROGRESS_INTERVAL_MS.
            override fun run() {
                if (cleanupRequested.get()) return
                val live = handle ?: return
                live.progress()?.let(onProgress)
                // Runs on the handler thread, so cleanup is performed directly instead of being
                // posted.
                if (onTick(temporary)) {
                    finishCleanup("tick")
                    return
                }
                handler.postDelayed(this, PROGRESS_INTERVAL_MS)
            }
        }

        fun start() {
            thread.start()
            handler = Handler(thread.looper)
            // Cancellation can fire on any thread, so it only sets the flag and posts the real
            // cleanup.
            cont.invokeOnCancellation {
                requestCleanup("cancelled")
            }

            handler.post {
                if (cleanupRequested.get()) {
                    finishCleanup("cancelled_before_open")
                    return@post
                }

                // The lease receives onTick as its first argument, and its second callback,
                // invoked on revocation, requests cleanup with reason "revoked".
                val acquired = lease?.tryAcquire({ onTick(temporary) }) {
                    requestCleanup("revoked")
                }
                hold = acquired
                // Without a hold nothing has been opened, so the run ends with Paused and no
                // watchdog is armed.
                if (lease != null && acquired == null) {
                    quit()
                    resumePaused()
                    return@post
                }

                // Runs after the lease is held and skips this attempt's own file.
                sweepTemporaryFiles()
                // Exceptions from openExport are turned into a failed resume instead of escaping
                // the handler thread, and the hold is released right away without going through
                // settle.
                val built = try {
                    openExport(plan, this)
                } catch (t: Exception) {
                    hold?.release()
                    quit()
                    resumeFailure(t)
                    return@post
                }
                handle = built
                // Covers a cancellation that arrived while the handle was being built.
                if (cleanupRequested.get()) {
                    finishCleanup("cancelled_after_build")
                    return@post
                }
                try {
                    built.start(composition, temporary.path)
                    started = true
                    handler.postDelayed(tick, PROGRESS_INTERVAL_MS)
                } catch (t: Exception) {
                    // start 同步拋出：先武裝看門狗，再取消並丟棄半成品。
                    armWatchdog("start failure")
                    // A cancel that throws is only logged; the watchdog armed just before
                    // quarantines the lease if the release is not settled within cleanupOverdueMs.
                    runCatching { built.cancel() }.onFailure {
                        unresolved("cancel after start failure: ${it.javaClass.simpleName}")
                    }
                    temporary.delete()
                    // A synchronous start failure counts as termination, so settle can finish once
                    // the outstanding encoders report back.
                    if (terminatedFlag.compareAndSet(false, true)) settle()
                    quit()
                    resumeFailure(t)
                    return@post
                }
                // Covers a cancellation that arrived while start was running.
                if (cleanupRequested.get()) finishCleanup("cancelled_after_start")
            }
        }

        private fun requestCleanup(reason: String) {
            cleanupRequested.set(true)
            // post returns false once the looper has quit; the request is then only logged.
            if (!handler.post { finishCleanup(reason) }) {
                unresolved("cleanup post failed ($reason)")
            }
        }

        /**
         * Order matters: arm the watchdog, stop ticking, cancel, drop the partial file unless
         * completed, mark termination, quit, and resume with Paused, which does nothing if the
         * coroutine was already resumed.
         */
        fun finishCleanup(reason: String) {
            if (!cleaned.compareAndSet(false, true)) return
            Log.i("PoseImport", "import export cleanup: $reason")
            // 先武裝看門狗：釋放逾期即隔離授權。
            armWatchdog(reason)
            handler.removeCallbacks(tick)
            if (started) {
                runCatching { handle?.cancel() }.onFailure {
                    unresolved("cancel ($reason): ${it.javaClass.simpleName}")
                }
            }
            handle = null
            if (!completed) temporary.delete()
            if (terminatedFlag.compareAndSet(false, true)) settle()
            quit()
            resumePaused()
        }

        /** 清掉同一 target 先前嘗試留下的工作檔。 */
        private fun sweepTemporaryFiles() {
            runCatching {
                target.parentFile?.listFiles()?.forEach { file ->
                    if (file != temporary && file.name.startsWith("${target.name}.") && file.name.endsWith(".tmp")) {
                        file.delete()
                    }
                }
            }
        }

        override fun encoderCreationStarted() {
            outstanding.incrementAndGet()
        }

        /**
         * Left as a no-op; the typed callbacks below count into evidence when it is present.
         */
        override fun encoderCreated() = Unit

        override fun videoEncoderCreated() {
            evidence?.video?.incrementAndGet()
            encoderCreated()
        }

        override fun audioEncoderCreated() {
            evidence?.audio?.incrementAndGet()
            encoderCreated()
        }

        override fun encoderReleased() {
            outstanding.decrementAndGet()
            settle()
        }

        /**
         * A failed creation will never be released, so it clears its outstanding slot and marks
         * the release as failed.
         */
        override fun encoderCreationFailed() {
            releaseFailed.set(true)
            outstanding.decrementAndGet()
            settle()
        }

        override fun encoderReleaseFailed() {
            releaseFailed.set(true)
            outstanding.decrementAndGet()
            settle()
        }

        /**
         * A successful end keeps the temporary file for the caller; a failure deletes it before
         * resuming with that failure.
         */
        override fun terminated(failure: Throwable?) {
            if (failure == null) completed = true else temporary.delete()
            if (terminatedFlag.compareAndSet(false, true)) settle()
            if (failure != null) resumeFailure(failure) else resumeCompleted()
        }

        override fun progress(percent: Int) {
            onProgress(percent)
        }

        /** 匯出已終止且所有 encoder 都已回報時結案：成功則釋放授權，否則隔離。 */
        private fun settle() {
            if (!terminatedFlag.get() || outstanding.get() != 0) return
            val outcome = !releaseFailed.get()
            if (!confirmed.complete(outcome)) return
            evidence?.released?.complete(outcome)
            if (outcome) {
                val held = hold
                // -1 means no revoke time is available, including when no hold exists; otherwise
                // the log reports the time from the first revoke until release.
                val firstRevokeMs = held?.firstRevokeAtMs() ?: -1L
                held?.release()
                hold = null
                Log.i(
                    "PoseImport",
                    if (firstRevokeMs >= 0) {
                        "import encoder released: confirmed (${SystemClock.elapsedRealtime() - firstRevokeMs}ms after the first revoke)"
                    } else {
                        "import encoder released: confirmed"
                    },
                )
            } else {
                unresolved("encoder release failed; import stays quarantined")
                lease?.quarantine("encoder release failed")
            }
            quit()
        }

        /**
         * May run several times; quitSafely lets messages that are already due still run on the
         * thread.
         */
        private fun quit() {
            // The watchdog stays armed until the encoders' releases are settled.
            if (confirmed.isCompleted) disarmWatchdog()
            thread.quitSafely()
        }

        private fun disarmWatchdog() {
            overdue?.cancel(false)
            overdue = null
        }

        private fun armWatchdog(reason: String) {
            // Without a lease there is nothing to quarantine, so no watchdog is scheduled.
            val watched = lease ?: return
            overdue = WATCHDOG.schedule({
                unresolved("cleanup overdue; import stays quarantined")
                watched.quarantine("cleanup overdue: $reason")
            }, cleanupOverdueMs, TimeUnit.MILLISECONDS)
        }

        private fun unresolved(message: String) {
            Log.i("PoseImport", "import export unresolved cleanup: $message")
        }

        private fun resumeCompleted() {
            // After a cancellation the continuation is no longer active, so a late completion is
            // dropped.
            if (resumeDone.compareAndSet(false, true) && cont.isActive) {
                cont.resume(temporary)
            }
        }

        private fun resumeFailure(throwable: Throwable) {
            if (resumeDone.compareAndSet(false, true) && cont.isActive) {
                cont.resumeWithException(throwable)
            }
        }

        private fun resumePaused() {
            if (resumeDone.compareAndSet(false, true) && cont.isActive) {
                cont.resumeWithException(Paused())
            }
        }
    }

    // Ends an attempt that stopped without an export error: the lease was unavailable or revoked,
    // the tick check asked to stop, or the coroutine was cancelled.
    class Paused : Exception()

    // Callbacks a handle reports to ExportRun. Every encoderCreationStarted must be matched by
    // exactly one released or failure call, or settle never completes.
    interface ExportEvents {
        fun encoderCreationStarted()
        fun encoderCreated()
        /**
         * By default the typed creation callbacks fall back to encoderCreated.
         */
        fun videoEncoderCreated() = encoderCreated()
        fun audioEncoderCreated() = encoderCreated()
        fun encoderReleased()
        fun encoderCreationFailed()
        fun encoderReleaseFailed()
        fun terminated(failure: Throwable?)
        fun progress(percent: Int)
    }

    interface ExportHandle {
        fun start(composition: Composition, outputPath: String)
        /**
         * null when no progress value is available; the tick then skips reporting.
         */
        fun progress(): Int?
        fun cancel()
    }

    /** 安全匯出的 encoder 證據：建立計數與釋放結果；回呼可能跨執行緒。 */
    private class ExportEvidence {
        val video = AtomicInteger(0)
        val audio = AtomicInteger(0)
        /**
         * Completed by settle with true when every encoder released cleanly.
         */
        val released = CompletableDeferred<Boolean>()
    }

    // A null field means the matching effect is skipped.
    internal data class ImportEffectPlan(
        val scaleWidth: Int?,
        val scaleHeight: Int?,
        val dropToFps: Float?,
    )

    companion object {
        const val GOP_SECONDS = 2

        internal const val CLEANUP_OVERDUE_MS = 5_000L
        const val PROGRESS_INTERVAL_MS = 500L
        /**
         * Shared by all instances so that temporary names stay unique within the process.
         */
        private val ATTEMPT_SERIAL = java.util.concurrent.atomic.AtomicLong()
        /**
         * A single daemon thread shared by all runs, so pending watchdogs never keep the process
         * alive.
         */
        private val WATCHDOG: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { task ->
            Thread(task, "pose-import-watchdog").apply { isDaemon = true }
        }

        internal fun importComposition(
            plan: ImportPlan,
            item: EditedMediaItem,
            sdk: Int = Build.VERSION.SDK_INT,
            compatible: Boolean = false,
        ): Composition {
            val trackTypes = buildSet {
                add(C.TRACK_TYPE_VIDEO)
                if (plan.audioEnabled) add(C.TRACK_TYPE_AUDIO)
            }
            val sequence = EditedMediaItemSequence.Builder(trackTypes)
                .addItems(listOf(item))
                .build()
            // 要求色調映射，或非相容模式且 API 31+ 時，以 OpenGL 映射到 SDR；否則保留 HDR。
            val hdrMode = if (plan.toneMapHdr || (!compatible && sdk >= 31)) {
                Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL
            } else {
                Composition.HDR_MODE_KEEP_HDR
            }
            // Transmuxing is disabled for both tracks, so video and audio are always re-encoded.
            return Composition.Builder(sequence).setTransmuxVideo(false).setTransmuxAudio(false).setHdrMode(hdrMode).build()
        }

        /**
         * Both dimensions are set or neither: a 3840x2160 probe with a 1920x1080 plan scales, and
         * equal sizes give nulls. The frame rate drops only above 60, so a 120 fps source takes
         * plan.fps and a 60 fps source is left unchanged.
         */
        internal fun importEffectPlan(probe: ImportProbe, plan: ImportPlan): ImportEffectPlan =
            ImportEffectPlan(
                scaleWidth = plan.width.takeIf { it != probe.width || plan.height != probe.height },
                scaleHeight = plan.height.takeIf { plan.width != probe.width || it != probe.height },
                dropToFps = plan.fps.takeIf { probe.fps > 60.0 }?.toFloat(),
            )

        internal fun importEffects(probe: ImportProbe, plan: ImportPlan): Effects {
            val decision = importEffectPlan(probe, plan)
            val video = buildList<Effect> {
                // Always added first in the chain, ahead of the scaling and frame-drop effects.
                add(StrictTimestampEffect())
                val scaleWidth = decision.scaleWidth
                val scaleHeight = decision.scaleHeight
                if (scaleWidth != null && scaleHeight != null) {
                    // Fills the whole output size and crops any overflow instead of letterboxing.
                    add(Presentation.createForWidthAndHeight(scaleWidth, scaleHeight, Presentation.LAYOUT_SCALE_TO_FIT_WITH_CROP))
                }
                decision.dropToFps?.let { add(FrameDropEffect.createDefaultFrameDropEffect(it)) }
            }
            val audio = if (plan.audioEnabled) {
                listOf(SonicAudioProcessor().apply { setOutputSampleRateHz(48_000) })
            } else {
                emptyList()
            }
            // Effects takes audio processors first and video effects second.
            return Effects(audio, video)
        }

        /**
         * H.264 壓縮設定：不用 B 幀、GOP [GOP_SECONDS] 秒，位元率取自 plan。
         * [requestedProfileLevel] 為 null 時不鎖 profile/level。
         */
        internal fun importVideoSettings(
            plan: ImportPlan,
            requestedProfileLevel: ImportAvcLevel?,
        ): VideoEncoderSettings {
            val builder = VideoEncoderSettings.Builder()
                .setBitrate(plan.videoBitsPerSecond.toInt())
                .setMaxBFrames(0)
                .setiFrameIntervalSeconds(GOP_SECONDS.toFloat())
            requestedProfileLevel?.let {
                // A level is set only together with the High profile.
                builder.setEncodingProfileLevel(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, it.level)
            }
            return builder.build()
        }

        /** 只有硬體廣告的 High level 有不低於 [wanted] 者，才請求 [wanted]。 */
        internal fun requestableHighLevel(wanted: ImportAvcLevel, advertisedHighLevels: List<Int>): ImportAvcLevel? =
            wanted.takeIf { target -> advertisedHighLevels.any { it >= target.level } }

        /** 硬體 AVC 編碼器廣告的 High profile level；API 29 以下無法判定硬體，回空。 */
        internal fun avcHighLevels(): List<Int> {
            // isHardwareAccelerated requires API 29, hence the early empty result.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return emptyList()
            return MediaCodecList(MediaCodecList.REGULAR_CODECS)
                .codecInfos
                .filter { info ->
                    info.isEncoder && info.isHardwareAccelerated &&
                        info.supportedTypes.any { it.equals(MediaFormat.MIMETYPE_VIDEO_AVC, ignoreCase = true) }
                }
                .flatMap { info ->
                    runCatching {
                        // A codec whose capability query throws contributes no levels instead of
                        // failing the whole list.
                        info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).profileLevels.asList()
                    }.getOrDefault(emptyList())
                }
                .filter { it.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh }
                .map { it.level }
        }

        internal fun importAudioSettings(plan: ImportPlan): AudioEncoderSettings =
            AudioEncoderSettings.Builder().setBitrate(plan.audioBitsPerSecond.toInt()).build()

        /** `compatible=false`：只選硬體視訊編碼器、不 fallback，並在硬體支援時請求 plan 的
         *  High level。`compatible=true`：不過濾編碼器、開 fallback、不鎖 level。 */
        internal fun importEncoderFactory(
            context: Context,
            plan: ImportPlan,
            compatible: Boolean = false,
        ): DefaultEncoderFactory {
            // Compatible mode skips the codec query entirely, so requestableHighLevel returns
            // null.
            val advertised = if (compatible) emptyList() else avcHighLevels()
            val factoryBuilder = DefaultEncoderFactory.Builder(context)
                .setRequestedVideoEncoderSettings(importVideoSettings(plan, requestableHighLevel(plan.level, advertised)))
            if (plan.audioEnabled) {
                factoryBuilder.setRequestedAudioEncoderSettings(importAudioSettings(plan))
            }
            return factoryBuilder
                .setVideoEncoderSelector { mimeType ->
                    val selected = EncoderSelector.DEFAULT.selectEncoderInfos(mimeType)
                    ImmutableList.copyOf(
                        selected.filter { compatible || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && it.isHardwareAccelerated) },
                    )
                }
                .setEnableFallback(compatible)
                .setEnableFormatFallback(false)
                .build()
        }

        /** 匯出尺寸能力：優先取硬體 AVC 編碼器，沒有則取第一個；查詢失敗或無能力資訊回 null。 */
        internal fun importEncoderSupport(): ExportSizeSupport? = runCatching {
            val all = EncoderSelector.DEFAULT.selectEncoderInfos(MediaFormat.MIMETYPE_VIDEO_AVC)
            // Hardware is detectable only from API 29; below that the first listed encoder is
            // used.
            val info = all.firstOrNull { Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && it.isHardwareAccelerated } ?: all.firstOrNull()
            val caps = info?.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)?.videoCapabilities ?: return null
            ExportSizeSupport(
                caps.widthAlignment,
                caps.heightAlignment,
                caps.supportedWidths.upper,
                caps.supportedHeights.upper,
                { w: Int, h: Int -> runCatching { caps.isSizeSupported(w, h) }.getOrDefault(false) },
            )
        }.getOrNull()
    }
}
