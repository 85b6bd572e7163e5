package video.pose.app.album.annotation

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import video.pose.app.speech.SpeechPrincipal

/** Coroutine context element carrying the speech principal for annotation requests. */
internal class AnnotationRequestPrincipal(
    val principal: SpeechPrincipal?,
) : AbstractCoroutineContextElement(Key) {
    /**
     * The companion doubles as the context key, so lookups read
     * coroutineContext[AnnotationRequestPrincipal].
     */
    companion object Key : CoroutineContext.Key<AnnotationRequestPrincipal>
}
