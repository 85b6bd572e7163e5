/*
 * Functional factory: prepare yields an AudioEncoderSession or null, taking a String callback
 * named onUnavailable.
 */
package video.pose.app.media

internal fun interface AudioEncoderFactory { fun prepare(onUnavailable: (String) -> Unit): AudioEncoderSession? }
