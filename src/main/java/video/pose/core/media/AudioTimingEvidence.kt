/*
 * Checks an ordered log of audio capture facts for internal consistency, and then against a timing
 * profile and a source inventory. The facts are PCM reads, encoder input spans, clock anchors,
 * encoded access units, output end-of-stream, file parts, one decode summary and a closing
 * terminal. classifyOutput turns one codec output buffer into at most two facts. factError walks a
 * fact list once, keeping running ends, counts and last values, and stops at the first broken rule
 * by throwing Rejected through requireFact. validateFacts checks a recorded state in a fixed order
 * and returns a PENDING Unknown for the first gap, or a manifest when every check passes.
 */
package video.pose.core.media

import java.nio.CharBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.Collections
import kotlin.text.Charsets
import java.math.BigInteger
import java.security.NoSuchAlgorithmException

/**
 * Throws Rejected carrying the reason, which factError catches and returns, so the first failed
 * check decides the result.
 */
internal fun requireFact(condition: Boolean, reason: AudioEvidenceReason) {
    if (!condition) throw Rejected(reason)
}

// Lowercase hex SHA-256 digest.
internal fun String.hash() = length == 64 && all { it in '0'..'9' || it in 'a'..'f' }

/**
 * Accepts non-blank strings of at most 128 chars that the UTF-8 encoder can encode in REPORT mode;
 * unpaired surrogates make the encoder throw, so such strings are rejected.
 */
internal fun String.id() = isNotBlank() && length <= 128 &&
    try {
        Charsets.UTF_8.newEncoder().onMalformedInput(CodingErrorAction.REPORT)
            .encode(CharBuffer.wrap(this))
        true
    } catch (e: CharacterCodingException) {
        false
    }

/**
 * An asset needs a valid id, a lowercase hex SHA-256 and a strictly positive size; a zero-byte
 * asset is rejected.
 */
internal fun AudioSourceAsset.validAsset() = assetId.id() && sha256.hash() && sizeBytes > 0

/**
 * Turns every capture key into a string so factError can run the same id() check on each one;
 * executionId is checked separately for being positive.
 */
internal fun AudioCaptureId.fields() = listOf(cameraId, streamId, executionId.toString(),
    bootId, physicalEpoch, codecEpoch)

internal fun AudioSourceAsset.fields() = listOf(assetId, sha256, sizeBytes.toString())
/**
 * Copies the elements into a new ArrayList before wrapping it, so later changes to the source
 * collection do not show through the returned list.
 */
internal fun <T> Collection<T>.immutable(): List<T> =
    Collections.unmodifiableList(ArrayList(this))

/**
 * Only Part and Decode carry lists; each is replaced with an unmodifiable snapshot, and every
 * other fact kind is returned unchanged.
 */
internal fun freezeFact(fact: AudioSourceFact): AudioSourceFact = when (fact) {
    is AudioSourceFact.Part -> fact.copy(binding = fact.binding.copy(orderedAuRefs =
        fact.binding.orderedAuRefs.immutable()))
    is AudioSourceFact.Decode -> fact.copy(summary = fact.summary.copy(decodedFramesPerAu =
        fact.summary.decodedFramesPerAu.immutable()))
    else -> fact
}

object AudioTimingEvidence {
    /**
     * Upper bound on the total fact list size, including the terminal.
     */
    const val MAX_EVENTS = 65_536
    /**
     * Bounds both the running AU count and the size of each part's AU list and the decode per-AU
     * list.
     */
    const val MAX_AUS = 65_536
    const val MAX_PARTS = 4_096
    private val BILLION = BigInteger.valueOf(1_000_000_000L)

    /**
     * A malformed buffer yields Invalid. A non-empty buffer that is not codec config must hold
     * exactly one AU with a known non-negative ordinal. Empty or codec-config buffers yield no AU
     * fact. EOS is appended in every case, so a malformed EOS buffer gives [Invalid, OutputEos]
     * and an empty EOS buffer gives [OutputEos].
     */
    fun classifyOutput(buffer: AudioCodecBufferFact): List<AudioSourceFact> {
        val facts = mutableListOf<AudioSourceFact>()
        if (!buffer.codecEpoch.id() || buffer.payloadBytes < 0L || buffer.presentationUs < 0L || !buffer.codecConfigDigest.hash()) {
            facts += AudioSourceFact.Invalid(AudioEvidenceReason.MALFORMED)
        } else if (buffer.payloadBytes > 0L && !buffer.codecConfig) {
            if (buffer.framedAuCount != 1 || buffer.firstAuOrdinal == null || buffer.firstAuOrdinal < 0L) {
                facts += AudioSourceFact.Invalid(AudioEvidenceReason.FRAMING_UNSUPPORTED)
            } else {
                facts += AudioSourceFact.Au(
                    AudioOutputAu(
                        AudioAuRef(buffer.codecEpoch, buffer.firstAuOrdinal),
                        buffer.presentationUs,
                        buffer.payloadBytes,
                        buffer.codecConfigDigest,
                    ),
                )
            }
        }
        if (buffer.endOfStream) facts += AudioSourceFact.OutputEos(buffer.codecEpoch)
        return facts.immutable()
    }

    @Throws(CharacterCodingException::class, NoSuchAlgorithmException::class)
    fun evaluate(state: AudioEvidenceState, profile: AudioTimingProfile?, inventory: AudioSourceInventory?): AudioEvidenceResult =
        validateFacts(state, profile, inventory).let { facts ->
            if (facts !is AudioEvidenceResult.ConsistentFacts) facts else unknown(AudioEvidenceReason.PROFILE_UNSUPPORTED)
        }

    /**
     * Every gap found here returns Unknown with PENDING disposition, except a recorded invalid
     * reason, which is returned as STICKY_INVALID. The checks run in this order, so the reason
     * reported is the earliest one that fails.
     */
    @Throws(CharacterCodingException::class, NoSuchAlgorithmException::class)
    fun validateFacts(state: AudioEvidenceState, profile: AudioTimingProfile?, inventory: AudioSourceInventory?): AudioEvidenceResult {
        state.invalidReason?.let { return AudioEvidenceResult.Unknown(it, AudioEvidenceDisposition.STICKY_INVALID) }
        val events = state.facts
        // The terminal counts only when it is the last event; a terminal anywhere else is treated
        // as missing.
        val terminal = (events.lastOrNull() as? AudioSourceFact.Terminal)
            ?.terminal ?: return unknown(AudioEvidenceReason.TERMINAL_MISSING)
        if (terminal.unsettledObservations != 0L) return unknown(AudioEvidenceReason.OBSERVATIONS_UNSETTLED)
        if (!terminal.outputEos || events.none { it is AudioSourceFact.OutputEos }) return unknown(AudioEvidenceReason.OUTPUT_EOS_MISSING)
        val reads = events.filterIsInstance<AudioSourceFact.Read>().map { it.span }
        val inputs = events.filterIsInstance<AudioSourceFact.Input>().map { it.span }
        val anchors = events.filterIsInstance<AudioSourceFact.Anchor>().map { it.anchor }
        val aus = events.filterIsInstance<AudioSourceFact.Au>().map { it.au }
        val parts = events.filterIsInstance<AudioSourceFact.Part>().map { it.binding }
        // Each of reads, inputs, AUs and parts needs at least one fact; anchors and the decode
        // summary are checked further down with their own reasons.
        if (reads.isEmpty() || inputs.isEmpty() || aus.isEmpty() || parts.isEmpty()) return unknown(AudioEvidenceReason.SOURCE_FACTS_MISSING)
        val frozenProfile = profile ?: return unknown(AudioEvidenceReason.PROFILE_MISSING)
        // Any exception while computing the profile digest is reported as MALFORMED rather than
        // propagated.
        val profileDigest = try { frozenProfile.digest() } catch (e: Exception) { return unknown(AudioEvidenceReason.MALFORMED) }
        if (profileDigest != state.profileDigest) return unknown(AudioEvidenceReason.PROFILE_MISMATCH)
        if (!frozenProfile.completeProfile()) return unknown(AudioEvidenceReason.PROFILE_FACTS_MISSING)
        // Only 48 kHz mono 16-bit PCM passes; every other format stops here, before any clock
        // arithmetic uses sampleRateHz.
        if (frozenProfile.pcm.sampleRateHz != 48_000 || frozenProfile.pcm.channels != 1 || frozenProfile.pcm.bytesPerSample != 2) {
            return unknown(AudioEvidenceReason.FORMAT_UNSUPPORTED)
        }
        if (!reads.all { it.formatId == frozenProfile.pcm.formatId } || terminal.codecConfigDigest != frozenProfile.sourceCodecDigest) {
            return unknown(AudioEvidenceReason.PROFILE_MISMATCH)
        }
        if (anchors.isEmpty() || !anchors.all { it.status == AudioAnchorStatus.SUCCESS && it.origin == AudioAnchorOrigin.HARDWARE }) {
            return unknown(AudioEvidenceReason.PROVENANCE_MISSING)
        }
        // singleOrNull gives null for zero or for several Decode facts, so both cases report
        // DECODE_MISSING.
        val decode = events.filterIsInstance<AudioSourceFact.Decode>().singleOrNull()?.summary
            ?: return unknown(AudioEvidenceReason.DECODE_MISSING)
        if (terminal.reportedDelayFrames == null || terminal.reportedPaddingFrames == null ||
            decode.removedDelayFrames == null || decode.removedPaddingFrames == null
        ) return unknown(AudioEvidenceReason.DELAY_PADDING_MISSING)
        // If the decoder trims delay, the removed delay must equal the reported delay; otherwise
        // it must be 0. For example, with 1024 reported delay frames, trimming needs removed 1024
        // and not trimming needs removed 0. Padding follows the same rule.
        if (decode.decoderConfigDigest != frozenProfile.decoderConfigDigest ||
            decode.removedDelayFrames !=
            (if (frozenProfile.decoderTrimsDelay == true) terminal.reportedDelayFrames else 0L) ||
            decode.removedPaddingFrames !=
            (if (frozenProfile.decoderTrimsPadding == true) terminal.reportedPaddingFrames else 0L)
        ) return unknown(AudioEvidenceReason.DECODER_MAPPING_UNSUPPORTED)
        if (inventory == null) return unknown(AudioEvidenceReason.INVENTORY_MISSING)
        // The require calls in inventoryDigest throw IllegalArgumentException, which is turned
        // into INVENTORY_MISMATCH here.
        val inventoryDigest = try {
            inventoryDigest(inventory, state.captureId)
        } catch (e: IllegalArgumentException) {
            return unknown(AudioEvidenceReason.INVENTORY_MISMATCH)
        }
        // The inventory must match the digest recorded by the terminal, share the init asset of
        // the first part, and list exactly the part assets in fact order.
        if (inventoryDigest != terminal.sourceInventoryDigest || inventory.init != parts.first().init ||
            inventory.orderedParts != parts.map { it.asset }
        ) return unknown(AudioEvidenceReason.INVENTORY_MISMATCH)
        // The physical range covered by encoder input, from the first span start to the end of the
        // last span.
        val physicalStart = inputs.first().physicalFirstFrame
        val physicalEnd = AudioEvidenceMath.end(inputs.last().physicalFirstFrame, inputs.last().frameCount)
        // The anchors must bracket the whole physical input range. The !! calls rely on
        // completeProfile having checked that these limits are set.
        if (anchors.first().framePosition > physicalStart || anchors.last().framePosition < physicalEnd ||
            terminal.inputFrames > frozenProfile.maxCaptureFrames!!
        ) return unknown(AudioEvidenceReason.CLOCK_UNSUPPORTED)
        // Between neighbouring anchors the boot clock must match the nominal sample rate within twice the clock error.
        anchors.zipWithNext().forEach { (first, second) ->
            val frames = second.framePosition - first.framePosition
            if (frames > frozenProfile.maxAnchorGapFrames!!) return unknown(AudioEvidenceReason.CLOCK_UNSUPPORTED)
            // Both sides are scaled to ns·frames, so the check amounts to |Δns − frames·1e9/rate|
            // ≤ 2·clockErrorNs. BigInteger keeps frames·1e9 from overflowing Long. Example: 48000
            // frames at 48 kHz expect 1e9 ns, and with clockErrorNs 500000 any Δns within 1e9 ±
            // 1e6 passes.
            val nominal = frames.big() * BILLION
            val observed = (second.bootNs - first.bootNs).big() * frozenProfile.pcm.sampleRateHz.toLong().big()
            if ((observed - nominal).abs() > frozenProfile.clockErrorNs!!.big() * 2L.big() *
                frozenProfile.pcm.sampleRateHz.toLong().big()
            ) return unknown(AudioEvidenceReason.CLOCK_UNSUPPORTED)
        }
        // The manifest carries the full event list and the terminal totals alongside the capture,
        // profile and inventory digests.
        return AudioEvidenceResult.ConsistentFacts(
            AudioEvidenceManifest(
                state.captureId,
                state.profileDigest,
                inventoryDigest,
                terminal.inputFrames,
                terminal.outputAuCount,
                events,
            ),
        )
    }

    /** Returns the first reason the fact sequence is inconsistent, or null when it is consistent. */
    @Throws(CharacterCodingException::class, NoSuchAlgorithmException::class)
    internal fun factError(
        capture: AudioCaptureId,
        profileDigest: String,
        facts: List<AudioSourceFact>,
    ): AudioEvidenceReason? = try {
        // The capture keys and the profile digest are checked before any fact, so a bad key fails
        // even for an empty list.
        requireFact(capture.fields().all { it.id() } &&
            capture.executionId > 0L && profileDigest.hash(), AudioEvidenceReason.MALFORMED)
        requireFact(facts.size <= MAX_EVENTS, AudioEvidenceReason.BUDGET)
        // Running state across facts: span ends and first frames for contiguity checks, last
        // timestamps for ordering, counters compared with the terminal, per-AU byte sizes indexed
        // by ordinal, and asset ids seen so far.
        var readEnd: Long? = null
        var format: String? = null
        var inputEnd = 0L
        var physicalInputEnd: Long? = null
        var firstPhysicalInput: Long? = null
        var lastInputPts: Long? = null
        var lastAuPts: Long? = null
        var auCount = 0L
        var refs = 0L
        var structuralConfig: String? = null
        var eos = false
        var readCount = 0L
        var inputCount = 0L
        var anchorCount = 0L
        var partCount = 0L
        var firstReadFrame: Long? = null
        var lastAnchor: PhysicalAudioAnchor? = null
        var init: AudioSourceAsset? = null
        val parts = ArrayList<AudioSourceAsset>()
        val auBytes = ArrayList<Long>()
        val assets = HashSet<String>()
        var decodedSummary: AudioDecodeSummary? = null
        // A list with no Terminal fact gets only these per-fact checks and returns null if none of
        // them fails.
        facts.forEachIndexed { index, fact ->
            when (fact) {
                is AudioSourceFact.Invalid -> throw Rejected(fact.reason)
                is AudioSourceFact.Read -> {
                    val span = fact.span
                    requireFact(span.physicalEpoch == capture.physicalEpoch, AudioEvidenceReason.EPOCH_CHANGED)
                    requireFact(span.formatId.id() && span.firstFrame >= 0L && span.frameCount > 0L, AudioEvidenceReason.MALFORMED)
                    // Reads must be gap-free: each span starts exactly where the previous one
                    // ended, and all spans share one format id.
                    requireFact(readEnd == null || span.firstFrame == readEnd, AudioEvidenceReason.FRAME_HOLE)
                    requireFact(format == null || format == span.formatId, AudioEvidenceReason.FORMAT_CHANGED)
                    if (firstReadFrame == null) firstReadFrame = span.firstFrame
                    readEnd = AudioEvidenceMath.end(span.firstFrame, span.frameCount)
                    format = span.formatId
                    readCount += 1L
                }
                is AudioSourceFact.Input -> {
                    val span = fact.span
                    requireFact(span.codecEpoch == capture.codecEpoch, AudioEvidenceReason.EPOCH_CHANGED)
                    requireFact(
                        span.firstInputFrame >= 0L && span.frameCount > 0L && span.physicalFirstFrame >= 0L && span.inputPtsUs >= 0L,
                        AudioEvidenceReason.MALFORMED,
                    )
                    // Input spans must start at input frame 0, since inputEnd starts at 0. They
                    // must be contiguous in both input and physical frames, and none may follow
                    // output EOS.
                    requireFact(!eos && span.firstInputFrame == inputEnd &&
                        (physicalInputEnd == null || span.physicalFirstFrame == physicalInputEnd),
                        AudioEvidenceReason.FRAME_HOLE,
                    )
                    // Input PTS must strictly increase; equal timestamps count as a hole.
                    requireFact(lastInputPts == null || span.inputPtsUs > lastInputPts, AudioEvidenceReason.FRAME_HOLE)
                    if (firstPhysicalInput == null) firstPhysicalInput = span.physicalFirstFrame
                    inputEnd = AudioEvidenceMath.end(span.firstInputFrame, span.frameCount)
                    physicalInputEnd = AudioEvidenceMath.end(span.physicalFirstFrame, span.frameCount)
                    lastInputPts = span.inputPtsUs
                    inputCount += 1L
                }
                is AudioSourceFact.Anchor -> {
                    val anchor = fact.anchor
                    requireFact(anchor.physicalEpoch == capture.physicalEpoch, AudioEvidenceReason.EPOCH_CHANGED)
                    requireFact(anchor.framePosition >= 0L && anchor.bootNs >= 0L, AudioEvidenceReason.MALFORMED)
                    lastAnchor?.let {
                        // Both the frame position and the boot time must strictly increase, which
                        // keeps the frame gaps in validateFacts positive.
                        requireFact(anchor.framePosition > it.framePosition && anchor.bootNs > it.bootNs, AudioEvidenceReason.FRAME_HOLE)
                    }
                    lastAnchor = anchor
                    anchorCount += 1L
                }
                is AudioSourceFact.Au -> {
                    val au = fact.au
                    requireFact(au.ref.codecEpoch == capture.codecEpoch, AudioEvidenceReason.EPOCH_CHANGED)
                    // AU ordinals must run 0, 1, 2 … in fact order, with no AU after EOS and a
                    // strictly positive byte count.
                    requireFact(
                        !eos &&
                            au.ref.ordinal == auCount &&
                            au.presentationUs >= 0L &&
                            au.byteCount > 0L &&
                            au.codecConfigDigest.hash(),
                        AudioEvidenceReason.AU_ORDER,
                    )
                    requireFact(lastAuPts == null || au.presentationUs > lastAuPts, AudioEvidenceReason.AU_ORDER)
                    requireFact(structuralConfig == null || structuralConfig == au.codecConfigDigest, AudioEvidenceReason.FORMAT_CHANGED)
                    auCount = AudioEvidenceMath.add(auCount, 1L)
                    requireFact(auCount <= MAX_AUS, AudioEvidenceReason.BUDGET)
                    structuralConfig = au.codecConfigDigest
                    lastAuPts = au.presentationUs
                    // Byte sizes are stored at index ordinal, because ordinals equal insertion
                    // positions.
                    auBytes += au.byteCount
                }
                is AudioSourceFact.OutputEos -> {
                    requireFact(fact.codecEpoch == capture.codecEpoch, AudioEvidenceReason.EPOCH_CHANGED)
                    requireFact(!eos, AudioEvidenceReason.EOS_CONFLICT)
                    eos = true
                }
                is AudioSourceFact.Part -> {
                    val binding = fact.binding
                    requireFact(binding.asset.validAsset() && binding.init.validAsset() && binding.asset.assetId != binding.init.assetId, AudioEvidenceReason.MALFORMED)
                    // Each part asset id may appear only once, and every part must name the same
                    // init asset.
                    requireFact(assets.add(binding.asset.assetId) && (init == null || init == binding.init), AudioEvidenceReason.PART_CONFLICT)
                    requireFact(binding.orderedAuRefs.isNotEmpty() && binding.orderedAuRefs.size <= MAX_AUS, AudioEvidenceReason.BUDGET)
                    init = binding.init
                    var partBytes = 0L
                    binding.orderedAuRefs.forEach { ref ->
                        requireFact(ref.codecEpoch == capture.codecEpoch, AudioEvidenceReason.EPOCH_CHANGED)
                        // Refs continue one global sequence across all parts and may only name AUs
                        // already seen. So each part must come after its AUs, and the index into
                        // auBytes stays within bounds.
                        requireFact(ref.ordinal == refs && refs < auCount, AudioEvidenceReason.PART_CONFLICT)
                        partBytes = AudioEvidenceMath.add(partBytes, auBytes[ref.ordinal.toInt()])
                        refs = AudioEvidenceMath.add(refs, 1L)
                    }
                    // The AU payload bytes of a part cannot exceed that part's asset size.
                    requireFact(partBytes <= binding.asset.sizeBytes, AudioEvidenceReason.PART_CONFLICT)
                    partCount += 1L
                    requireFact(partCount <= MAX_PARTS, AudioEvidenceReason.BUDGET)
                    parts += binding.asset
                }
                is AudioSourceFact.Decode -> {
                    // Only one decode summary is allowed per list, and it must belong to the
                    // capture's codec epoch.
                    requireFact(decodedSummary == null && fact.summary.codecEpoch == capture.codecEpoch, AudioEvidenceReason.DECODE_CONFLICT)
                    decodedSummary = fact.summary
                    requireFact(
                        fact.summary.decoderConfigDigest.hash() &&
                            fact.summary.outputFrames >= 0L &&
                            fact.summary.decodedFramesPerAu.size <= MAX_AUS &&
                            fact.summary.decodedFramesPerAu.all { it > 0L } &&
                            (fact.summary.removedDelayFrames ?: 0L) >= 0L &&
                            (fact.summary.removedPaddingFrames ?: 0L) >= 0L,
                        AudioEvidenceReason.MALFORMED,
                    )
                }
                is AudioSourceFact.Terminal -> {
                    val term = fact.terminal
                    // The terminal must be the final fact; any fact after it fails with
                    // AFTER_TERMINAL.
                    requireFact(index == facts.lastIndex, AudioEvidenceReason.AFTER_TERMINAL)
                    requireFact(term.eventCount >= 0L && term.inputFrames >= 0L && term.outputAuCount >= 0L &&
                        term.reportedDelayFrames ?: 0L >= 0L && term.reportedPaddingFrames ?: 0L >= 0L &&
                        term.codecConfigDigest.hash() && term.sourceInventoryDigest.hash() &&
                        term.profileDigest == profileDigest &&
                        listOf(term.readSpanCount, term.inputSpanCount, term.anchorCount, term.partCount, term.unsettledObservations).all { it >= 0L },
                        AudioEvidenceReason.MALFORMED,
                    )
                    // eventCount includes the terminal itself, so it must equal the full list
                    // size.
                    requireFact(term.eventCount == facts.size.toLong(), AudioEvidenceReason.COUNTS_CONFLICT)
                    requireFact(term.inputFrames == inputEnd && term.outputAuCount == auCount &&
                        term.readSpanCount == readCount && term.inputSpanCount == inputCount && term.anchorCount == anchorCount && term.partCount == partCount,
                        AudioEvidenceReason.COUNTS_CONFLICT,
                    )
                    // EOS in the terminal must match whether an OutputEos was seen, and its codec
                    // digest must match the AU config once any AU exists.
                    requireFact(term.outputEos == eos && (structuralConfig == null || term.codecConfigDigest == structuralConfig), AudioEvidenceReason.EOS_CONFLICT)
                    // Encoder input must lie within the frames that were actually read.
                    requireFact(
                        inputEnd == 0L || (firstReadFrame != null && firstPhysicalInput!! >= firstReadFrame && physicalInputEnd!! <= readEnd!!),
                        AudioEvidenceReason.FRAME_HOLE,
                    )
                    // Every AU must be covered by exactly one part, because refs advanced once per
                    // referenced ordinal.
                    requireFact(refs == auCount, AudioEvidenceReason.PART_CONFLICT)
                    if (parts.isNotEmpty()) {
                        requireFact(
                            AudioSourceInventory(checkNotNull(init), parts).digest(capture) == term.sourceInventoryDigest,
                            AudioEvidenceReason.PART_CONFLICT,
                        )
                    }
                    decodedSummary?.let { decode ->
                        requireFact(decode.decodedFramesPerAu.size.toLong() == auCount, AudioEvidenceReason.DECODE_CONFLICT)
                        val decoded = decode.decodedFramesPerAu.fold(0L, AudioEvidenceMath::add)
                        if (term.reportedDelayFrames != null && term.reportedPaddingFrames != null) {
                            // Decoded frames must equal input frames plus reported delay and
                            // padding. For example, 48000 input frames with 1024 delay and 576
                            // padding need 49600 decoded frames.
                            requireFact(
                                decoded == AudioEvidenceMath.add(
                                    AudioEvidenceMath.add(term.inputFrames, term.reportedDelayFrames),
                                    term.reportedPaddingFrames,
                                ),
                                AudioEvidenceReason.DECODE_CONFLICT,
                            )
                        }
                        if (decode.removedDelayFrames != null && decode.removedPaddingFrames != null) {
                            // Output frames plus removed delay and padding must equal the decoded
                            // total. For example, 48000 output frames with 1024 and 576 removed
                            // give 49600.
                            requireFact(
                                AudioEvidenceMath.add(
                                    AudioEvidenceMath.add(decode.outputFrames, decode.removedDelayFrames),
                                    decode.removedPaddingFrames,
                                ) == decoded,
                                AudioEvidenceReason.DECODE_CONFLICT,
                            )
                        }
                    }
                }
            }
        }
        null
    } catch (failure: Rejected) {
        failure.reason
    } catch (e: ArithmeticException) {
        AudioEvidenceReason.OVERFLOW
    } catch (e: IllegalArgumentException) {
        AudioEvidenceReason.MALFORMED
    }

        /**
         * A profile is complete only when every digest is a valid hash, every error and dependency
         * margin is non-negative, both limits are positive, and both trim flags are set.
         */
        private fun AudioTimingProfile.completeProfile(): Boolean =
            profileId.id() && pcm.formatId.id() &&
                listOf(deviceBuildDigest, routeProcessingDigest, sourceCodecDigest, decoderConfigDigest, derivativeCodecDigest, qualificationEvidenceDigest).all { it != null && it.hash() } &&
                listOf(clockErrorNs, dependencyBeforeFrames, dependencyAfterFrames, resamplerBeforeFrames, resamplerAfterFrames).all { it != null && it >= 0L } &&
                maxAnchorGapFrames != null && maxAnchorGapFrames > 0L &&
                maxCaptureFrames != null && maxCaptureFrames > 0L &&
                decoderTrimsDelay != null && decoderTrimsPadding != null

            @Throws(CharacterCodingException::class, NoSuchAlgorithmException::class)
            private fun inventoryDigest(inventory: AudioSourceInventory, capture: AudioCaptureId): String {
                // Needs 1 to MAX_PARTS valid parts and a valid init asset. Every id, including the
                // init asset's id, must be distinct.
                require(inventory.init.validAsset() && inventory.orderedParts.size in 1..MAX_PARTS && inventory.orderedParts.all { it.validAsset() })
                val ids = listOf(inventory.init.assetId) + inventory.orderedParts.map { it.assetId }
                require(ids.distinct().size == ids.size)
                return inventory.digest(capture)
            }

            /**
             * PENDING marks results that may change once more facts or inputs arrive, unlike the
             * STICKY_INVALID disposition used for a recorded invalid reason.
             */
            private fun unknown(reason: AudioEvidenceReason) = AudioEvidenceResult.Unknown(reason, AudioEvidenceDisposition.PENDING)
            private fun Long.big() = BigInteger.valueOf(this)
}
