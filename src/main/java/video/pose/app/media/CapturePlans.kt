/*
 * CapturePlans measures which codec families give validated encoder output for each rung of a
 * capture profile, and turns them into ranked stream plans. warm measures the floor rung (the last
 * of profile.rungs) under a timeout, then the higher rungs, and merges every rung's choices into
 * one atomic list sorted by rank. measureChoices drives a ProbeOrchestrator whose rows are checked
 * by decodeMeasured and matched to PlaybackCatalog entries. select and planFor filter that list by
 * receivers and rungAllowed; fallbackAfter, checkOutput and reject remove failing choices. The
 * flight mutex serialises warm and useProfile, while status reports the stage.
 */
package video.pose.app.media

import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import video.pose.core.interval.CameraSettings
import video.pose.core.interval.StreamPlanner
import video.pose.core.media.BitrateMode
import video.pose.core.media.CapabilityKey
import video.pose.core.media.CapabilityStatus
import video.pose.core.media.CaptureSource
import video.pose.core.media.CodecCapability
import video.pose.core.media.CodecCapabilityStore
import video.pose.core.media.CodecProbePlatform
import video.pose.core.media.Fmp4
import video.pose.core.media.PlaybackCatalog
import video.pose.core.media.ProbeOrchestrator
import video.pose.core.media.ReceiverCapabilities
import video.pose.core.media.StreamPlan
import video.pose.core.media.VideoCodecFamily
import video.pose.core.media.VideoSpec
import video.pose.core.media.selectStream

/**
 * Measures codec capabilities for a capture profile and selects stream plans from the validated
 * choices. Planning is synchronous and returns null until [warm] has measured the floor rung.
 */
class CapturePlans internal constructor(
    profile: ProductProfile,
    internal val store: CodecCapabilityStore,
    private val buildFingerprint: String,
    private val appVersionCode: Long,
    private val nowEpochMs: () -> Long,
    private val measureTimeoutMs: Long,
    private val scope: CoroutineScope,
    internal val probeFactory: ProbeFactory,
    private val diagnostics: (String) -> Unit = { Log.i("posevideo", it) },
) : StreamPlanner {

    // Public constructor that supplies a ProbeFactory building AndroidCodecProbePlatform;
    // diagnostics keep their default, which writes to Log.i.
    constructor(
        profile: ProductProfile,
        store: CodecCapabilityStore,
        buildFingerprint: String,
        appVersionCode: Long,
        nowEpochMs: () -> Long,
        measureTimeoutMs: Long,
        scope: CoroutineScope,
    ) : this(
        profile, store, buildFingerprint, appVersionCode, nowEpochMs, measureTimeoutMs, scope,
        ProbeFactory { init, check, configuration ->
            AndroidCodecProbePlatform(init, check, configuration)
        },
    )

    /** Target and minimum bitrate for one codec family, with the evidence behind them. */
    data class CodecRate(
        val targetBitrateBps: Int,
        val minimumBitrateBps: Int,
        val evidenceProvenance: String,
    ) {
        init {
            // Rejects a minimum of zero or less, a target below the minimum, or blank provenance.
            // For example, a target of 4_000_000 with a minimum of 5_000_000 throws
            // IllegalArgumentException.
            require(minimumBitrateBps > 0 && targetBitrateBps >= minimumBitrateBps && evidenceProvenance.isNotBlank())
        }
    }

    /**
     * One capture rung plus its lower fallback rungs. The identities are the JSON form of the
     * rung's policy and are stored with each measurement.
     */
    class ProductProfile(
        val width: Int,
        val height: Int,
        val fps: Int,
        val rotationHintDegrees: Int,
        val policyRevision: String,
        codecRates: Map<VideoCodecFamily, CodecRate>,
        val source: CaptureSource = CaptureSource.CAMERA,
        /** Lower rungs, highest first; each is a single rung with the same source. */
        val fallbacks: List<ProductProfile> = emptyList(),
    ) {
        /** Target/minimum rate per permitted codec family. */
        private val rates = codecRates.toMap()
        /**
         * JSON of this rung alone. decodeMeasured compares it with the policy stored in each row,
         * so changing size, fps, rotation, revision, source or any rate makes earlier measurements
         * of this rung unusable.
         */
        internal val rungIdentity: String
        /** Full policy identity, including the fallback order. */
        internal val identity: String
        /**
         * This rung first, then its fallbacks. The index in this list is a choice's rank, so the
         * last element is the floor: with two fallbacks the ranks are 0, 1 and 2, and the floor is
         * 2.
         */
        val rungs: List<ProductProfile> get() = listOf(this) + fallbacks

        /**
         * Null for a family that has no rate in this profile, meaning the family is not permitted.
         */
        fun rate(codec: VideoCodecFamily): CodecRate? = rates[codec]

        /**
         * Null for a family without a rate; otherwise the spec uses this rung's size and fps with
         * the family's target bitrate.
         */
        fun spec(codec: VideoCodecFamily): VideoSpec? =
            rates[codec]?.let {
                VideoSpec(
                    width, height, fps,
                    5, it.targetBitrateBps,
                )
            }

        init {
            // Size and fps must be positive and the rotation must be one of StreamPlan.ROTATIONS.
            require(
                width > 0 && height > 0 && fps > 0 &&
                        StreamPlan.ROTATIONS.contains(rotationHintDegrees)
            )
            require(policyRevision.isNotBlank() && rates.isNotEmpty())
            // Fallbacks must be flat and share the source, so rungs never nests and every rank
            // indexes a single list.
            require(fallbacks.all {
                it.fallbacks.isEmpty() && it.source == source
            })
            // Keys are written in a fixed order, and rates follow VideoCodecFamily.PREFERENCE
            // rather than map order, so the identity does not depend on how codecRates was built.
            // Families not listed in PREFERENCE are left out.
            val rungJson = buildJsonObject {
                put("width", width); put("height", height); put("fps", fps); put("rotation", rotationHintDegrees)
                put("revision", policyRevision)
                // The source key is written only for screen capture, so a camera rung's identity
                // carries no source key.
                if (source == CaptureSource.SCREEN) put("source", "screen")
                put(
                    "rates",
                    buildJsonObject {
                        VideoCodecFamily.PREFERENCE.forEach { c ->
                            rates[c]?.let {
                                put(
                                    c.mime,
                                    buildJsonObject {
                                        put(
                                            "target",
                                            it.targetBitrateBps
                                        ); put("minimum", it.minimumBitrateBps); put(
                                        "evidence",
                                        it.evidenceProvenance
                                    )
                                    }
                                )
                            }
                        }
                    }
                )
            }
            rungIdentity = rungJson.toString()
            // Rung identities joined with "|". useProfile uses this as its equality check and as
            // the key for saved measurements, so reordering fallbacks gives a different identity.
            identity = (listOf(rungIdentity) + fallbacks.map { it.rungIdentity }).joinToString("|")
        }
    }

    enum class Stage {
        COLD, WARMING, READY, FAILED
    }

    data class Status(
        val stage: Stage,
        val reason: String? = null
    )

    companion object {
        const val DIAGNOSTICS_PREFIX = "CODEC_PLAN_DIAG"
        const val NO_VALIDATED_ENCODER = "no_validated_encoder_in_catalog"
        const val MEASUREMENT_OR_STORAGE_FAILED = "capability_measurement_or_storage_failed"
        const val MEASURE_TIMEOUT = "measure_timeout"
        const val OUTSIDE_CATALOG = "output_outside_catalog"
        /** Payload key holding the rung identity a measurement was made for. */
        private const val POLICY = "productionPlanPolicyV1"
        /** Payload key holding the measured encoder output. */
        private const val OUTPUT = "productionProbeOutputV1"
    }

    // Thrown when the still predicate turns false mid-measurement. warm maps it to COLD, and
    // measureHigher stops and leaves the current rung pending.
    private class Fenced : RuntimeException()

    // Encoder output decoded from a stored capability row, including the configuration that
    // produced it.
    internal data class Measured(
        val output: OutputFormat,
        val timescale: Long,
        val encoder: String,
        val mode: BitrateMode,
        val configuration: EncoderConfiguration,
    )

    // One usable plan. rank is its rung's index in profile.rungs, and floor is true only for the
    // last index.
    internal data class Choice(
        val plan: StreamPlan,
        val measured: Measured,
        val capability: CodecCapability,
        val entry: PlaybackCatalog.Entry,
        val rank: Int,
        val floor: Boolean,
    )

    // Serialises warm and useProfile. select, reject and checkOutput do not take it and rely on
    // the atomic choices list instead.
    private val flight = Mutex()
    /** Null until measured; otherwise the validated choices, ordered by rank. */
    private val choices = AtomicReference<List<Choice>?>(null)
    private val updates = MutableStateFlow(Status(Stage.COLD))
    val status: StateFlow<Status> = updates.asStateFlow()

    /** Audio mode of a screen capture session; null leaves audio and microphone unrestricted. */
    @Volatile
    var screenAudio: ScreenAudioMode? = null

    /** Decides whether a non-floor camera rung of the given width, height and fps may be used. */
    @Volatile
    var rungAllowed: (Int, Int, Int) -> Boolean = { _, _, _ -> false }

    /** Current capture profile. */
    @Volatile
    var profile = profile
        private set

    // Saved choices and pending rungs per profile identity; read and written only inside
    // useProfile under flight.
    private val profiles = java.util.HashMap<String, Pair<List<Choice>, List<ProductProfile>>>()

    init {
        // The measurement timeout must lie between 1 ms and 120 s.
        require(buildFingerprint.isNotBlank() && appVersionCode > 0L && measureTimeoutMs in 1L..120_000L)
    }

    /** Higher rungs of the current profile still to be measured, highest first. */
    @Volatile
    private var pending: List<ProductProfile> = emptyList()

    /** True while higher rungs remain to be measured. */
    val higherPending: Boolean
        get() = pending.isNotEmpty()

    /**
     * Switches to another profile, keeping the current measurements for a later switch back and
     * restoring any that were kept for the next one.
     */
    suspend fun useProfile(next: ProductProfile) {
        flight.withLock {
            // Switching to the same identity changes nothing, including the status.
            if (profile.identity == next.identity) return
            // Saves the current state only if measurement has installed choices; an unmeasured
            // profile leaves the saved map untouched.
            choices.get()?.let { profiles[profile.identity] = it to pending }
            profile = next
            val saved = profiles[next.identity]
            val c = saved?.first
            pending = saved?.second ?: emptyList()
            choices.set(c)
            // A restored null list gives COLD, an empty list gives FAILED with
            // NO_VALIDATED_ENCODER, and anything else gives READY. Restored pending rungs can then
            // be measured by a later warm.
            updates.value = Status(
                when {
                    c == null -> Stage.COLD
                    c.isEmpty() -> Stage.FAILED
                    else -> Stage.READY
                },
                if (c != null && c.isEmpty()) NO_VALIDATED_ENCODER else null
            )
        }
    }

    // Audio is requested only when the settings enable it and the screen audio mode is not SILENT;
    // a null mode counts as not silent.
    override fun audioRequested(settings: CameraSettings): Boolean =
        settings.audioEnabled && screenAudio != ScreenAudioMode.SILENT

    // The new instance shares store, scope, probe factory and diagnostics but starts COLD with no
    // choices, and screenAudio and rungAllowed start at their defaults.
    fun fork(profile: ProductProfile) = CapturePlans(
        profile, store, buildFingerprint, appVersionCode,
        nowEpochMs, measureTimeoutMs, scope, probeFactory, diagnostics
    )

    /**
     * Measures the floor rung on first use and then the pending higher rungs; later calls only
     * measure rungs that are still pending. Returns the resulting status.
     */
    suspend fun warm(
        awaitEncoderRelease: suspend () -> Unit = {},
        higherStill: (() -> Boolean)? = null,
        // Checked before starting and before each probe; false stops the measurement.
        still: () -> Boolean = { true },
    ): Status {
        return flight.withLock {
            // Without its own predicate, higher-rung measurement stops under the same condition as
            // the floor.
            val higherStill = higherStill ?: still
            // Already measured: only continue with pending higher rungs, and only from READY with
            // both predicates passing; otherwise return the current status.
            if (choices.get() != null) {
                if (pending.isNotEmpty() && updates.value.stage == Stage.READY && still() && higherStill()) {
                    updates.value = Status(Stage.WARMING)
                    try { awaitEncoderRelease(); measureHigher { still() && higherStill() } }
                    catch (e: Throwable) {
                        // On any throwable the floor choices stay installed, so the status returns
                        // to READY (or FAILED if rejections emptied the list) before the throwable
                        // is rethrown.
                        updates.value = Status(Stage.READY)
                        failWhenNoChoiceIsLeft()
                        throw e
                    }
                    updates.value = Status(Stage.READY)
                    failWhenNoChoiceIsLeft()
                }
                return updates.value
            }
            // Returns without measuring when the predicate fails before starting, leaving the
            // stage as it was (COLD, or FAILED from an earlier attempt).
            if (!still()) return updates.value
            updates.value = Status(Stage.WARMING)
            val result = try {
                awaitEncoderRelease()
                if (!still()) throw Fenced()
                // Only the floor measurement runs under this timeout; measureHigher gives each
                // higher rung its own timeout.
                val floor = withTimeout(measureTimeoutMs) {
                    measureChoices(profile.rungs.last(), profile.rungs.size - 1, still)
                }
                // An empty floor leaves nothing pending, so the result is FAILED. Otherwise every
                // rung except the floor is pending, highest first.
                pending = if (floor.isEmpty()) emptyList() else profile.rungs.dropLast(1)
                // Floor choices are installed before higher rungs are measured, so select can
                // already return floor plans while the stage is still WARMING.
                choices.set(floor)
                if (floor.isNotEmpty()) {
                    measureHigher { still() && higherStill() }
                }
                // Read again because reject can remove choices during measureHigher.
                val installed = choices.get() ?: emptyList()
                Status(
                    if (installed.isEmpty()) Stage.FAILED else Stage.READY,
                    if (installed.isEmpty()) NO_VALIDATED_ENCODER else null
                )
            } catch (_: TimeoutCancellationException) {
                // TimeoutCancellationException is caught before the CancellationException handler
                // below, which it would otherwise reach. The choices are cleared, so a later warm
                // measures the floor again.
                choices.set(null)
                Status(Stage.FAILED, MEASURE_TIMEOUT)
            } catch (_: Fenced) {
                // A fence keeps no partial result; the profile returns to COLD and a later warm
                // starts over.
                choices.set(null)
                Status(Stage.COLD)
            } catch (e: CancellationException) {
                // Outside cancellation keeps any installed floor choices (READY) or resets to
                // COLD. It is rethrown so cancellation reaches the caller.
                if (choices.get().isNullOrEmpty()) {
                    choices.set(null)
                    updates.value = Status(Stage.COLD)
                } else updates.value = Status(Stage.READY)
                throw e
            } catch (_: Exception) {
                // Any other failure, including store errors, clears the choices and reports
                // FAILED.
                choices.set(null)
                Status(Stage.FAILED, MEASUREMENT_OR_STORAGE_FAILED)
            }
            updates.value = result
            failWhenNoChoiceIsLeft()
            updates.value
        }
    }

    /** Measures the pending higher rungs in order and merges their choices into the installed ones. */
    private suspend fun measureHigher(still: () -> Boolean) {
        while (pending.isNotEmpty()) {
            val rung = pending.first()
            // Rank is found by rung identity in the current profile's rungs.
            val rank = profile.rungs.indexOfFirst { it.rungIdentity == rung.rungIdentity }
            // Checked before each rung; returning here leaves the rung pending for a later warm.
            if (!still()) return
            val found = try {
                withTimeout(measureTimeoutMs) { measureChoices(rung, rank, still) }
            } catch (_: TimeoutCancellationException) {
                say("rung ${rung.width}x${rung.height}@${rung.fps} dropped=$MEASURE_TIMEOUT")
                emptyList()
            } catch (_: Fenced) {
                return
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                say("rung ${rung.width}x${rung.height}@${rung.fps} dropped=$MEASUREMENT_OR_STORAGE_FAILED")
                emptyList()
            }
            pending = pending.drop(1)
            while (true) {
                // CAS loop, because reject can replace the list concurrently. sortedBy is stable,
                // so choices of equal rank keep their family preference order: merging rank-1
                // choices into rank-2 floor choices puts rank 1 first.
                val current = choices.get() ?: return
                if (choices.compareAndSet(current, (current + found).sortedBy { it.rank })) break
            }
            val snapshot = choices.get().orEmpty()
            say("ladder choices=${snapshot.joinToString(",") { "${it.entry.id}:${it.plan.codec.mime}" }.ifEmpty { "NONE" }} pending=${pending.joinToString(",") { "${it.width}x${it.height}@${it.fps}" }.ifEmpty { "none" }}")
        }
    }

    // Turns READY with an installed but empty list into FAILED. A null list (unmeasured) or any
    // other stage is left alone. The CAS retries because reject can call this concurrently with
    // warm.
    private fun failWhenNoChoiceIsLeft() {
        while (true) {
            val current = updates.value
            if (current.stage != Stage.READY || choices.get()?.isEmpty() != true) return
            if (updates.compareAndSet(current, Status(Stage.FAILED, NO_VALIDATED_ENCODER))) return
        }
    }

    fun select(settings: CameraSettings, receivers: List<ReceiverCapabilities>): StreamPlan? =
        select(audioRequested(settings), receivers)

    fun select(audio: Boolean, receivers: List<ReceiverCapabilities>): StreamPlan? {
        // Each returned plan carries the audio flag, and the screen microphone is allowed when no
        // screen audio mode is set or the mode's mic is true.
        fun selected(choice: Choice): StreamPlan {
            val asr = screenAudio
            return choice.plan.copy(
                audioEnabled = audio,
                screenMicrophone = asr == null || asr.mic,
            )
        }

        // Every receiver must support the choice's catalog entry with this audio setting; with no
        // receivers only allowed() filters. The list is in rank order, so the highest allowed rung
        // comes first.
        val candidates = (choices.get().orEmpty()).filter { c ->
            receivers.all { it?.supports(c.entry.id, audio) == true } && allowed(c)
        }
        val first = candidates.firstOrNull() ?: return null
        // The first plan carries the remaining candidates, in rank order, as its start fallbacks.
        return selected(first).copy(
            startFallbacks = candidates.drop(1).map { selected(it) }
        )
    }

    /** Rejects a plan refused at startup and returns the next allowed start fallback, if any. */
    internal fun fallbackAfter(plan: StreamPlan, reason: String): StreamPlan? {
        // Reasons that are not startup refusals return null and reject nothing.
        if (startupRefusal(reason).not()) return null
        reject(plan, reason)
        // Fallbacks are checked again against the remaining choices, so those removed with the
        // rejected rung are skipped. For example, if a rank-0 plan is rejected, the rank-0 plan of
        // another family is gone too and the next start is rank 1.
        val candidates = plan.startFallbacks.filter {
            choiceOf(it)?.let(::allowed) == true
        }
        val next = candidates.firstOrNull() ?: return null
        return next.copy(startFallbacks = candidates.drop(1))
    }

    // Matches a reason exactly or followed by ":" and detail, so "camera_failed:timeout" matches
    // but "camera_failed_x" does not.
    private fun startupRefusal(reason: String): Boolean = listOf(
        "video_encoder_failed", "video_encoder_start_failed", "camera_failed",
        "camera_size_mismatch", "encoder_output_outside_catalog_entry",
        "encoder_output_size_differs",
    ).any { reason == it || reason.startsWith("$it:") }

    // A plan with no matching installed choice changes nothing.
    private fun reject(plan: StreamPlan, reason: String) {
        val removed = choiceOf(plan) ?: return
        var zombies: List<Choice> = emptyList()
        while (true) {
            val current = choices.get() ?: return
            // A floor choice is dropped alone; any other choice takes its whole rung with it.
            val matches = current.filter {
                // Floor choices are compared by reference, so only that one object is removed.
                if (removed.floor) it === removed else it.rank == removed.rank
            }
            zombies = matches
            // Retries if the list changed between reading and replacing it.
            if (choices.compareAndSet(current, current - matches.toSet())) break
        }
        // Removing the last choice turns READY into FAILED before the background work starts.
        failWhenNoChoiceIsLeft()
        // Marking the rows unsupported and logging run on the scope, so rejecting never waits on
        // the store or diagnostics.
        scope.launch {
            // RejectAction receives exactly the choices removed by the successful CAS.
            RejectAction(this@CapturePlans, zombies, reason)(this)
            zombies.forEach {
                say("rejected entry=${it.entry.id} codec=${it.plan.codec.mime} rank=${it.rank} reason=$reason")
            }
        }
    }

    // With no receivers, only allowed() limits the plans.
    override fun planFor(settings: CameraSettings): StreamPlan? = select(settings, emptyList())

    override fun planFor(settings: CameraSettings, receivers: List<ReceiverCapabilities>): StreamPlan? =
        select(settings, receivers)

    // A false microphone turns audio off even when the settings request it.
    override fun planFor(
        settings: CameraSettings,
        receivers: List<ReceiverCapabilities>,
        microphone: Boolean,
    ): StreamPlan? = select(audioRequested(settings) && microphone, receivers)

    private fun allowed(choice: Choice): Boolean =
        // The floor rung and screen capture are always allowed; other camera rungs ask
        // rungAllowed, and a failing check counts as not allowed.
        choice.floor || choice.plan.source == CaptureSource.SCREEN ||
                runCatching {
                    // The spec is read inside runCatching, so any exception, from rungAllowed or
                    // from reading the spec, counts as not allowed.
                    val s = choice.plan.spec
                    rungAllowed(s.width, s.height, s.fps)
                }.getOrDefault(false)

    // Both lookups return null once the plan's choice has been rejected.
    fun entryOf(plan: StreamPlan): PlaybackCatalog.Entry? = choiceOf(plan)?.entry
    fun configurationOf(plan: StreamPlan): EncoderConfiguration? =
        choiceOf(plan)?.measured?.configuration

    /** True when at least one validated choice is installed. */
    val hasChoices: Boolean
        get() = choices.get().orEmpty().isNotEmpty()

    // Probes each permitted family of one rung in preference order and keeps those whose row
    // decodes, maps to a catalog entry and yields a plan.
    private suspend fun measureChoices(
        rung: ProductProfile,
        rank: Int,
        still: () -> Boolean,
    ): List<Choice> {
        // Shared with the probe and metadata store; acknowledged collects rows written during this
        // run, keyed by capability key.
        val measurements = java.util.HashMap<Pair<String, BitrateMode>, Measured>()
        val acknowledged = java.util.HashMap<CapabilityKey, CodecCapability>()
        val probe = CapturePlansMeasuredProbe(this, measurements)
        val store = MetadataStore(this, rung, measurements, acknowledged)
        // The probe content id given here is the one decodeMeasured requires, so rows probed with
        // other content are never used.
        val orchestrator = ProbeOrchestrator(
            probe, store, ::key, nowEpochMs,
            probeContentId = "synth-v2+enc-v2"
        )
        val acknowledgedChoices = VideoCodecFamily.PREFERENCE.mapNotNull { codec ->
            val spec = rung.spec(codec) ?: return@mapNotNull null
            // Cancellation and the fence are checked before each family, so a stop between probes
            // takes effect before the next probe starts.
            coroutineContext.ensureActive()
            if (!still()) throw Fenced()
            val row = orchestrator.probe(codec, spec)
            // A row written during this run replaces the orchestrator's result.
            val accepted = acknowledged[row.key] ?: row
            // Null when the row fails any check in decodeMeasured, which drops this family for the
            // rung.
            val measured = decodeMeasured(rung, accepted)
            // The entry is looked up with the measured output's codec string, size and fps, but
            // the requested target bitrate.
            val entry = measured?.let {
                PlaybackCatalog.entryFor(
                    it.output.codecString, it.output.width, it.output.height, it.output.fps,
                    spec.targetBitrateBps
                )
            }
            // The plan comes from the single accepted row and takes the rung's source, so screen
            // rungs give screen plans.
            val plan = if (measured == null || entry == null) null else selectStream(
                listOf(accepted), spec, false, rung.rotationHintDegrees, 500
            ).plan?.copy(source = rung.source)
            say(
                "probe family=${codec.mime} source=${if (row.key in acknowledged) "measured" else "cached"} status=${accepted.status} encoder=${accepted.encoderName ?: "none"} " +
                        "mode=${measured?.mode ?: "none"} configuration=${measured?.configuration?.id ?: "none"} requested=${measured?.let { requested(it.configuration, codec, spec) } ?: "none"} actual=${measured?.let { signalled(it.output) } ?: "none"} size=${spec.width}x${spec.height}@${spec.fps} " +
                        "bitrate=${spec.targetBitrateBps} entry=${entry?.id ?: "NONE"} choice=${plan != null} reason=${accepted.reason ?: "none"}"
            )
            // The floor flag compares the rank with the current profile's last index.
            if (measured == null || entry == null || plan == null) null
            else Choice(plan, measured, accepted, entry, rank, rank == profile.rungs.size - 1)
        }
        say("plans choices=${acknowledgedChoices.joinToString(",") { "${it.plan.codec.mime}:${it.entry.id}" }.ifEmpty { "NONE" }} identity=synth-v2+enc-v2")
        return acknowledgedChoices
    }

    internal fun say(line: String) {
        // Failures inside diagnostics are swallowed, so logging never interrupts measurement or
        // selection.
        runCatching { diagnostics("$DIAGNOSTICS_PREFIX $line") }
    }

    internal fun requested(
        configuration: EncoderConfiguration,
        family: VideoCodecFamily,
        spec: VideoSpec,
    ): String = configuration.requested(family, spec.width, spec.height, spec.fps)

    // Spaces in the description become commas, so the value stays a single token in the
    // space-separated log lines.
    internal fun signalled(output: OutputFormat): String =
        "${output.codecString}(${PlaybackCatalog.describe(output.codecString).replace(' ', ',')})"

    /** Whether an encoder's actual output lies inside the catalog entry of its choice. */
    sealed interface OutputCheck {
        data object Inside : OutputCheck
        data class Outside(val reason: String) : OutputCheck
    }

    /** Checks the actual output of a selected plan; an output outside its entry rejects the plan. */
    fun checkOutput(plan: StreamPlan, actual: OutputFormat): OutputCheck =
        checkOutput(plan.codec, actual, choiceOf(plan))

    /** Checks an output without a known plan, matching a choice of the family by size and fps. */
    fun checkOutput(codec: VideoCodecFamily, actual: OutputFormat): OutputCheck =
        checkOutput(codec, actual, null)

    private fun checkOutput(
        codec: VideoCodecFamily,
        actual: OutputFormat,
        selected: Choice?,
    ): OutputCheck {
        // Only installed choices of the same family are considered.
        val candidates = choices.get().orEmpty().filter { it.plan.codec == codec }
        // The selected choice wins. Otherwise a choice matching fps with the same pair of
        // dimensions in either orientation is used (1280x720 matches 720x1280), and failing that
        // the family's only choice.
        val choice = selected
            ?: candidates.firstOrNull {
                it.plan.spec.fps == actual.fps &&
                        setOf(it.plan.spec.width, it.plan.spec.height) ==
                        setOf(actual.width, actual.height)
            }
            ?: candidates.singleOrNull()
        // Choices exist but none fits, so the result is outside with entry "none" and nothing is
        // rejected.
        if (choice == null && candidates.isNotEmpty()) {
            val reason = "encoder_output_outside_catalog_entry:none:" +
                    "${actual.codecString}:${actual.width}x${actual.height}@${actual.fps}"
            say(
                "production_init family=${codec.mime} actual=${signalled(actual)} " +
                        "size=${actual.width}x${actual.height}@${actual.fps} entry=NONE check=outside"
            )
            return OutputCheck.Outside(reason)
        }
        // No installed choice of this family at all.
        if (choice == null) {
            say(
                "production_init family=${codec.mime} encoder=none configuration=none requested=none actual=${signalled(actual)} " +
                        "size=${actual.width}x${actual.height}@${actual.fps} entry=NONE check=capture_plan_not_selected"
            )
            return OutputCheck.Outside("capture_plan_not_selected")
        }
        // Containment is checked against the choice's requested target bitrate.
        val inside = choice.entry.contains(
            actual.codecString, actual.width, actual.height, actual.fps,
            choice.plan.spec.targetBitrateBps
        )
        say(
            "production_init family=${codec.mime} encoder=${choice.measured.encoder} mode=${choice.measured.mode} " +
                    "configuration=${choice.measured.configuration.id} requested=${requested(choice.measured.configuration, codec, choice.plan.spec)} " +
                    "actual=${signalled(actual)} probed=${choice.measured.output.codecString} " +
                    "size=${actual.width}x${actual.height}@${actual.fps} entry=${choice.entry.id} " +
                    "check=${if (inside) "inside" else "outside"}"
        )
        if (inside) return OutputCheck.Inside
        val reason = "encoder_output_outside_catalog_entry:${choice.entry.id}:" +
                "${actual.codecString}:${actual.width}x${actual.height}@${actual.fps}"
        // The reason starts with a startup-refusal prefix, so passing it to fallbackAfter also
        // moves on to the next plan.
        reject(choice.plan, reason)
        return OutputCheck.Outside(reason)
    }

    // Rows are keyed by build fingerprint and app version as well as mime and spec, so rows from
    // another build or version never match.
    private fun key(family: VideoCodecFamily, spec: VideoSpec): CapabilityKey = CapabilityKey(
        buildFingerprint, appVersionCode, family.mime, spec.specKey
    )

    // Any failure while reading the row, including casts, require and enum lookup, yields null
    // instead of an exception.
    internal fun decodeMeasured(rung: ProductProfile, c: CodecCapability): Measured? {
        return try {
            val family = VideoCodecFamily.fromMime(c.key.mime) ?: return null
            val spec = rung.spec(family) ?: return null
            // The row must be a supported measurement of this build, shape and probe content.
            if (c.status != CapabilityStatus.SUPPORTED || c.key != key(family, spec) ||
                ProbeOrchestrator.probeContentOf(c) != "synth-v2+enc-v2"
            ) return null
            val payload = jsonObject(c.payloadJson) ?: return null
            // The stored policy must equal this rung's identity, so rows from an earlier policy
            // are ignored.
            if (payload[POLICY]?.jsonPrimitive?.contentOrNull != rung.rungIdentity) return null
            val record = payload[OUTPUT] as? JsonObject ?: return null
            // The record must have exactly these eight keys; an extra or missing key rejects the
            // row.
            if (record.keys != setOf(
                    "codecString", "width", "height", "configuredFps",
                    "timescale", "encoder", "mode", "configuration"
                )
            ) return null
            fun text(name: String): String {
                val primitive = record[name] as JsonPrimitive
                require(primitive.isString)
                return primitive.content
            }

            // Numbers must be unquoted: "1280" as a string fails require and the row is rejected.
            fun int(name: String): Int {
                val primitive = record[name] as JsonPrimitive
                require(!primitive.isString)
                return primitive.int
            }

            val output = OutputFormat(
                text("codecString"), int("width"), int("height"), int("configuredFps")
            )
            val timescalePrimitive = record["timescale"] as JsonPrimitive
            require(!timescalePrimitive.isString)
            val timescale = timescalePrimitive.long
            val mode = BitrateMode.valueOf(text("mode"))
            val configuration = EncoderConfiguration.of(text("configuration")) ?: return null
            // Unlike checkOutput, size and fps must equal the spec exactly with no orientation
            // swap, and the codec string must map to the family's mime.
            if (Fmp4.mimeForCodecString(output.codecString) != family.mime ||
                output.width != spec.width || output.height != spec.height ||
                output.fps != spec.fps || timescale <= 0L
            ) return null
            // The top-level timescale must equal the record's, and the recorded encoder must equal
            // the row's encoder name.
            if ((payload["timescale"] as? JsonPrimitive)?.longOrNull != timescale ||
                text("encoder") != c.encoderName
            ) return null
            // VBR needs a passed VBR verdict; CBR needs a passed CBR verdict and no passed VBR one.
            val pass = if (mode == BitrateMode.VBR) c.vbr?.passed == true
            else c.cbr?.passed == true && c.vbr?.passed != true
            if (!pass) return null
            Measured(output, timescale, text("encoder"), mode, configuration)
        } catch (_: Throwable) {
            null
        }
    }

    // Matches the first installed choice in rank order. Audio, microphone and start fallbacks are
    // not compared, so the copies returned by select still match their choices.
    private fun choiceOf(plan: StreamPlan) = (choices.get().orEmpty()).firstOrNull {
        it.plan.source == plan.source && it.plan.codec == plan.codec &&
                it.plan.encoderName == plan.encoderName &&
                it.plan.spec == plan.spec && it.plan.bitrateMode == plan.bitrateMode &&
                it.measured.mode == plan.bitrateMode
    }

    // Parse errors and non-object JSON both give null.
    internal fun jsonObject(value: String): JsonObject? =
        runCatching { Json.parseToJsonElement(value) as? JsonObject }.getOrNull()

    data class OutputFormat(val codecString: String, val width: Int, val height: Int, val fps: Int) {
        init {
            require(codecString.isNotBlank() && width > 0 && height > 0 && fps > 0)
        }
    }

    // Builds the probe platform for one init builder, part check and encoder configuration.
    internal fun interface ProbeFactory {
        fun create(
            init: InitBuilder,
            check: ProbePartCheck,
            configuration: EncoderConfiguration,
        ): CodecProbePlatform
    }
}
