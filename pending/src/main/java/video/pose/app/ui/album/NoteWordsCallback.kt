/*
 * Turns noteWords into a function from a RunMark to optional text. The speech map, source
 * resolver, watched flag, transcripts controller and source list are fixed at construction, so
 * only the mark changes from call to call.
 */
package video.pose.app.ui.album

import video.pose.app.album.RunMark
import video.pose.app.speech.SpeechItem
import video.pose.app.speech.SpeechSource
import video.pose.app.speech.SpeechTranscriptsController

private class NoteWordsCallback(
    private val noteSpeech: Map<String, SpeechItem>,
    private val noteSource: (RunMark) -> SpeechSource.Annotation,
    private val notesWatched: Boolean,
    private val annotationTranscripts: SpeechTranscriptsController,
    private val noteSources: List<SpeechSource.Annotation>,
) : (RunMark) -> String? {
    override fun invoke(runMark: RunMark) = noteWords(noteSpeech, noteSource, notesWatched,
        annotationTranscripts, noteSources, runMark)
}
