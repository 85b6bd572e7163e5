/*
 * Exposes changed() of one CueReadAdmission as a zero-argument function; each invoke forwards to
 * that same instance.
 */
package video.pose.app

import kotlin.jvm.internal.FunctionReferenceImpl
import video.pose.app.album.CueReadAdmission

private class AppGraphAlbumPartsChanged(receiver: CueReadAdmission) :
    FunctionReferenceImpl(0, receiver, CueReadAdmission::class.java, "changed", "changed()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as CueReadAdmission).changed()
    }
}
