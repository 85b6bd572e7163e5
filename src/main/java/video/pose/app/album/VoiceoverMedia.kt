package video.pose.app.album

import java.io.File

/** The audio file and timeline of one appended voice-over. */
data class VoiceoverMedia(val audio: File, val timeline: VoiceoverTimeline)
