package video.pose.app.album.imports

import video.pose.app.media.CodecOutputFormat

/**
 * A track ready for import: its mime type, codec output format, first sample
 * and a producer that feeds the track's samples to a consumer.
 */
class ImportTrackOutput(
    val mime: String,
    val format: CodecOutputFormat,
    val firstSample: ByteArray,
    /** Passes each sample of the track to the given consumer. */
    val samples: ((ImportSample) -> Unit) -> Unit,
    /** Display rotation of the track in degrees; 0 by default. */
    val rotationDegrees: Int = 0,
)
