/*
 * Supplies the current wall-clock time in milliseconds as a plain () -> Long function value.
 */
package video.pose.app.speech

internal object SpeechTranscriptsClock : () -> Long {

    override fun invoke(): Long = System.currentTimeMillis()
}
