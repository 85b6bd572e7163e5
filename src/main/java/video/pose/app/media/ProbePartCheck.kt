/*
 * Single-method hook that decides whether the init result and the kept samples package into a
 * valid part.
 */
package video.pose.app.media

import video.pose.core.media.EncodedSample
import video.pose.core.media.InitResult

fun interface ProbePartCheck {
    fun packagedPartOk(init: InitResult, samples: List<EncodedSample>): Boolean
}
