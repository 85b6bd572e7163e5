/*
 * Opens a media file with one MediaExtractor and exposes its first video track and optional first
 * audio track. Each track reads its first sample up front and offers a samples callback that
 * streams every sample with its time and key-frame flag. Both tracks share the extractor, so the
 * returned object owns it and closing releases it.
 */
package video.pose.app.album.imports

import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.nio.ByteBuffer
import video.pose.app.media.CodecOutputFormat

// 从文件读取的轨道访问。调用方必须关闭它，才能释放提取器。
class ImportOutput(
    val video: ImportTrackOutput,
    val audio: ImportTrackOutput?,
    private val release: () -> Unit = {},
) : AutoCloseable {

    override fun close() = release()

    companion object {
        const val MAX_SAMPLE_BYTES = 16 * 1024 * 1024

        // Only the first track of each kind is used, matched by MIME prefix; a file without a
        // video track fails with output_no_video.
        fun read(file: File): ImportOutput {
            val extractor = MediaExtractor()
            try {
                extractor.setDataSource(file.path)
            } catch (exception: Exception) {
                // The caller never receives an object to close here, so release now; runCatching
                // keeps a release failure from replacing the packaging error.
                runCatching { extractor.release() }
                throw ImportPackagingException("output_unreadable")
            }
            val tracks = (0 until extractor.trackCount).map { extractor.getTrackFormat(it) }
            val video = tracks.withIndex().firstOrNull { it.value.getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true }
                ?: run {
                    runCatching { extractor.release() }
                    throw ImportPackagingException("output_no_video")
                }
            // A missing audio track is allowed and leaves audio null.
            val audio = tracks.withIndex().firstOrNull { it.value.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }
            try {
                return ImportOutput(
                    video = readTrack(extractor, video.index, video.value),
                    audio = audio?.let { readTrack(extractor, it.index, it.value) },
                    release = extractor::release,
                )
            } catch (exception: Exception) {
                // Covers failures while reading either track's first sample, such as
                // output_no_sample or part_too_large, and rethrows the original error.
                runCatching { extractor.release() }
                throw exception
            }
        }

        private fun readTrack(extractor: MediaExtractor, index: Int, format: MediaFormat): ImportTrackOutput {
            val mime = checkNotNull(format.getString(MediaFormat.KEY_MIME))
            val first = readFirst(extractor, index, format)
            return ImportTrackOutput(
                mime = mime,
                format = CodecOutputFormat.from(format),
                firstSample = first,
                samples = { visit ->
                    extractor.selectTrack(index)
                    try {
                        extractor.seekTo(0L, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                        readSamples(extractor, format, visit)
                    } finally {
                        extractor.unselectTrack(index)
                    }
                },
                rotationDegrees = if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                    format.getInteger(MediaFormat.KEY_ROTATION)
                } else {
                    0
                },
            )
        }

        private fun readFirst(extractor: MediaExtractor, index: Int, format: MediaFormat): ByteArray {
            extractor.selectTrack(index)
            try {
                extractor.seekTo(0L, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                return SampleReader(extractor, format).read()
                    ?: throw ImportPackagingException("output_no_sample")
            } finally {
                extractor.unselectTrack(index)
            }
        }

        private fun readSamples(
            extractor: MediaExtractor,
            format: MediaFormat,
            visit: (ImportSample) -> Unit,
        ) {
            val reader = SampleReader(extractor, format)
            while (true) {
                // The loop ends when readSampleData reports a negative size.
                val data = reader.read() ?: break
                val presentationTimeUs = extractor.sampleTime
                // The infix and binds tighter than !=, so this tests the sync bit.
                val keyFrame = extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0
                visit(ImportSample(presentationTimeUs, keyFrame, data))
                // Advance only after visit, so sampleTime and sampleFlags describe the sample just
                // read.
                extractor.advance()
            }
        }

        private fun maxInputSize(format: MediaFormat): Int? =
            if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                // A value that getInteger can't return as an Int yields null instead of failing.
                runCatching { format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) }.getOrNull()
            } else {
                null
            }

        private class SampleReader(
            private val extractor: MediaExtractor,
            format: MediaFormat,
        ) {
            private var buffer = ByteBuffer.allocate(
                ImportSampleBuffer.initialBytes(maxInputSize(format)),
            )

            fun read(): ByteArray? {
                var size = extractor.readSampleData(buffer, 0)
                if (size < 0) return null
                // GROW replaces the buffer with one of exactly size bytes and re-reads the same
                // sample, since no advance has happened; later samples reuse the larger buffer.
                if (ImportSampleBuffer.decide(size, buffer.capacity()) == ImportSampleBuffer.Decision.GROW) {
                    buffer = ByteBuffer.allocate(size)
                    size = extractor.readSampleData(buffer, 0)
                    if (size < 0) return null
                }
                // This check runs after any growth, so a TOO_LARGE sample fails with
                // part_too_large.
                if (ImportSampleBuffer.decide(size, buffer.capacity()) == ImportSampleBuffer.Decision.TOO_LARGE) {
                    throw ImportPackagingException("part_too_large")
                }
                val data = ByteArray(size)
                // Position goes back to 0 so get copies the sample from where offset 0 placed it.
                buffer.rewind()
                buffer.get(data)
                return data
            }
        }
    }
}
