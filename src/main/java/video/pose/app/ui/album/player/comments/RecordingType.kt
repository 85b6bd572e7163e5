package video.pose.app.ui.album.player.comments

/** The kind of recording. */
enum class RecordingType { VOICECOMMENT, VOICEOVER, FEEDBACK }
