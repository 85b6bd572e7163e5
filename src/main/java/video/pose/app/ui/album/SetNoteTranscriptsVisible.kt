package video.pose.app.ui.album

import video.pose.app.speech.SpeechSource
import video.pose.app.speech.SpeechTranscriptsController

/**
 * While notes are watched, shows transcripts for [noteSources];
 * otherwise stops the controller. Does nothing without a controller.
 */
internal fun setNoteTranscriptsVisible(
    notesWatched: Boolean,
    controller: SpeechTranscriptsController?,
    noteSources: List<SpeechSource.Annotation>,
) {
    // With a null controller neither branch acts; an empty noteSources still goes to setVisible.
    if (notesWatched) controller?.setVisible(noteSources) else controller?.stop()
}
