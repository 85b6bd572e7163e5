/*
 * Result type holding either a list of SpeechItem values or one of five outcome objects that carry
 * no data.
 */
package video.pose.app.speech

sealed interface SpeechFetch {
    data class Items(
        val items: List<SpeechItem>,
    ) : SpeechFetch

    data object Unconfigured : SpeechFetch

    data object Unavailable : SpeechFetch

    data object Transient : SpeechFetch

    data object Rejected : SpeechFetch

    data object Abandoned : SpeechFetch
}
