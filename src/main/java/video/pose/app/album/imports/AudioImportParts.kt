package video.pose.app.album.imports

import java.io.File

// The decoder, encoders and muxer the audio import drives.
interface AudioImportParts {
    fun decode(source: File): PcmDecoder
    /**
     * The converter always passes 48000 here and resamples every source to it.
     */
    fun aacEncoder(sampleRate: Int, channels: Int, bitsPerSecond: Long): SampleEncoder<ShortArray>
    fun avcEncoder(width: Int, height: Int, bitsPerSecond: Long): SampleEncoder<WaveformArt.Frame>
    fun muxer(target: File): SampleMuxer
}
