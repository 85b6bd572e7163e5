@file:JvmName("AnnotationRequestPrincipalKt")

package video.pose.app.album.annotation

import kotlin.coroutines.coroutineContext

import video.pose.app.speech.SpeechPrincipal

/**
 * A null principal yields an empty map, so no account or binding headers are sent.
 */
internal fun annotationPrincipalHeaders(principal: SpeechPrincipal?): Map<String, String> =
    principal?.let {
        mapOf(
            "X-Pose-Annotation-Account" to it.accountId,
            "X-Pose-Annotation-Binding" to it.bindingVersion.toString(),
        )
    } ?: emptyMap()

/**
 * A context without this element is treated the same as a null principal.
 */
internal suspend fun annotationRequestHeaders(): Map<String, String> =
    annotationPrincipalHeaders(coroutineContext[AnnotationRequestPrincipal]?.principal)
