/*
 * Audits a packaged recording against its inventory and source, and either returns a summary or
 * throws. First it checks that the inventory metadata agrees with the source. Then it takes tracks
 * in trackId order and, within each track, the init asset followed by the parts in sequence. It
 * reads every asset through `read`, verifies its size and SHA-256, and checks that the fragment
 * headers and demuxed samples form one gapless decode timeline. Video, and AAC audio when enabled,
 * must end exactly at the source duration. Every asset's bytes feed a single running SHA-256, so
 * the resulting sample digest depends on this read order. A true `blocked` aborts with
 * IllegalStateException, and any other broken rule throws IllegalArgumentException.
 */
package video.pose.app.album.recording

import java.security.MessageDigest
import video.pose.core.media.AssetKind
import video.pose.core.media.Fmp4
import video.pose.core.media.SealedAsset

internal object RecordingOutputSampleAudit {
    fun inspect(
        inventory: RecordingOutputInventory,
        source: RecordingOutputSource,
        read: (String) -> ByteArray,
        blocked: () -> Boolean = { false },
    ): RecordingPackagedAudit {
        source.validate()
        require(
            inventory.bootId == "derived" &&
                inventory.data.streamId == RecordingOutputWire.streamId(source),
        )
        require(
            inventory.data.cameraId == source.key.cameraId &&
                inventory.data.executionId < 0,
        )
        require(
            inventory.data.audioEnabled ==
                (source.audioPolicy == "include"),
        )
        val expectedMicros = source.durationUs()
        require(inventory.data.durationUs in 1..expectedMicros) {
            "safe_video_tail"
        }
        val tracks = inventory.data.trackDescriptors()
        require(
            tracks.map { it.trackId }.sorted() ==
                if (inventory.data.audioEnabled) listOf(1, 2) else listOf(1),
        )
        val assets = inventory.data.sealedAssets()
        // At least two assets are required, because the video track needs one init asset and at
        // least one part.
        require(
            assets.size in 2..RecordingOutputWire.MAX_ASSETS &&
                assets.map { it.assetId }.distinct().size == assets.size,
        )
        val digest = MessageDigest.getInstance("SHA-256")
        var videoSamples = 0L
        var audioSamples = 0L
        var videoMicros = 0L
        var audioMicros: Long? = null
        // Polls `blocked` before each read and rejects bytes whose length or hash differs from the
        // sealed record; only verified bytes enter the running digest.
        fun data(asset: SealedAsset): ByteArray {
            check(!blocked()) { "capture_busy" }
            val bytes = read(asset.relativePath)
            require(
                bytes.size.toLong() == asset.sizeBytes &&
                    RecordingOutputWire.sha256(bytes) == asset.sha256Hex,
            ) { "safe_asset_changed" }
            digest.update(bytes)
            return bytes
        }

        for (track in tracks.sortedBy { it.trackId }) {
            val initAsset =
                assets.single {
                    it.trackId == track.trackId && it.kind == AssetKind.INIT
                }
            val init = data(initAsset)
            val timescale = Fmp4.parseTimescale(init)
            require(
                timescale == track.timescale &&
                    timescale in 1..1_000_000L,
            )
            val fragmentTrack = Fmp4.parseTrackId(init)
            val audio = track.trackId == 2
            require(
                if (audio) {
                    track.codecs.startsWith("mp4a.40.2") && timescale == 48_000L
                } else {
                    track.codecs.startsWith("avc1")
                },
            )
            var nextDecode = 0L
            val parts =
                assets
                    .filter { it.trackId == track.trackId && it.kind == AssetKind.PART }
                    .sortedBy { it.partSequence }
            require(parts.isNotEmpty())
            // The sorted parts must number 1, 2, 3 and so on with no gaps, so a duplicate or
            // missing sequence fails.
            for ((expected, asset) in parts.withIndex()) {
                require(asset.partSequence == expected + 1L)
                val bytes = data(asset)
                val check = Fmp4.checkPart(bytes)
                // The fragment's base decode time must equal the running tick total, which makes
                // parts contiguous from zero across the whole track.
                require(
                    check.valid &&
                        check.trackId == fragmentTrack &&
                        check.baseDecodeTicks == nextDecode &&
                        check.sampleCount > 0,
                ) { "safe_sample_chain" }
                require(
                    asset.decodeStartTicks == check.baseDecodeTicks &&
                        asset.durationTicks == check.durationTicks,
                )
                val samples = Fmp4.demuxPart(bytes)
                require(samples.size == check.sampleCount)
                for (sample in samples) {
                    check(!blocked()) { "capture_busy" }
                    require(
                        sample.decodeTicks == nextDecode &&
                            sample.durationTicks > 0,
                    )
                    // Only the first video sample of the recording must be a sync sample
                    // containing an IDR slice; later video samples are not checked this way.
                    require(audio || videoSamples != 0L || (sample.sync && hasIdr(sample.bytes))) {
                        "safe_external_video_dependency"
                    }
                    // Each AAC frame at the required 48 kHz lasts 1024 ticks, about 21.33 ms.
                    require(!audio || sample.durationTicks == 1_024L) {
                        "safe_aac_frame"
                    }
                    // `addExact` and `multiplyExact` throw ArithmeticException on overflow rather
                    // than wrapping.
                    nextDecode = Math.addExact(nextDecode, sample.durationTicks)
                    // Ceiling conversion from ticks to microseconds, e.g. 1024 ticks at 48000
                    // gives (1,024,000,000 + 47,999) / 48000 = 21334.
                    val end =
                        Math.addExact(
                            Math.multiplyExact(nextDecode, 1_000_000L),
                            timescale - 1,
                        ) / timescale
                    require(end <= expectedMicros) {
                        if (audio) {
                            "safe_aac_tail"
                        } else {
                            "safe_video_tail"
                        }
                    }
                    if (audio) {
                        audioSamples += 1
                        audioMicros = end
                    } else {
                        videoSamples += 1
                        videoMicros = end
                    }
                }
            }
        }
        // Audio samples must be present exactly when audio is enabled.
        require(
            videoSamples > 0L &&
                if (inventory.data.audioEnabled) audioSamples > 0L else audioSamples == 0L,
        )
        require(
            videoMicros == expectedMicros &&
                inventory.data.durationUs == expectedMicros,
        ) { "safe_video_extent" }
        // `audioMicros` stays null when no audio sample was seen; with audio enabled, the audio
        // must end exactly at the expected time.
        require(
            !inventory.data.audioEnabled ||
                (audioMicros != null && audioMicros == expectedMicros),
        ) { "safe_aac_extent" }
        // Counts and end times are returned as decimal strings, and the digest as lowercase hex.
        return RecordingPackagedAudit(
            inventoryDigest = inventory.digest(),
            videoSamples = videoSamples.toString(),
            audioSamples = audioSamples.toString(),
            videoEndUs = videoMicros.toString(),
            audioEndUs = audioMicros?.toString(),
            sampleDigest =
                digest.digest().joinToString("") {
                    "%02x".format(it.toInt() and 0xff)
                },
        )
    }

    // Walks 4-byte length-prefixed NAL units and reports whether any is an IDR slice.
    private fun hasIdr(sample: ByteArray): Boolean {
        var i = 0
        var idr = false
        while (i < sample.size) {
            // Leftover bytes shorter than a length prefix make the whole sample report false.
            if (sample.size - i < 4) return false
            val length =
                sample[i].toLong().and(0xff).shl(24) or
                    sample[i + 1].toLong().and(0xff).shl(16) or
                    sample[i + 2].toLong().and(0xff).shl(8) or
                    sample[i + 3].toLong().and(0xff)
            i += 4
            // A zero length, or a length running past the buffer, rejects the sample even if an
            // IDR was already seen.
            if (length <= 0 || length > sample.size - i) return false
            // In H.264 the low five header bits are nal_unit_type, and 5 marks an IDR slice.
            idr = idr || sample[i].toInt().and(0x1f) == 5
            i += length.toInt()
        }
        return idr
    }
}
