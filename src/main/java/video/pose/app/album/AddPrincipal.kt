/*
 * A suspending function that takes a speech principal; its body only returns Unit.
 */
package video.pose.app.album

import video.pose.app.speech.SpeechPrincipal

private suspend fun addPrincipal(principal: SpeechPrincipal) = Unit
