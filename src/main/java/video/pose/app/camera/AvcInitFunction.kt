/*
 * Exposes the given Fmp4's avcInit method as a five-argument function value.
 */
package video.pose.app.camera

import video.pose.core.media.Fmp4
import video.pose.core.media.InitResult

private fun avcInitFunction(fmp4: Fmp4): (ByteArray, ByteArray, Int, Int, Int) -> InitResult =
    fmp4::avcInit
