/*
 * Carries an optional speech principal in the coroutine context and turns it into annotation
 * request headers. The suspend helper reads the element from the current coroutine context, so the
 * element must be installed before that call, or the headers come out empty.
 */
package video.pose.app.album.annotation

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import video.pose.app.speech.SpeechPrincipal
import kotlin.coroutines.coroutineContext

/** Coroutine context element carrying the speech principal for annotation requests. */
internal class AnnotationRequestPrincipal(
    val principal: SpeechPrincipal?,
) : AbstractCoroutineContextElement(Key) {
    /**
     * The companion doubles as the key, so lookups read
     * coroutineContext[AnnotationRequestPrincipal].
     */
    companion object Key : CoroutineContext.Key<AnnotationRequestPrincipal>
}

/**
 * A null principal gives an empty map rather than headers with blank values.
 */
internal fun annotationPrincipalHeaders(principal: SpeechPrincipal?): Map<String, String> =
    principal?.let {
        mapOf(
            "X-Pose-Annotation-Account" to it.accountId,
            "X-Pose-Annotation-Binding" to it.bindingVersion.toString(),
        )
    } ?: emptyMap()

internal suspend fun annotationRequestHeaders(): Map<String, String> =
    annotationPrincipalHeaders(coroutineContext[AnnotationRequestPrincipal]?.principal)
