/*
 * Builds one Media3 Transformer that outputs H.264 video and AAC audio and forwards start, cancel
 * and progress to it. Its encoders come from ImportTranscoder.importEncoderFactory, wrapped in
 * TrackingEncoderFactory so creation and release reach the same events object. A successful export
 * reports terminated(null), and an error reports terminated with its ExportException. The
 * compatible flag chooses the encoder setup and also replaces the asset loader with one whose
 * decoder factory falls back to other decoders.
 */
package video.pose.app.album.imports

import android.content.Context
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.Clock
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultAssetLoaderFactory
import androidx.media3.transformer.DefaultDecoderFactory
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer

/** 生产导出句柄 — [ImportTranscoder.ExportHandle] 的 Media3 薄封装。 */
internal class TransformerExportHandle(
    context: Context,
    plan: ImportPlan,
    events: ImportTranscoder.ExportEvents,
    compatible: Boolean = false,            // 兼容阶：开启解码回退
) : ImportTranscoder.ExportHandle {

    /**
     * Built once in init and used for every call; each start, cancel and progress goes to this
     * instance.
     */
    private val transformer: Transformer
    private val holder = ProgressHolder()   //跨轮询重用。

    init {
        // The MIME types fix the output codecs. The encoder factory receives the same compatible
        // flag as the decoder fallback below, so both sides change together.
        val builder = Transformer.Builder(context)
            .setVideoMimeType(MimeTypes.VIDEO_H264)
            .setAudioMimeType(MimeTypes.AUDIO_AAC)
            .setEncoderFactory(TrackingEncoderFactory(ImportTranscoder.importEncoderFactory(context, plan, compatible = compatible), events))
        if (compatible) {
            // 开启解码器回退：首选解码器初始化失败时改试其他解码器。
            builder.setAssetLoaderFactory(
                DefaultAssetLoaderFactory(
                    context,
                    DefaultDecoderFactory.Builder(context).setEnableDecoderFallback(true).build(),
                    Clock.DEFAULT,
                    null,
                ),
            )
        }
        // The listener is added before build, so the Transformer has it for every export it runs.
        transformer = builder
            .addListener(
                object : Transformer.Listener {
                    // Success passes null, so the events side tells success from failure by
                    // whether an exception is present.
                    override fun onCompleted(composition: Composition, result: ExportResult) {
                        events.terminated(null)
                    }
                    override fun onError(
                        composition: Composition,
                        result: ExportResult,
                        exception: ExportException,
                    ) {
                        // The Media3 ExportException is passed through unchanged.
                        events.terminated(exception)
                    }
                },
            )
            .build()
    }

    /**
     * Export runs asynchronously, and its outcome arrives later through the listener rather than
     * from this call.
     */
    override fun start(composition: Composition, outputPath: String) {
        transformer.start(composition, outputPath)
    }

    override fun cancel() {
        transformer.cancel()
    }

    // 仅在 PROGRESS_STATE_AVAILABLE 时暴露进度；NOT_STARTED/UNAVAILABLE 不伪造 0。
    override fun progress(): Int? =
        if (transformer.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) holder.progress else null
}
