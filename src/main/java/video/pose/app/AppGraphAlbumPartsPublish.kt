/*
 * Binds publishOwed to one ImportEngine as a zero-argument function; each invoke runs it on that
 * same engine and returns Unit.
 */
package video.pose.app

import kotlin.jvm.internal.FunctionReferenceImpl
import video.pose.app.album.imports.ImportEngine

private class AppGraphAlbumPartsPublish(receiver: ImportEngine) :
    FunctionReferenceImpl(0, receiver, ImportEngine::class.java, "publishOwed", "publishOwed()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as ImportEngine).publishOwed()
    }
}
