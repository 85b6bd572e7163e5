/*
 * Builds video encoders for export by pairing each selected encoder with the candidate sizes
 * ExportSizeSupport derives from that encoder's capabilities, then creating a codec for each pair
 * in order until one succeeds. Audio goes straight to one DefaultEncoderFactory with fallback
 * enabled. checkActive runs before selection, for each encoder and before each creation attempt,
 * so if it throws, the search stops between steps.
 */
package video.pose.app.album

import android.content.Context
import android.media.MediaCodecInfo
import android.media.metrics.LogSessionId
import androidx.media3.common.Format
import androidx.media3.transformer.Codec
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EncoderSelector
import androidx.media3.transformer.EncoderUtil
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.VideoEncoderSettings
import com.google.common.collect.ImmutableList

/**
 * Encoder factory for export: tries each selected video encoder at each size it
 * supports. By default hardware-accelerated encoders are tried first.
 */
internal class ExportEncoderFactory(
    context: Context,
    private val checkActive: () -> Unit = {},
    private val selector: EncoderSelector = EncoderSelector { mime ->
        ImmutableList.copyOf(
            EncoderUtil.getSupportedEncoders(mime)
                .sortedByDescending { EncoderUtil.isHardwareAccelerated(it, mime) },
        )
    },
    private val factoryFor: (MediaCodecInfo) -> Codec.EncoderFactory = { info ->
        DefaultEncoderFactory.Builder(context)
            .setRequestedVideoEncoderSettings(
                VideoEncoderSettings.Builder()
                    .setMaxBFrames(0)
                    .build(),
            )
            .setVideoEncoderSelector { ImmutableList.of(info) }
            .setEnableFallback(true)
            .setEnableFormatFallback(false)
            .build()
    },
) : Codec.EncoderFactory {
    private val audioFactory: DefaultEncoderFactory =
        DefaultEncoderFactory.Builder(context)
            .setEnableFallback(true)
            .build()

    // Makes video be encoded even when no transformation would otherwise require it.
    override fun videoNeedsEncoding(): Boolean = true

    @Throws(ExportException::class)
    override fun createForAudioEncoding(
        format: Format,
        logSessionId: LogSessionId?,
    ): Codec = audioFactory.createForAudioEncoding(format, logSessionId)

    override fun createForVideoEncoding(
        format: Format,
        logSessionId: LogSessionId?,
    ): Codec {
        checkActive()
        // A format without a sample MIME type throws IllegalArgumentException here, before any
        // attempt is made.
        val mime = requireNotNull(format.sampleMimeType)
        // Attempts keep the selector's order, and within one encoder the order of candidates, so
        // every size of the first encoder is tried before the next encoder.
        val attempts = selector.selectEncoderInfos(mime).flatMap { info ->
            checkActive()
            // An IllegalArgumentException from the capabilities lookup, or null video
            // capabilities, gives this encoder no attempts.
            val capabilities = try {
                info.getCapabilitiesForType(mime).videoCapabilities
            } catch (_: IllegalArgumentException) {
                null
            } ?: return@flatMap emptyList()
            // Size limits come from the alignments and the upper bounds of the supported width and
            // height ranges.
            ExportSizeSupport(
                widthAlignment = capabilities.widthAlignment,
                heightAlignment = capabilities.heightAlignment,
                maxWidth = capabilities.supportedWidths.upper,
                maxHeight = capabilities.supportedHeights.upper,
            ) { width, height ->
                // A probe that throws counts as unsupported.
                try {
                    capabilities.isSizeSupported(width, height)
                } catch (_: IllegalArgumentException) {
                    false
                }
            }.candidates(format.width, format.height).map { size -> info to size }
        }
        return tryExportEncoders(attempts) { (info, size) ->
            checkActive()
            // Each attempt uses a factory that only offers this encoder, with B-frames off and
            // format fallback disabled, and a copy of the format resized to the candidate.
            factoryFor(info).createForVideoEncoding(
                format.buildUpon()
                    .setWidth(size.width)
                    .setHeight(size.height)
                    .build(),
                logSessionId,
            )
        }
    }
}

/**
 * Returns what [create] builds for the first attempt that succeeds. Encoder-init and
 * unsupported-format failures move on to the next attempt; other export errors are rethrown.
 */
internal fun <A, T> tryExportEncoders(attempts: List<A>, create: (A) -> T): T {
    // Holds the last tolerated error, which is rethrown once every attempt has failed; with no
    // attempts it stays null and an unexpected ExportException is thrown instead.
    var failure: Exception? = null
    return attempts.firstNotNullOfOrNull { attempt ->
        try {
            // This non-local return leaves tryExportEncoders on the first success, so the null
            // fallback is reached only when every attempt fails.
            return create(attempt)
        } catch (error: ExportException) {
            // 4001: encoder init failed, 4003: encoding format unsupported.
            if (error.errorCode != 4001 && error.errorCode != 4003) {
                // Any other error code stops the search at once, and the remaining attempts are
                // skipped.
                throw error
            }
            failure = error
            null
        } catch (error: IllegalArgumentException) {
            failure = error
            null
        }
    } ?: throw failure ?: ExportException.createForUnexpected(
        IllegalStateException("export_no_supported_encoder_size"),
    )
}

