package video.pose.app.speech

/*
 * A translated transcript row: its status and, when present, its text.
 */
data class TalkTranslation(
  val status: TalkTranslationStatus,
  val text: String?,
)
